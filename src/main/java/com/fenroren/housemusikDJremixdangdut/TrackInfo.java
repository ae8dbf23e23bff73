package com.fenroren.housemusikDJremixdangdut;

/**
 * A track's tags as handed to TrackInfoListener.
 */
class TrackInfo {
    String artist;

    String album;

    String genre;
}
