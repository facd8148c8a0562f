/*
 * Fills the Audio266495 track-info fields for one AudioItem from a tag result and shows dialog 2.
 * Audio266495 in the body is the field set by the constructor, not the class.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266495_TrackInfoReadyCallback
	implements InfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		Audio266495.removeDialog(3);
		Audio266495.resetTrackInfo();
		Audio266495.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
		if(trackinfo != null)
		{
			Audio266495.trackInfoArtist = trackinfo.artist;
			Audio266495.trackInfoAlbum = trackinfo.album;
			Audio266495.trackInfoYear = trackinfo.year;
		} else
		{
			Audio266495.trackInfoArtist = "";
			Audio266495.trackInfoAlbum = "";
			Audio266495.trackInfoYear = "";
		}
		Audio266495.trackInfoShoutcast = "";
		Audio266495.trackInfoDescription = item.description;
		Audio266495.populateTrackInfoViews();
		Audio266495.showingTrackInfo = true;
		Audio266495.showDialog(2);
	}

	final Audio266495 Audio266495;
	final AudioItem item;

	Audio266495_TrackInfoReadyCallback(Audio266495 audio266495, AudioItem audioitem)
	{
		Audio266495 = audio266495;
		item = audioitem;
	}
}
