/*
 * Closes dialog 3, resets the owner's track-info fields and fills them, with title and description
 * from the item and artist, album and year from the info, or empty strings when it is null, then
 * shows dialog 2.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class TrackInfoLoadedCallback implements InfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if(ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	final Audio266494 owner; final AudioItem item;
	TrackInfoLoadedCallback(Audio266494 audio266494, AudioItem audioItem) { owner = audio266494; item = audioItem; }
}
