package com.mivorio.dev452380.app468728;

/**
 * Fills the track-info fields for one item, then shows dialog 2 after dismissing dialog 3.
 */
final class Audio62946$17 implements CompletionListener {
	final Audio62946 audio;
	final AudioItem item;

	Audio62946$17(Audio62946 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onComplete(TrackData trackData) {
		audio.removeDialog(3);
		audio.stopMonitoringDownload();
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, so only title and description remain.
		if (trackData != null) {
			audio.trackInfoArtist = trackData.artist;
			audio.trackInfoAlbum = trackData.album;
			audio.trackInfoYear = trackData.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.openTrackInfoPage();
		// The flag is set before the player is released and the dialog is shown.
		audio.showingTrackInfo = true;
		audio.releasePlayer();
		audio.showDialog(2);
	}

}
