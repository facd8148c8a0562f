/*
 * Listener for a metadata fetch that passes a fetched TrackInfo2 with the stored AudioItem on to
 * the activity's showTrackInfo, and on failure may keep the error text in the activity's
 * lastBadHtml.
 */
package com.brabenex.suaraburungtakur.suaraburung;

class Audio266498_TrackInfoLoadListener implements com.brabenex.suaraburungtakur.suaraburung.MetadataFetchTask.Listener {
    
    final Audio266498 activity;
    final AudioItem item;
    
    Audio266498_TrackInfoLoadListener(Audio266498 audio, AudioItem audioitem) {
        super();
        this.activity = audio;
        this.item = audioitem;
    }
    
    @Override
    public final void onMetadataFetched(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }
    
    /**
     * Codes -1 and -3 keep the returned html in lastBadHtml. -2 and any other code are ignored.
     */
    @Override
    public final void onError(String html, int error) {
        // A later -1 or -3 error overwrites text stored by an earlier one, and nothing here clears
        // it.
        switch (error) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                break;
            
            case -2:
            default:
                break;
        
        }
    }
}
