package com.fenroren.housemusikDJremixdangdut;

/**
 * Shows the track info dialog with only the item's title and description, and clears the other
 * fields.
 */
final class Audio268944$18 implements Runnable {
	final Audio268944 audio;
	final AudioItem item;

	Audio268944$18(final Audio268944 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoLoadTask = null;
		audio.gettingTrackInfo = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScroll = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
