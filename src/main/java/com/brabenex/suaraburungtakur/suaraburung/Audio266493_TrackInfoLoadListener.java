package com.brabenex.suaraburungtakur.suaraburung;

/**
 * Only the error path varies with the response code; success hands the item and its metadata back
 * to the activity.
 */
final class Audio266493_TrackInfoLoadListener implements MetadataFetchTask.Listener {
    final /* synthetic */ Audio266493 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio266493_TrackInfoLoadListener(final Audio266493 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onError(final String lastBadHtml, final int responseCode) {
        // Only codes -3 and -1 keep the returned HTML; every other code is ignored.
        switch (responseCode) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
        }
    }

    @Override
    public final void onMetadataFetched(final TrackInfo2 trackInfo2) {
        this.this$0.showTrackInfo(this.val$item, trackInfo2);
    }
}
