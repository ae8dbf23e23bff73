package com.fenroren.housemusikDJremixdangdut;

/**
 * Receives a track's tags; info may be null when none could be read.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
