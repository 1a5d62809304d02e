package com.mivorio.dev452380.app468728;

/**
 * Fallback that shows track info with only the item's title and description.
 */
final class Audio62946$18 implements Runnable {
	final Audio62946 audio;
	final AudioItem item;

	Audio62946$18(Audio62946 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopMonitoringDownload();
		audio.releasePlayer();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.openTrackInfoPage();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
