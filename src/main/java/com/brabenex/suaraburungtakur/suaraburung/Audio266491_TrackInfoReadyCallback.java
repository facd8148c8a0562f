/*
 * Fills the Audio266491 track-info fields for one AudioItem from a tag result and shows the result
 * dialog. Title and description always come from the item, artist, album and year come from the
 * result, and the shoutcast field is set empty.
 */
package com.brabenex.suaraburungtakur.suaraburung;

/**
 * Receives the track info of an audio item and shows it in a dialog.
 */
final class Audio266491_TrackInfoReadyCallback
    implements InfoCallback
{
	final Audio266491 activity;
    final AudioItem audioItem;
    
    Audio266491_TrackInfoReadyCallback(Audio266491 audio266491, AudioItem item)
    {
        activity = audio266491;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // removeDialog discards the GETTING_TRACK_INFO_DIALOG_ID dialog rather than hiding it, so
        // Activity builds it anew on its next showDialog.
        activity.removeDialog(Audio266491.GETTING_TRACK_INFO_DIALOG_ID);
        activity.resetTrackInfo();
        activity.trackInfoTitle = audioItem.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.populateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio266491.SHOW_TRACK_INFO_DIALOG_ID);
    }
}
