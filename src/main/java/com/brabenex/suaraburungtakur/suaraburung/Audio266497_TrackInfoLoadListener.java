/*
 * Forwards a MetadataFetchTask result for the AudioItem in val$a to its Audio266497 screen.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266497_TrackInfoLoadListener implements MetadataFetchTask.Listener {
	final Audio266497 activity;
	final AudioItem val$a;

	Audio266497_TrackInfoLoadListener(Audio266497 activity,
			AudioItem item) {
		this.activity = activity;
		this.val$a = item;
	}

	@Override
	public final void onMetadataFetched(TrackInfo2 trackInfo) {
		this.activity.showTrackInfo(this.val$a, trackInfo);
	}

	@Override
	public final void onError(String error, int resId) {
		// resId carries the error type; only -3 and -1 keep the message in lastBadHtml.
		if (resId == -3 || resId == -1) {
			this.activity.lastBadHtml = error;
		}
	}
}
