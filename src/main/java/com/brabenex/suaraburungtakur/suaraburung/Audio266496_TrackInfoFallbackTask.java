package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266496_TrackInfoFallbackTask implements Runnable {

	final Audio266496 this$0;
	final AudioItem val$item;

	Audio266496_TrackInfoFallbackTask(final Audio266496 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);

		this.this$0.resetTrackInfo();
		// Only the item's title and description are shown; every other field is empty.

		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$item.description;

		this.this$0.populateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
