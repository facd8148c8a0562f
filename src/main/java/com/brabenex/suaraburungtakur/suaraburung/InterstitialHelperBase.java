/*
 * Base for interstitial ad helpers: subclasses supply loading, readiness, display and a timing
 * code from getPlayState, and this class decides when the caller's action runs relative to the ad.
 * showInterstitial stores the action, then runs it before showing, after showing, or later from
 * onLoadFailed or onAdDismissed, and each path reports to AdManager.onInterstitialFinished. A
 * static receiver, registered once through registerStateReceiver, listens for playback state
 * broadcasts. When awaitingCurrentItem is set, it copies the paused item into the shared static
 * currentItem.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    public static class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED".equals(intent
                    .getAction())) {
                // The state extra must name a PlaybackState constant: valueOf throws
                // NullPointerException when it is missing and IllegalArgumentException for an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.STATE"))) {
                    case Paused:
                        // Remember the item that was playing when playback paused
                        if (awaitingCurrentItem) {
                            currentItem = intent.getParcelableExtra("com.brabenex.suaraburungtakur.suaraburung.extra.CURRENT_ITEM");
                            awaitingCurrentItem = false;
                        }
                        return;
                    // Every other playback state is ignored.
                    default:
                        return;
                }
            }
        }
    }

    static AudioItem currentItem;
    private static AudioServiceReceiver stateReceiver;
    static Context appContext;
    static boolean awaitingCurrentItem;
    private Runnable pendingAction;
    static boolean enabled;
    boolean ready = true;
    protected abstract boolean isReadyFor(Activity activity);
    protected abstract int getPlayState();
    protected abstract boolean showAd(Activity activity);
    protected abstract boolean isLoaded();
    protected abstract void loadAd();
    protected void onHidden() {

    }

    static void registerStateReceiver(Context context) {
        // The null check keeps a second call from registering a second receiver while one is held.
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } 
            catch (IllegalArgumentException illegalArgumentException) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(illegalArgumentException.getMessage());
                illegalArgumentException.printStackTrace();
            }
            // Cleared even when unregistering threw, so a later registerStateReceiver creates and
            // registers a new receiver.
            stateReceiver = null;
        }
    }

    public final boolean showInterstitial(Activity activity, Runnable runnable) {
        // Any earlier action that has not run yet is replaced here and will not run.
        pendingAction = runnable;
        // With BEFORE_SHOW the action runs before showAd, so by the second check pendingAction is
        // already null and runPendingAction does nothing there.
        if (getPlayState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        boolean shown = showAd(activity);
        // When the ad cannot be shown, the action runs now for every timing, so the caller is not
        // left waiting.
        if (!shown || getPlayState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        return shown;
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so each stored action runs at most once whichever path
            // reaches it first.
            pendingAction = null;
        }
    }

    protected final void onLoadFailed() {
        // Only the two failure timings run the action here, but AdManager is notified for every
        // timing.
        if (getPlayState() == ActionTiming.ON_FAILURE || getPlayState() == ActionTiming.ON_FAILURE_OR_DISMISS) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    protected final void onAdDismissed() {
        if (getPlayState() == ActionTiming.ON_FAILURE_OR_DISMISS) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }
}
