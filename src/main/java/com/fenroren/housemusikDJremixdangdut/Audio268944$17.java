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
		Audio268944.access$4900(audio);
		audio.infoTitle = item.title;
		// A null info still shows the dialog, with artist, album and genre left blank.
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoGenre = info.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio268944.access$4600(audio);
		audio.showTrackInfo = true;
		Audio268944.access$5200(audio);
		audio.showDialog(2);
	}
}
