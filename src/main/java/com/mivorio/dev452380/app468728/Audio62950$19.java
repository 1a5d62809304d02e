package com.mivorio.dev452380.app468728;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast in place of the track info dialog.
 */
final class Audio62950$19 implements Runnable {
	final Audio62950 owner;

	Audio62950$19(Audio62950 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
