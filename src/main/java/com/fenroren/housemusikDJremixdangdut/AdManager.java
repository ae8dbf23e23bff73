package com.fenroren.housemusikDJremixdangdut;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: ads are configured as "none" in this app, so this shows nothing. Every call is a
 * no-op kept for the places that tell the ad manager about the screen's life.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Adds nothing to the layout.
     */
    public static void addContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void onInterstitialFinished() {
    }
}
