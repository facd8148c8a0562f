package com.brabenex.suaraburungtakur.suaraburung;

/**
 * Part of the ad network's stand-in (see AdManager): when an interstitial's pending action runs,
 * as InterstitialHelperBase compares it with getPlayState(). Before the ad shows, after it shows,
 * only when it fails, or when it fails or is dismissed.
 */
public final class ActionTiming {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_FAILURE = 2;
    public static final int ON_FAILURE_OR_DISMISS = 3;
}
