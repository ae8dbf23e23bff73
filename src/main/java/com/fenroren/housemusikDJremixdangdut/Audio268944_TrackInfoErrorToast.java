package com.fenroren.housemusikDJremixdangdut;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast saying the track info could not be read.
 */
final class Audio268944_TrackInfoErrorToast implements Runnable {
	final Audio268944 audio;

	Audio268944_TrackInfoErrorToast(final Audio268944 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio268944.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
