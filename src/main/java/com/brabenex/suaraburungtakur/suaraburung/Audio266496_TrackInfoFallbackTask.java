/*
 * Fills the Audio266496 info fields from the AudioItem alone and opens dialog 2, in the same order
 * as Audio266496_TrackInfoReadyCallback uses for null info.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266496_TrackInfoFallbackTask implements Runnable {

	final Audio266496 activity;
	final AudioItem item;

	Audio266496_TrackInfoFallbackTask(final Audio266496 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);

		this.activity.resetTrackInfo();
		// Only the item's title and description are shown; every other field is empty.

		this.activity.infoTitle = this.item.title;
		// Fields with no fetched value get empty strings, not null.
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;

		// Runs after every field is set, and before the flag and dialog 2.
		this.activity.populateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
