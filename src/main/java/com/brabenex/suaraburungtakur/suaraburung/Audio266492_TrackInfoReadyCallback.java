/*
 * Fills the Audio266492 track-info fields for one AudioItem from a tag result, then refreshes the
 * views and shows TRACK_INFO_DIALOG_ID. Title and description come from the item, and artist,
 * album and year come from the result.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266492_TrackInfoReadyCallback
    implements InfoCallback
{

    final Audio266492 audio;
    final AudioItem item;

    Audio266492_TrackInfoReadyCallback(Audio266492 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(Audio266492.GETTING_TRACK_INFO_DIALOG_ID);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // On a null result the three tag fields become empty strings, the same values
        // Audio266492_TrackInfoFallbackTask sets.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio266492.TRACK_INFO_DIALOG_ID);
    }
}
