/*
 * Opens the source with MediaMetadataRetriever, reads the title, artist, album and year, and
 * releases the retriever in every case. AssetInfoTask calls the same tags method, so both tasks
 * hand their ResultTask listener a TrackMetadata, or null on failure.
 */
package com.mivorio.dev452380.app468728;

import android.content.res.AssetFileDescriptor;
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
        // Only the first location is read.
        return tags(null, locations[0]);
    }

    /** The tags of a bundled asset, or else of a file path or URL; null when they cannot be read. */
    static TrackMetadata tags(AssetFileDescriptor asset, String location) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset takes precedence. Otherwise an existing local file is opened by path, and
            // anything else is passed with empty headers, the form used for network URLs.
            if (asset != null) {
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else if (new File(location).isFile()) {
                retriever.setDataSource(location);
            } else {
                retriever.setDataSource(location, new HashMap<String, String>());
            }
            TrackMetadata metadata = new TrackMetadata();
            // A tag the source lacks comes back null.
            metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } catch (RuntimeException e) {
            // setDataSource reports unreadable sources with runtime exceptions such as
            // IllegalArgumentException, and these become a null result.
            e.printStackTrace();
            return null;
        } finally {
            // This runs on both success and failure, so the retriever is always released. The
            // release call is wrapped because it can declare IOException.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
