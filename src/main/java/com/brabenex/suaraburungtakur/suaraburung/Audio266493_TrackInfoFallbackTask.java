/*
 * A Runnable that opens dialog 2 of Audio266493 for one AudioItem with no tag data. Dialog 3 is
 * removed, title and description come from the item, and artist, album, year and shoutcast are set
 * empty.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266493_TrackInfoFallbackTask implements Runnable {
    final Audio266493 activity;
    final AudioItem item;

    Audio266493_TrackInfoFallbackTask(final Audio266493 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.populateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
