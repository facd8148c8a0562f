/*
 * Does what TrackInfoLoadedCallback does with a null TrackInfo: closes dialog 3, fills only title
 * and description from the item, blanks the other fields and shows dialog 2.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class TrackInfoRunnable implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	final Audio266494 owner; final AudioItem item;
	TrackInfoRunnable(Audio266494 audio266494, AudioItem audioItem) { owner = audio266494; item = audioItem; }
}
