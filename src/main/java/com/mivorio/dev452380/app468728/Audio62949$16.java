package com.mivorio.dev452380.app468728;

final class Audio62949$16 implements Downloader.DownloadListener {

    final Audio62949 this$0;
    final AudioItem val$item;

    Audio62949$16(Audio62949 audio62949, AudioItem audioitem) {
        this.this$0 = audio62949;
        this.val$item = audioitem;
    }

    @Override
    public void onDownloadListener(String downloadMessage, int downloadCode) {
        // Only codes -3 and -1 store the message in lastBadHtml. All other codes are ignored here.
        if (downloadCode == -3 || downloadCode == -1) {
            this$0.lastBadHtml = downloadMessage;
        }
    }

    @Override
    public void onDownloadCompleted(DownloadResult result) {
        this$0.info(val$item, result);
    }
}
