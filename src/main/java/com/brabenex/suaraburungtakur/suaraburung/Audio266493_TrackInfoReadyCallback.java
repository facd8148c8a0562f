package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266493_TrackInfoReadyCallback implements InfoCallback {
    final /* synthetic */ Audio266493 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio266493_TrackInfoReadyCallback(final Audio266493 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Closes dialog 3 and then opens dialog 2 with the fetched details. The title and description
     * always come from the item.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows dialog 2, with artist, album and year left blank.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The fields are set before formatting, and showingTrackInfo is set before dialog 2 opens.
        this.this$0.populateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
