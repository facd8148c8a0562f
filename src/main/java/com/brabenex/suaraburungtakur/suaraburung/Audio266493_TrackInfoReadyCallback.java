/*
 * Fills the Audio266493 track-info fields for one AudioItem from a tag result and shows dialog 2,
 * removing dialog 3 first. Title and description come from the item, and artist, album and year
 * come from the result.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266493_TrackInfoReadyCallback implements InfoCallback {
    final Audio266493 activity;
    final AudioItem item;

    Audio266493_TrackInfoReadyCallback(final Audio266493 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves empty strings, not nulls, in artist, album and year, matching
        // Audio266493_TrackInfoFallbackTask.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.populateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
