package com.mivorio.dev452380.app468728;

final class Audio62949$18 implements Runnable {

    final Audio62949 this$0;
    final AudioItem val$item;

    Audio62949$18(Audio62949 audio62949, AudioItem audioitem) {
        this.this$0 = audio62949;
        this.val$item = audioitem;
    }

    @Override
    public void run() {
        // This shows the same dialog as the completion listener but without track data. Only the
        // title and description come from the item.
        this$0.removeDialog(3);
        this$0.queryInfoPanel();
        this$0.updateMarquee();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateExtraButton();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
