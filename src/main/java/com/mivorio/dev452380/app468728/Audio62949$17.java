package com.mivorio.dev452380.app468728;

final class Audio62949$17 implements CompletionListener {

    final Audio62949 this$0;
    final AudioItem val$item;

    Audio62949$17(Audio62949 audio62949, AudioItem audioitem) {
        this.this$0 = audio62949;
        this.val$item = audioitem;
    }

    @Override
    public void onComplete(TrackData trackData) {
        this$0.removeDialog(3);
        this$0.queryInfoPanel();
        this$0.trackInfoTitle = val$item.title;
        // A null trackData still shows the dialog. Artist, album and year are blanked instead of
        // keeping an earlier track's values.
        if (trackData != null) {
            this$0.trackInfoArtist = trackData.artist;
            this$0.trackInfoAlbum = trackData.album;
            this$0.trackInfoYear = trackData.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateExtraButton();
        this$0.showingTrackInfo = true;
        this$0.updateMarquee();
        this$0.showDialog(2);

    }
}
