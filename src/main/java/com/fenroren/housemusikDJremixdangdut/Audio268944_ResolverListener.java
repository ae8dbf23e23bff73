/*
 * Passes TrackResolver callbacks to the Audio268944 screen: codes -3 and -1 store the message as
 * its status text, other codes are ignored, and a resolved track is shown for the given item.
 */
package com.fenroren.housemusikDJremixdangdut;

final class Audio268944_ResolverListener implements TrackResolver.Listener {
	final Audio268944 audio;
	final AudioItem item;

	Audio268944_ResolverListener(final Audio268944 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStatusUpdate(final String message, final int code) {
		switch (code) {
			case -3:
			case -1: {
				audio.statusText = message;
				return;
			}
			default: {
				return;
			}
		}
	}

	@Override
	public final void onTrackResolved(final ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}
}
