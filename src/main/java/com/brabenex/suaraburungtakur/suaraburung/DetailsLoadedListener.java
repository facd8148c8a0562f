/*
 * Receives track info for one item and fills the activity's track-info fields from the item and
 * the result. It then refreshes the views, hides the refresh item and replaces dialog 3 with
 * dialog 2.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class DetailsLoadedListener implements InfoCallback {

    final Audio266500 activity;

    final AudioItem item;

    DetailsLoadedListener(final Audio266500 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog. Artist, album and year are blank, while the title
        // and description come from the item.
        if(trackInfo != null) {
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
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.hideRefreshItem();
        this.activity.showDialog(2);
    }

}
