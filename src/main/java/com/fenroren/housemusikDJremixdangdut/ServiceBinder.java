package com.fenroren.housemusikDJremixdangdut;

/**
 * The same local binder under the name AudioCacheService uses, typed by the service it holds.
 */
public class ServiceBinder<T> extends LocalBinder {
    public ServiceBinder(T service) {
        super(service);
    }
}
