package com.mivorio.dev452380.app468728;

/**
 * Track-info download callback for one item; a completed download is handed to showTrackInfo.
 */
final class Audio62945$16 implements Downloader.DownloadListener {
	final Audio62945 audio;
	final AudioItem item;

	Audio62945$16(Audio62945 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String url, int error) {
		// Only error codes -3 and -1 record the URL; other errors are ignored here.
		if (error == -3 || error == -1) {
			// remember the failed URL
			audio.lastBadUrl = url;
		}
	}

}
