package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266497_TrackInfoReadyCallback implements InfoCallback {
	final Audio266497 this$0;
	final AudioItem val$a;

	Audio266497_TrackInfoReadyCallback(Audio266497 activity,
			AudioItem item) {
		this.this$0 = activity;
		this.val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.trackTitle = this.val$a.title;
		// A null trackInfo still opens dialog 2, with artist, album and year blanked so no earlier
		// values remain.
		if (trackInfo == null) {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		} else {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		}
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$a.description;
		this.this$0.populateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		// Dialog 2 opens only after every track field and showingTrackInfo are set.
		this.this$0.showDialog(2);
	}
}
