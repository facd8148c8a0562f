/*
 * Fills the Audio266490 track info fields from the AudioItem alone, then opens dialog 2, setting
 * the fields, refreshing the views and setting the flag in the same order as
 * Audio266490_TrackInfoReadyCallback.
 */
package com.brabenex.suaraburungtakur.suaraburung;

/**
 * Shows the track info dialog without fetched track details.
 */
final class Audio266490_TrackInfoFallbackTask implements Runnable {

	final Audio266490 activity;
    final AudioItem audioItem;
    
    Audio266490_TrackInfoFallbackTask(Audio266490 audio266490, AudioItem item)
    {
        activity = audio266490;
        audioItem = item;
    }
    
    @Override
    public final void run()
    {
        // Same result as Audio266490_TrackInfoReadyCallback with null track info.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = audioItem.title;
        // Artist, album and year are set to empty strings, not left null.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // Runs after all six fields are set, so the views show this item.
        activity.populateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
