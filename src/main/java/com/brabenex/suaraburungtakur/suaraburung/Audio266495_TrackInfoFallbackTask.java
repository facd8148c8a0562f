/*
 * A Runnable that shows dialog 2 of Audio266495 for one AudioItem without tag data; only title and
 * description come from the item.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266495_TrackInfoFallbackTask
	implements Runnable
{

	@Override
	public final void run()
	{
		// Audio266495 resolves to the field, not the class, because Java prefers a variable over a
		// type of the same name.
		Audio266495.removeDialog(3);
		Audio266495.resetTrackInfo();
		Audio266495.trackInfoTitle = item.title;
		Audio266495.trackInfoArtist = "";
		Audio266495.trackInfoAlbum = "";
		Audio266495.trackInfoYear = "";
		Audio266495.trackInfoShoutcast = "";
		Audio266495.trackInfoDescription = item.description;
		Audio266495.populateTrackInfoViews();
		Audio266495.showingTrackInfo = true;
		Audio266495.showDialog(2);
	}

	final Audio266495 Audio266495;
	final AudioItem item;

	Audio266495_TrackInfoFallbackTask(Audio266495 audio266495, AudioItem audioitem)
	{
		Audio266495 = audio266495;
		item = audioitem;
	}
}
