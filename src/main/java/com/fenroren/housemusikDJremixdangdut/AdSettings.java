package com.fenroren.housemusikDJremixdangdut;

import android.app.Activity;

/**
 * Stand-in: ads are configured as "none" in this app, so there are no ad settings and nothing is
 * shown.
 */
public final class AdSettings {
    private AdSettings() {
    }

    /**
     * Always null: no ad network is set up.
     */
    public static AdSettings get(Activity activity) {
        return null;
    }
}
