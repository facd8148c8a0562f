package com.brabenex.suaraburungtakur.suaraburung;

/**
 * Shows val$a's own title and description, with every looked-up field left blank.
 */
final class Audio266497_TrackInfoFallbackTask implements Runnable {
	final Audio266497 this$0;
	final AudioItem val$a;

	Audio266497_TrackInfoFallbackTask(Audio266497 activity,
			AudioItem item) {
		this.this$0 = activity;
		this.val$a = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.trackTitle = this.val$a.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$a.description;
		this.this$0.populateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		// Opened last, after every field has been reset.
		this.this$0.showDialog(2);
	}
}
