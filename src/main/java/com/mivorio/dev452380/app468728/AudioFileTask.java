package com.mivorio.dev452380.app468728;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track in a file or at a URL. */
public class AudioFileTask extends ResultTask<String> {
    public AudioFileTask(ResultTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... locations) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (new File(locations[0]).isFile()) {
                retriever.setDataSource(locations[0]);
            } else {
                retriever.setDataSource(locations[0], new HashMap<String, String>());
            }
            return tags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            AudioFileTask.release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static TrackMetadata tags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }
}
