/*
 * Shows the same track-info dialog as DetailsLoadedListener but without fetched data. Only the
 * title and description come from the item, and every other field is blank.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class DetailsLoadedRunnable implements Runnable {

    final Audio266500 activity;

    final AudioItem item;

    DetailsLoadedRunnable(final Audio266500 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.hideRefreshItem();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The views are refreshed only after every field is assigned. The flag is set before the
        // dialog is shown.
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

}
