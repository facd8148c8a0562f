/*
 * Fills the Audio266497 track fields for the AudioItem in val$a from a tag result, then refreshes
 * the views and shows dialog 2 after removing dialog 3.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266497_TrackInfoReadyCallback implements InfoCallback {
	final Audio266497 activity;
	final AudioItem val$a;

	Audio266497_TrackInfoReadyCallback(Audio266497 activity,
			AudioItem item) {
		this.activity = activity;
		this.val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		this.activity.trackTitle = this.val$a.title;
		// A null result gives empty artist, album and year; title and description come from val$a
		// either way.
		if (trackInfo == null) {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		} else {
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackYear = trackInfo.year;
		}
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.val$a.description;
		this.activity.populateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
