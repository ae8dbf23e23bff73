package com.fenroren.housemusikDJremixdangdut;

/**
 * Stand-in: ads are configured as "none" in this app, so no interstitial is ever shown. These are
 * the points at which InterstitialHelperBase runs its pending action.
 */
public final class ActionTiming {
    public static final int BEFORE_SHOW = 0;

    public static final int AFTER_SHOW = 1;

    public static final int ON_CLOSE = 2;

    public static final int ON_CLOSE_OR_FAIL = 3;

    private ActionTiming() {
    }
}
