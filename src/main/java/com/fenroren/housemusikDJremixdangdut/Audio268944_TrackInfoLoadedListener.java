package com.fenroren.housemusikDJremixdangdut;

/**
 * Fills the track info fields from the loaded info and item, then shows the track info dialog after
 * removing the progress dialog.
 */
final class Audio268944_TrackInfoLoadedListener implements TrackInfoListener {
	final Audio268944 audio;
	final AudioItem item;

	Audio268944_TrackInfoLoadedListener(final Audio268944 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		audio.removeDialog(Audio268944.DIALOG_GETTING_TRACK_INFO);
		audio.infoLoadTask = null;
		audio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and genre left blank.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.infoGenre = info.genre;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScroll = 0;
		audio.showingTrackInfo = true;
		audio.gettingTrackInfo = null;
		audio.showDialog(Audio268944.DIALOG_TRACK_INFO);
	}
}
