package com.mivorio.dev452380.app468728;

/**
 * Shows track info for the item this listener was created with.
 */
final class Audio62950$16 implements MetadataFetchTask.Listener {
	final AudioItem item;
	final Audio62950 owner;

	Audio62950$16(Audio62950 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int errorReason) {
		// Only these two error codes keep the message
		if ( (errorReason == -3) || (errorReason == -1) ) {
			// Any other error code leaves the previous lastErrorMessage unchanged.
			owner.lastErrorMessage = message;
		}
	}
}
