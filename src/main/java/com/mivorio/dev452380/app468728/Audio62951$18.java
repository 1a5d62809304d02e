package com.mivorio.dev452380.app468728;

/**
 * Fills track info from the item alone, leaving artist, album, year and shoutcast empty, then
 * swaps dialog 3 for dialog 2.
 */
final class Audio62951$18 implements Runnable {
    final Audio62951 owner;

    final AudioItem item;

    Audio62951$18(Audio62951 activity, AudioItem audioItem) {
        this.owner = activity;

        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.prepareTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoDisplay();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
