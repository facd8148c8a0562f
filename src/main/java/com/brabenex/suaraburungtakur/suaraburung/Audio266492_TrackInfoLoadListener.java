/*
 * Forwards a MetadataFetchTask result for one AudioItem to its Audio266492 screen: metadata goes
 * to showTrackInfo together with the item.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266492_TrackInfoLoadListener
    implements MetadataFetchTask.Listener
{

    final Audio266492 audio;
    final AudioItem item;

    Audio266492_TrackInfoLoadListener(Audio266492 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(TrackInfo2 trackinfo2)
    {
        audio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(final String lastBadTrackHtml, int i)
    {
        // Only error types -3 and -1 keep their message in lastBadHtml; any other type is dropped.
        switch (i)
        {
            case -3:
            case -1:
                audio.lastBadHtml = lastBadTrackHtml;
                break;
            default:
                break;
        }
    }
}
