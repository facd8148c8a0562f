/*
 * Passes a MetadataFetchTask's results for one AudioItem to its Audio266494 owner: fetched info
 * goes to showTrackInfo, and error codes -3 and -1 store the bad HTML; other codes are ignored.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class TrackInfoCallback implements MetadataFetchTask.Listener {
	@Override
	public final void onMetadataFetched(TrackInfo2 ti) {
		owner.showTrackInfo(item, ti);
	}
	@Override
	public final void onError(String lastBadHtml, int nextStatus) {
		switch(nextStatus) {
		case -3:
		case -1:
			owner.lastBadHtml = lastBadHtml;
			break;
		}
	}
	final Audio266494 owner; final AudioItem item;
	TrackInfoCallback(Audio266494 audio266494, AudioItem audioItem) { owner = audio266494; item = audioItem; }
}
