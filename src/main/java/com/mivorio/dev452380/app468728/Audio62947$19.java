package com.mivorio.dev452380.app468728;

import android.widget.Toast;

final class Audio62947$19 implements Runnable {

    Audio62947$19(Audio62947 audio62947) { this$0 = audio62947; }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio62947 this$0;
}
