package com.mivorio.dev452380.app468728;

final class Audio62948$17 implements Callback {
  final Audio62948 audio;
  final AudioItem item;
  
  Audio62948$17(Audio62948 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(Info info) {
    this.audio.removeDialog(3);
    Audio62948.access$5300(this.audio);
    this.audio.trackInfoTitle = item.title;
    if (info != null) {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = item.description;
    Audio62948.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio62948.access$5500(this.audio);
    this.audio.showDialog(2);
  }
  }
