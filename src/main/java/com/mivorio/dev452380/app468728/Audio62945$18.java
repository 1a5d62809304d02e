package com.mivorio.dev452380.app468728;

/**
 * Fallback that shows track info with only the item's title and description.
 */
final class Audio62945$18 implements Runnable {
	final Audio62945 audio;
	final AudioItem item;

	Audio62945$18(Audio62945 audio, AudioItem item) {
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
