package com.brabenex.suaraburungtakur.suaraburung;

/**
 * Receives the tags read by AssetTrackInfoTask or RemoteInfoTask, on the main thread.
 */
interface InfoCallback {

    /** @param info the tags, or null when they could not be read */
    void onTrackInfo(TrackInfo info);
}
