package com.mivorio.dev452380.app468728;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
final class Audio62951$19 implements Runnable {
    final Audio62951 owner;

    Audio62951$19(Audio62951 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
