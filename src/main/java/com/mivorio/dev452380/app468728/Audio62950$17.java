package com.mivorio.dev452380.app468728;

/**
 * Dialog 3 is removed before dialog 2 is shown with the fetched details.
 */
final class Audio62950$17 implements Callback {
	final AudioItem item;
	final Audio62950 owner;

	Audio62950$17(Audio62950 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onComplete(Info metadata) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		// With no metadata, artist, album and year become empty strings. Title and description
		// always come from the item.
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
				owner.prepareTrackInfo();
		owner.showDialog(2);
	}
}
