package com.brabenex.suaraburungtakur.suaraburung;

/**
 * Part of the ad network stand-in (see AdManager): when an interstitial's pending action runs,
 * compared with InterstitialHelperBase.getPlayState().
 */
public final class ActionTiming {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_FAILURE = 2;
    public static final int ON_FAILURE_OR_DISMISS = 3;

    private ActionTiming() {
    }
}
