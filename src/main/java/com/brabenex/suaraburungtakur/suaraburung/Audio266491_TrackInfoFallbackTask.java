/*
 * Builds the Audio266491 track info dialog from the AudioItem alone: after resetTrackInfo it takes
 * the title and description from the item, blanks the other fields, refreshes the views and shows
 * SHOW_TRACK_INFO_DIALOG_ID.
 */
package com.brabenex.suaraburungtakur.suaraburung;

/**
 * Shows the track info dialog without fetched track details.
 */
final class Audio266491_TrackInfoFallbackTask implements Runnable {

	final Audio266491 activity;
    final AudioItem audioItem;
    
    Audio266491_TrackInfoFallbackTask(Audio266491 audio266491, AudioItem item)
    {
        activity = audio266491;
        audioItem = item;
    }
    
    @Override
    public final void run()
    {
        // Same result as Audio266491_TrackInfoReadyCallback with null track info.
        activity.removeDialog(Audio266491.GETTING_TRACK_INFO_DIALOG_ID);
        activity.resetTrackInfo();
        activity.trackInfoTitle = audioItem.title;
        // Fields with no fetched value get empty strings, not null.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.populateTrackInfoViews();
        // Set after the views are filled and before the dialog is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio266491.SHOW_TRACK_INFO_DIALOG_ID);
    }
}
