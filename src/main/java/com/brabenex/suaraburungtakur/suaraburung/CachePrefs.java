package com.brabenex.suaraburungtakur.suaraburung;

/**
 * Cache switches. The app has no cache settings, so these are the defaults: caching is on, and
 * queued entries are not downloaded without a user action.
 */
public final class CachePrefs {

    private CachePrefs() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
