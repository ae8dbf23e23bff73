package com.fenroren.housemusikDJremixdangdut;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. Callers have no Context at hand, so the
 * application of the process is used.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /** True when the active network is connected, or when there is no application to ask. */
    public static boolean isNetworkAvailable() {
        Application application = ActivityThread.currentApplication();
        if (application == null)
            return true;

        ConnectivityManager connectivity = (ConnectivityManager) application
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null)
            return false;

        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
