/*
 * Forwards a MetadataFetchTask result for one AudioItem to its Audio266493 screen: metadata goes
 * to showTrackInfo, and an error only stores its message.
 */
package com.brabenex.suaraburungtakur.suaraburung;

final class Audio266493_TrackInfoLoadListener implements MetadataFetchTask.Listener {
    final Audio266493 activity;
    final AudioItem item;

    Audio266493_TrackInfoLoadListener(final Audio266493 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(final String lastBadHtml, final int responseCode) {
        switch (responseCode) {
            case -3:
            // The case block ends the switch, so it needs no break; other codes are ignored.
            case -1: {
                this.activity.lastBadHtml = lastBadHtml;
            }
        }
    }

    @Override
    public final void onMetadataFetched(final TrackInfo2 trackInfo2) {
        this.activity.showTrackInfo(this.item, trackInfo2);
    }
}
