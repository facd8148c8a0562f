package com.brabenex.suaraburungtakur.suaraburung;

class Audio266498_TrackInfoLoadListener implements com.brabenex.suaraburungtakur.suaraburung.MetadataFetchTask.Listener {
    
    final Audio266498 this$0;
    final AudioItem val$item;
    
    Audio266498_TrackInfoLoadListener(Audio266498 audio, AudioItem audioitem) {
        super();
        this.this$0 = audio;
        this.val$item = audioitem;
    }
    
    @Override
    public final void onMetadataFetched(TrackInfo2 trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }
    
    /**
     * Codes -1 and -3 keep the returned html in lastBadHtml. -2 and any other code are ignored.
     */
    @Override
    public final void onError(String html, int error) {
        switch (error) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                break;
            
            case -2:
            default:
                break;
        
        }
    }
}
