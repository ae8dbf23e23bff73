package com.fenroren.housemusikDJremixdangdut;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process. It holds the service weakly, so a client keeps no
 * destroyed service alive; clients take the instance with serviceReference.get().
 */
public class LocalBinder extends Binder {
    public final WeakReference<Object> serviceReference;

    public LocalBinder(Object service) {
        serviceReference = new WeakReference<Object>(service);
    }
}
