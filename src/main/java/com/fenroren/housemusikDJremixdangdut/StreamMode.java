package com.fenroren.housemusikDJremixdangdut;

/**
 * The default play mode offered by the preferences: play web files as a stream, or download them
 * to the cache first.
 */
public enum StreamMode {
    STREAM,
    DOWNLOAD
}
