/*
 * Fills the player's track-info fields from the AudioItem alone, blanking artist, album, year and
 * shoutcast. It then refreshes the views, marks track info as showing and opens dialog 2.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class TrackInfoFallbackTask implements Runnable {
	
	final Audio266499 activity;
	final AudioItem item;
    
	TrackInfoFallbackTask(Audio266499 player, AudioItem item) {
    	activity = player;
    	this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Reset comes first so no values from an earlier track remain before these fields are
        // assigned.
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
