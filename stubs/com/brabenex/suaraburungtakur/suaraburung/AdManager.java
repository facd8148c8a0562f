package com.brabenex.suaraburungtakur.suaraburung;

import android.app.Activity;

/**
 * Stand-in for the ad network (not rebuilt here): no ad is ever requested or loaded, so banner areas stay
 * empty. It keeps only the calls the app makes.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void onActivityStop(Activity activity) {
    }

    /** Called after every interstitial outcome; with no ad network there is nothing to release. */
    public static void onInterstitialFinished() {
    }
}
