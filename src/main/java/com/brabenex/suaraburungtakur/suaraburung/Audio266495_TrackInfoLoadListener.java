/*
 * Passes fetched metadata for one AudioItem to Audio266495.showTrackInfo, and keeps the message of
 * some failed fetches in lastErrorHtml.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266495_TrackInfoLoadListener
	implements MetadataFetchTask.Listener
{

	@Override
	public final void onMetadataFetched(TrackInfo2 trackinfo)
	{
		// The item bound at construction is passed along with the metadata.
		Audio266495.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the message; every other code is ignored.
		switch(i)
		{
		default:
			break;

		case -3: 
		case -1: 
			// A later -3 or -1 error overwrites the stored message.
			Audio266495.lastErrorHtml = s;
			break;
		}
	}

	final Audio266495 Audio266495;
	final AudioItem item;

	Audio266495_TrackInfoLoadListener(Audio266495 audio266495, AudioItem audioitem)
	{
		Audio266495 = audio266495;
		item = audioitem;
	}
}
