package com.mivorio.dev452380.app468728;

/**
 * Download listener for one item: a finished result is handed back to the owner together with that
 * item.
 */
final class Audio62952$16
implements Downloader.DownloadListener
{
    final Audio62952 owner;
    final AudioItem item;

    Audio62952$16(Audio62952 audio62952, AudioItem audioItem)
    {
        owner = audio62952;
        item = audioItem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result)
    {
        Audio62952.access$3300(owner, item, result);
    }

    @Override
    public final void onDownloadError(String html, int errorCode)
    {
        // Only these error codes keep the received content.
        if (errorCode == -3 || errorCode == -1)
        {
            // Other error codes leave the previously stored lastBadHtml unchanged.
            owner.lastBadHtml = html;
        }
    }
}
