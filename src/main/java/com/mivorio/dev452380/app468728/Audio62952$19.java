package com.mivorio.dev452380.app468728;

import android.widget.Toast;

final class Audio62952$19
implements Runnable {
    final Audio62952 owner;

    Audio62952$19(Audio62952 audio62952) {
        this.owner = audio62952;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
