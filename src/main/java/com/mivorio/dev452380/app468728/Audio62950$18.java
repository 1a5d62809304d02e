package com.mivorio.dev452380.app468728;

/**
 * Fallback that shows only the item's title and description, with every other track field empty.
 */
final class Audio62950$18 implements Runnable {
	final AudioItem item;
	final Audio62950 owner;

	Audio62950$18(Audio62950 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfo();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
