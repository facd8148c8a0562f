/*
 * A Runnable that shows dialog 2 of Audio266497 for one AudioItem without tag data. It writes the
 * track-prefixed fields: title and description from val$a, and the rest empty.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266497_TrackInfoFallbackTask implements Runnable {
	final Audio266497 activity;
	final AudioItem val$a;

	Audio266497_TrackInfoFallbackTask(Audio266497 activity,
			AudioItem item) {
		this.activity = activity;
		this.val$a = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		this.activity.trackTitle = this.val$a.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.val$a.description;
		this.activity.populateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
