package com.mivorio.dev452380.app468728;

final class Audio62947$17 implements Callback {

    Audio62947$17(Audio62947 audio62947, AudioItem audioItem) {
        this$0 = audio62947;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(Info info) {
        this$0.removeDialog(3);
        this$0.hideProgressDialog();
        this$0.trackInfoTitle = item.title;
        // A null info leaves artist, album and year blank instead of null.
        if(info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.preparePlayerNotification();
        // Set before updatePlayerControls so the controls reflect the track info being shown.
        this$0.showingTrackInfo = true;
        this$0.updatePlayerControls();
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio62947 this$0;
}
