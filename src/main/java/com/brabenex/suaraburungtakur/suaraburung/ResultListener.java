/*
 * Forwards fetched metadata for one item to the activity's showTrackInfo. On an error, it stores
 * the details text in lastHtml for the listed codes.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class ResultListener implements MetadataFetchTask.Listener {

    final Audio266500 activity;

    final AudioItem item;

    ResultListener(final Audio266500 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(final TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String details, final int responseCode) {
        // Only codes -3 and -1 store the details. Any other code is ignored, and lastHtml keeps
        // its previous value.
        switch(responseCode) {
            case -3:
                this.activity.lastHtml = details;
                break;
            case -1:
                this.activity.lastHtml = details;
                break;
        }
    }

}
