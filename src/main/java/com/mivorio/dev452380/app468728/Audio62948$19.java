package com.mivorio.dev452380.app468728;

import android.widget.Toast;

final class Audio62948$19 implements Runnable {
  final Audio62948 audio;
  
  Audio62948$19(Audio62948 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
