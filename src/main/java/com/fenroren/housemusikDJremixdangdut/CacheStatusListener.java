package com.fenroren.housemusikDJremixdangdut;

/**
 * Told by a CacheManager when the status of a cached URI changes.
 */
public interface CacheStatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
