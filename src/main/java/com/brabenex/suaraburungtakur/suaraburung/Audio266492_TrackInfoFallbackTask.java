/*
 * A Runnable that shows the Audio266492 track-info dialog for one AudioItem without any tag data.
 * It removes the GETTING_TRACK_INFO_DIALOG_ID dialog, takes title and description from the item,
 * sets artist, album, year and shoutcast empty, then shows TRACK_INFO_DIALOG_ID.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266492_TrackInfoFallbackTask
    implements Runnable
{

    final Audio266492 audio;
    final AudioItem item;

    Audio266492_TrackInfoFallbackTask(Audio266492 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio266492.GETTING_TRACK_INFO_DIALOG_ID);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio266492.TRACK_INFO_DIALOG_ID);
    }
}
