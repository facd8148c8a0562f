/*
 * Handles a track-info result by closing dialog 3 and resetting the player's fields. It takes
 * title and description from the AudioItem and artist, album and year from the TrackInfo, then
 * refreshes the views, marks track info as showing and opens dialog 2.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class TrackInfoReadyCallback implements InfoCallback {

    final Audio266499 activity;
    final AudioItem item;
    
    TrackInfoReadyCallback(Audio266499 player, AudioItem item) {
    	activity = player;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null info leaves the tag fields as empty strings, not null, which matches what the
        // fallback task sets.
        if(info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
