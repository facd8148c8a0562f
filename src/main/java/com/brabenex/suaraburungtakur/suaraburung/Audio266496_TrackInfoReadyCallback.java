/*
 * Fills the Audio266496 info fields, infoTitle through infoDescription, for one AudioItem from a
 * tag result. It then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266496_TrackInfoReadyCallback implements InfoCallback {

	final Audio266496 activity;
	final AudioItem item;

	Audio266496_TrackInfoReadyCallback(final Audio266496 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.activity.removeDialog(3);

		activity.resetTrackInfo();

		activity.infoTitle = item.title;

		// A null result gives empty artist, album and year; title and description still come from
		// the item.
		if (null != info) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoYear = info.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}

		activity.infoShoutcast = "";
		activity.infoDescription = item.description;

		this.activity.populateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
