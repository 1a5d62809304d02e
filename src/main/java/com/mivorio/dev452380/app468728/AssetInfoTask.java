package com.mivorio.dev452380.app468728;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads a bundled track's tags. */
public class AssetInfoTask extends ResultTask<AssetFileDescriptor> {
    public AssetInfoTask(ResultTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return AudioFileTask.tags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            AudioFileTask.release(retriever);
        }
    }
}
