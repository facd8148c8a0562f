package com.brabenex.suaraburungtakur.suaraburung;

/**
 * One entry of the audio cache map. States travel and persist by name.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String path = "";
    public int size;
    public CacheState state = CacheState.NONE;
    public boolean complete;

    public CacheItem() {
    }

    public CacheItem(CacheItem other) {
        path = other.path;
        size = other.size;
        state = other.state;
        complete = other.complete;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
