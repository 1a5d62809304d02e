package com.mivorio.dev452380.app468728;

final class Audio62948$16 implements MetadataFetchTask.Listener {
  final Audio62948 audio;
  final AudioItem item;
  
  Audio62948$16(Audio62948 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadataReceived(TrackMetadata metadata) {
    this.audio.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onFetchFailed(String html, int errorType) {
    // Only error types -3 and -1 keep the returned HTML. Any other failure is ignored here.
    if (errorType == -3 || errorType == -1)
      this.audio.lastBadHtml = html;
  }
  }
