package com.mivorio.dev452380.app468728;

final class Audio62951$17 implements Callback {
    final Audio62951 owner;

    final AudioItem item;

    Audio62951$17(Audio62951 activity, AudioItem audioItem) {
        this.owner = activity;

        this.item = audioItem;
    }

    @Override
    public final void onResult(Info info) {
        // Dialog 3 is removed before the info is filled in and dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoDisplay();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfo();
        this.owner.showDialog(2);
    }
}
