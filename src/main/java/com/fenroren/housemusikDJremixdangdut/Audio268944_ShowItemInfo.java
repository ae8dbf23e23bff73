/*
 * Swaps the progress dialog for the track-info dialog using only the item's title and description,
 * clearing artist, album, genre, comment, scroll position and the pending load task.
 */
package com.fenroren.housemusikDJremixdangdut;

final class Audio268944_ShowItemInfo implements Runnable {
	final Audio268944 audio;
	final AudioItem item;

	Audio268944_ShowItemInfo(final Audio268944 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio268944.DIALOG_GETTING_TRACK_INFO);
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
		audio.showDialog(Audio268944.DIALOG_TRACK_INFO);
	}
}
