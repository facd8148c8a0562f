/*
 * InfoCallback that fills the activity's track-info fields from a TrackInfo and the stored
 * AudioItem, then opens dialog 2 in place of dialog 3.
 */
package com.brabenex.suaraburungtakur.suaraburung;

class Audio266498_TrackInfoReadyCallback implements InfoCallback {
    
    final Audio266498 activity;
    final AudioItem item;
    
    Audio266498_TrackInfoReadyCallback(Audio266498 audio, AudioItem audioitem) {
        super();
        this.activity = audio;
        this.item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings so
        // values from an earlier track do not remain.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is blanked on both paths, and title and description always come from the
        // AudioItem, never from info.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.populateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
