package com.mivorio.dev452380.app468728;

final class Audio62952$17
implements CompletionListener
{
    final Audio62952 owner;
    final AudioItem item;

    Audio62952$17(Audio62952 audio62952, AudioItem audioItem)
    {
        owner = audio62952;
        item = audioItem;
    }

    /**
     * Closes dialog 3 and fills the info fields before showing dialog 2. Null track data gives
     * empty artist, album and year, and the comment is always cleared.
     */
    @Override
    public final void onComplete(TrackData trackdata)
    {
        owner.removeDialog(3);
        Audio62952.access$5300(owner);
        owner.infoTitle = item.title;
        if (trackdata != null)
        {
            owner.infoArtist = trackdata.artist;
            owner.infoAlbum = trackdata.album;
            owner.infoYear = trackdata.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.url;
        Audio62952.access$5100(owner);
        // infoReady is set only after every info field is filled, just before dialog 2 is shown.
        owner.infoReady = true;
        Audio62952.access$5500(owner);
        owner.showDialog(2);
    }
}
