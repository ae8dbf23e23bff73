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
		Audio268944.access$4900(audio);
		Audio268944.access$5200(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio268944.access$4600(audio);
		audio.showTrackInfo = true;
		audio.showDialog(2);
	}
}
