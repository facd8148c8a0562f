/*
 * Passes fetched metadata, together with the item, to the activity's showTrackInfo. On error it
 * stores the returned html in lastErrorHtml only for codes -3 and -1 and ignores all other codes.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class TrackInfoLoadListener implements MetadataFetchTask.Listener {

    final Audio266499 activity;

    final AudioItem item;
    
    TrackInfoLoadListener(Audio266499 player, AudioItem item) {
    	activity = player;
    	this.item = item;
    }
    
    @Override
    public final void onMetadataFetched(com.brabenex.suaraburungtakur.suaraburung.TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int message) {
        switch(message) {
            case -3:
            case -1:
                activity.lastErrorHtml = html;
                break;
        }
    }
}
