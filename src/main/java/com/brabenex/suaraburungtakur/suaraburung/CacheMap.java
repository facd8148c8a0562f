package com.brabenex.suaraburungtakur.suaraburung;

/**
 * The audio cache map: one entry per track uri, holding its file path, an int slot, its
 * CacheState and whether the download is complete. Setters create a missing entry.
 */
public interface CacheMap {

    interface Listener {
        void onStateChanged(String uri, CacheItem.CacheState state);
    }

    void setListener(Listener listener);

    void setSize(String uri, int size);

    void setSizeAndState(String uri, int size, CacheItem.CacheState state);

    void setState(String uri, CacheItem.CacheState state);

    void setPath(String uri, String path);

    void setCached(String uri, boolean complete);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheItem getItem(String uri);

    CacheItem.CacheState getState(String uri);

    String getFileName(String uri);

    String getPath(String uri);

    String getCachePath();

    String makePath(String uri);
}
