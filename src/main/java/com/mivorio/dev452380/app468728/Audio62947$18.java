package com.mivorio.dev452380.app468728;

final class Audio62947$18 implements Runnable {

    Audio62947$18(Audio62947 audio62947, AudioItem audioItem) {
        this$0 = audio62947;
        item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.hideProgressDialog();
        this$0.updatePlayerControls();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.preparePlayerNotification();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio62947 this$0;
}
