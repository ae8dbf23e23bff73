package com.fenroren.housemusikDJremixdangdut;

/**
 * Resolves a track's stream info; only its callback is used (see Audio268944_ResolverListener).
 */
interface TrackResolver {

    interface Listener {
        /** code -1 and -3 carry a status text for the title bar. */
        void onStatusUpdate(String message, int code);

        void onTrackResolved(ShoutcastInfo info);
    }
}
