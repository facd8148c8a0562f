/*
 * Forwards a MetadataFetchTask result for one AudioItem to its Audio266490 screen; an error only
 * records its message and shows nothing.
 */
package com.brabenex.suaraburungtakur.suaraburung;

/**
 * Listener for MetadataFetchTask
 */
final class Audio266490_TrackInfoLoadListener implements MetadataFetchTask.Listener {

    final Audio266490 activity;
    final AudioItem audioItem;

    Audio266490_TrackInfoLoadListener(Audio266490 audio266490, AudioItem audioitem)
    {
    	activity = audio266490;
    	audioItem = audioitem;
    }

    @Override
    public final void onMetadataFetched(TrackInfo2 trackinfo2)
    {
        // Passes back the item captured at construction, which pairs the result with its entry.
        activity.showTrackInfo(audioItem, trackinfo2);
    }

    /**
     * Keeps the message for error types -1 and -3.
     */
    @Override
    public final void onError(String s, int i)
    {
    	switch(i) {
    	case -1:
    	case -3:
    		activity.lastBadHtml = s;
    		break;
    	}
    }
}
