package com.brabenex.suaraburungtakur.suaraburung;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info fetch that a screen keeps in its trackInfoTask field and cancels with
 * cancel(true); a cancelled task calls no listener.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Reads title, artist, album and year from a retriever whose data source is set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.year == null) {
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return info;
    }
}
