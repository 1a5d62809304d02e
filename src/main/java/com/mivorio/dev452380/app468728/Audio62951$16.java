package com.mivorio.dev452380.app468728;

final class Audio62951$16 implements MetadataFetchTask.Listener {
    final Audio62951 owner;

    final AudioItem item;

    Audio62951$16(final Audio62951 activity, final AudioItem audioItem) {
        this.owner = activity;

        this.item = audioItem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata metadata) {
        this.owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // Only error codes -3 and -1 keep the response in lastBadHtml; other errors are ignored
        // here.
        if ((errorCode == -3) || (errorCode == -1))
            this.owner.lastBadHtml = response;
    }
}
