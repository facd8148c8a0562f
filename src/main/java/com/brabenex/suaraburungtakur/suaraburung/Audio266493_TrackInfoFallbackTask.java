package com.brabenex.suaraburungtakur.suaraburung;

/**
 * Shows dialog 2 without fetched details: only the item's title and description are filled in.
 */
final class Audio266493_TrackInfoFallbackTask implements Runnable {
    final /* synthetic */ Audio266493 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio266493_TrackInfoFallbackTask(final Audio266493 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // The fields are cleared so values from an earlier track are not shown.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.populateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
