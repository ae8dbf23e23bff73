/*
 * Pairs an interstitial display with a caller's follow-up action. show() stores the action and,
 * depending on the subclass's timing, runs it before the attempt, right after it, or later in
 * onClosed() or onFailed(), which subclasses call from their ad callbacks. runPendingAction clears
 * the action after running it, so a later callback finds nothing left to run. Static state is
 * shared by every helper: one broadcast receiver listens for playback state changes and, when
 * awaitingItem is set, stores the item carried by a Paused broadcast.
 */
package com.fenroren.housemusikDJremixdangdut;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base for interstitial helpers. It holds one pending action, runs it at the point getActionTiming()
 * picks, and reports each finish to AdManager.
 */
public abstract class InterstitialHelperBase {
    /**
     * One receiver shared by all helpers; null means none is registered, which keeps both the
     * register and unregister methods idempotent.
     */
    private static AudioServiceReceiver audioReceiver;
    static Context appContext;

    static boolean stateChanged, awaitingItem;

    static AudioItem currentAudioItem;

    private Runnable pendingAction;

    boolean ready = true;

    protected abstract boolean attemptShow(Activity activity);

    protected abstract boolean canShow(Activity activity);

    // One of the ActionTiming values: when the pending action gets run.
    protected abstract int getActionTiming();

    protected abstract boolean isAdLoaded();

    protected abstract void requestAd();

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * If attemptShow returns false, any still-stored action runs immediately, whatever the timing.
     * With the ON_CLOSE timings the action otherwise waits for onClosed or onFailed. Returns
     * attemptShow's result.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        // BEFORE_SHOW runs the action and reports the finish before the ad is attempted, so the
        // failure branch below finds the action already cleared.
        if (getActionTiming() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        boolean success = attemptShow(activity);

        if (!success || getActionTiming() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        return success;
    }

    protected void onCleanup() {}

    /**
     * ON_CLOSE and ON_CLOSE_OR_FAIL run the action here; the finish is reported for every timing.
     */
    protected final void onClosed() {
        if (getActionTiming() == ActionTiming.ON_CLOSE ||
            getActionTiming() == ActionTiming.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Only ON_CLOSE_OR_FAIL runs the action on failure; with ON_CLOSE the finish is reported but
     * the action stays stored.
     */
    protected final void onFailed() {
        if (getActionTiming() == ActionTiming.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    static void registerStateReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenroren.housemusikDJremixdangdut.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);


            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, intentFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (audioReceiver != null) {
            // Unregistering a receiver this context never registered throws
            // IllegalArgumentException. It is logged, and the field is cleared anyway so a later
            // register call registers afresh.
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.fenroren.housemusikDJremixdangdut.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String extra = intent.getStringExtra("com.fenroren.housemusikDJremixdangdut.extra.STATE");
                // The STATE extra must be the exact name of a PlaybackState constant, or valueOf
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    case Paused:
                        if (awaitingItem) {
                            currentAudioItem = intent.getParcelableExtra("com.fenroren.housemusikDJremixdangdut.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }

}
