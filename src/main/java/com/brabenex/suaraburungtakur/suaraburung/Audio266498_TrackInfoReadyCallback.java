package com.brabenex.suaraburungtakur.suaraburung;

class Audio266498_TrackInfoReadyCallback implements InfoCallback {
    
    final Audio266498 this$0;
    final AudioItem val$item;
    
    Audio266498_TrackInfoReadyCallback(Audio266498 audio, AudioItem audioitem) {
        super();
        this.this$0 = audio;
        this.val$item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.populateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
