package com.mivorio.dev452380.app468728;

final class Audio62947$16 implements MetadataFetchTask.Listener {
    Audio62947$16(Audio62947 audio62947, AudioItem audioItem) { this$0 = audio62947; item = audioItem; }
	
    @Override
    public final void onMetadataReceived(TrackMetadata info) {
		this$0.showTrackInfo(item, info);
    }

    @Override
    public final void onFetchError(String html, int code) {
    	// Only codes -3 and -1 keep the returned HTML. Every other code is dropped.
    	switch(code) {
        case -3: 
        case -1: 
    		this$0.lastBadHtml = html;
            break;

        default: 
            break;
        }
    }

    final AudioItem item;
    final Audio62947 this$0;
}
