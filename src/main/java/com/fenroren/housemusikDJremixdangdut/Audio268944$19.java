package com.fenroren.housemusikDJremixdangdut;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast with duration 1, which is Toast.LENGTH_LONG.
 */
final class Audio268944$19 implements Runnable {
	final Audio268944 audio;

	Audio268944$19(final Audio268944 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
