/*
 * Forwards a MetadataFetchTask result for one AudioItem to its Audio266496 screen. Unlike the
 * other screens, it keeps the message of a -3 or -1 error in lastHtml.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266496_TrackInfoLoadListener implements com.brabenex.suaraburungtakur.suaraburung.MetadataFetchTask.Listener {

	final Audio266496 activity;
	final AudioItem item;

	Audio266496_TrackInfoLoadListener(final Audio266496 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(final String result, final int statusCode) {
		// Every other status code is ignored.
		switch (statusCode) {
			case -3:
			case -1:
				// Keep the response of a failed fetch.
				activity.lastHtml = result;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onMetadataFetched(TrackInfo2 trackInfo2) {
		this.activity.showTrackInfo(this.item, trackInfo2);
	}
}
