package com.mivorio.dev452380.app468728;

final class Audio62952$18
implements Runnable {
    final Audio62952 owner;

    final AudioItem item;

    Audio62952$18(Audio62952 audio62952, AudioItem audioitem) {
        this.owner = audio62952;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio62952.access$5300(this.owner);
        Audio62952.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoUrl = this.item.url;
        Audio62952.access$5100(this.owner);
        this.owner.infoReady = true;
        this.owner.showDialog(2);
    }
}
