package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266496_TrackInfoReadyCallback implements InfoCallback {

	final Audio266496 this$0;
	final AudioItem val$item;

	Audio266496_TrackInfoReadyCallback(final Audio266496 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed and the old track info cleared before any field is set, so nothing
		// from an earlier track remains.
		this.this$0.removeDialog(3);

		this$0.resetTrackInfo();

		this$0.infoTitle = val$item.title;

		// A null info still opens the dialog, with empty artist, album and year.
		if (null != info) {
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoYear = info.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}

		this$0.infoShoutcast = "";
		this$0.infoDescription = val$item.description;

		this.this$0.populateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
