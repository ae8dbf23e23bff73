package com.fenroren.housemusikDJremixdangdut;

/**
 * Fills the track info fields from the loaded info and item, then shows dialog 2 after removing
 * dialog 3.
 */
final class Audio268944$17 implements TrackInfoListener {
	final Audio268944 audio;
	final AudioItem item;

	Audio268944$17(final Audio268944 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		audio.removeDialog(3);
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
		audio.showDialog(2);
	}
}
