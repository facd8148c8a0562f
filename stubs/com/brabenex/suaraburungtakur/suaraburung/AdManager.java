package com.brabenex.suaraburungtakur.suaraburung;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network (not rebuilt here): no ad is ever requested or loaded, so banner areas stay
 * empty. It keeps only the calls the app makes.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void onActivityStop(Activity activity) {
    }

    /**
     * Would fill a screen's banner area (R.id.contentAdLayout); no ad loads, so it stays empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would resume the ads of a screen that comes back; there are none.
     */
    public static void resumeAds() {
    }

    /** Called after every interstitial outcome; with no ad network there is nothing to release. */
    public static void onInterstitialFinished() {
    }
}
