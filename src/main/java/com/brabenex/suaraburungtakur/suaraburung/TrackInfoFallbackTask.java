package com.brabenex.suaraburungtakur.suaraburung;

/**
 * Opens the track-info dialog using only the item's title and description.
 */
final class TrackInfoFallbackTask implements Runnable {
	
	final Audio266499 this$0;
	final AudioItem val$item;
    
	TrackInfoFallbackTask(Audio266499 player, AudioItem item) {
    	this$0 = player;
    	val$item = item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // Blanked so stale values from an earlier track are not shown.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.populateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
