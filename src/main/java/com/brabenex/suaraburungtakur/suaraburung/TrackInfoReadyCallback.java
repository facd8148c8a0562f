package com.brabenex.suaraburungtakur.suaraburung;

/**
 * Fills the track-info fields and opens dialog 2.
 */
final class TrackInfoReadyCallback implements InfoCallback {

    final Audio266499 this$0;
    final AudioItem val$item;
    
    TrackInfoReadyCallback(Audio266499 player, AudioItem item) {
    	this$0 = player;
    	val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        // Clearing first keeps the previous track's values from showing.
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if(info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Must run before showDialog so the dialog is built from the fields set above.
        this$0.populateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
