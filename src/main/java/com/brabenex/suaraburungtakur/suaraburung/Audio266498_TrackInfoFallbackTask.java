/*
 * Runnable that opens dialog 2 with only what the AudioItem itself carries: its title and
 * description, with artist, album, year and shoutcast all set to empty strings.
 */
package com.brabenex.suaraburungtakur.suaraburung;

class Audio266498_TrackInfoFallbackTask implements java.lang.Runnable {
    
    final Audio266498 activity;
    final AudioItem item;
    
    Audio266498_TrackInfoFallbackTask(Audio266498 audio, AudioItem audioitem) {
        super();
        this.activity = audio;
        this.item = audioitem;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed and resetTrackInfo runs before any field is written, and
        // showDialog(2) comes last, after the views are filled and showingTrackInfo is set.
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
