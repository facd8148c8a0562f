/*
 * Checks when InterstitialHelperBase runs the caller's action relative to showing the ad, for each
 * ActionTiming value. Helper reports itself ready and loaded, returns its timing from
 * getPlayState, and logs "show" while returning the configured result from showAd. The shared log
 * records the order of "show" and "action", and show builds a helper and calls showInterstitial.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /**
     * Shared by every helper in a test, so cases within one test clear it between runs.
     */
    private final List<String> log = new ArrayList<>();

    private class Helper extends InterstitialHelperBase {
        private final int timing;
        private final boolean shows;

        Helper(int timing, boolean shows) {
            this.timing = timing;
            this.shows = shows;
        }

        /**
         * Reporting ready here and loaded below lets showInterstitial reach showAd.
         */
        @Override protected boolean isReadyFor(Activity activity) { return true; }
        @Override protected int getPlayState() { return timing; }
        @Override protected boolean showAd(Activity activity) { log.add("show"); return shows; }
        @Override protected boolean isLoaded() { return true; }
        @Override protected void loadAd() { }
    }

    private Helper show(int timing, boolean shows) {
        Helper helper = new Helper(timing, shows);
        // A null activity is enough because every stub ignores its argument.
        helper.showInterstitial(null, () -> log.add("action"));
        return helper;
    }

    @Test
    public void actionRunsBeforeOrAfterShowingAndAtOnceWhenNothingShows() {
        // BEFORE_SHOW runs the action first, even though showAd then returns false.
        show(ActionTiming.BEFORE_SHOW, false);
        assertEquals(Arrays.asList("action", "show"), log);
        log.clear();
        show(ActionTiming.AFTER_SHOW, true);
        assertEquals(Arrays.asList("show", "action"), log);
        log.clear();
        // With ON_FAILURE and a failed show, the action runs at once after the show attempt.
        show(ActionTiming.ON_FAILURE, false);
        assertEquals(Arrays.asList("show", "action"), log);
    }

    @Test
    public void onFailureWaitsForTheFailureAndRunsOnce() {
        Helper helper = show(ActionTiming.ON_FAILURE, true);
        // A dismissal does not trigger the ON_FAILURE action.
        helper.onAdDismissed();
        assertEquals(Arrays.asList("show"), log);
        helper.onLoadFailed();
        // The second failure adds nothing, so the action runs once.
        helper.onLoadFailed();
        assertEquals(Arrays.asList("show", "action"), log);
    }

    @Test
    public void onFailureOrDismissRunsWhenDismissed() {
        // Under ON_FAILURE_OR_DISMISS the action waits until the dismissal.
        Helper helper = show(ActionTiming.ON_FAILURE_OR_DISMISS, true);
        assertEquals(Arrays.asList("show"), log);
        helper.onAdDismissed();
        assertEquals(Arrays.asList("show", "action"), log);
    }
}
