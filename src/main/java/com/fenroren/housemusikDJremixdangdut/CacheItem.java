package com.fenroren.housemusikDJremixdangdut;

/**
 * The cache record of one URI: whether its file is downloaded, where it is, its status and the
 * playing progress kept for it.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public boolean downloaded;
    public CacheState status = CacheState.NONE;
    public String filePath = "";
    public int progress;

    /** A new record with nothing downloaded, for a URI the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
