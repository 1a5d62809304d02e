package com.mivorio.dev452380.app468728;

import android.widget.Toast;

final class Audio62949$19 implements Runnable {

    final Audio62949 this$0;

    Audio62949$19(Audio62949 audio62949) {
        this.this$0 = audio62949;
    }

    @Override
    public void run() {
        // This clears dialog 3 and reports the failure with a long toast. No track info fields are
        // changed.
        this$0.removeDialog(3);
        Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
