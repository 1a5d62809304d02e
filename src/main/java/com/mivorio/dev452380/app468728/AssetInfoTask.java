/*
 * Runs AudioFileTask.tags on a ResultTask worker for a bundled asset's descriptor, so assets and
 * files share one tag reader.
 */
package com.mivorio.dev452380.app468728;

import android.content.res.AssetFileDescriptor;

/** Reads a bundled track's tags. */
public class AssetInfoTask extends ResultTask<AssetFileDescriptor> {
    public AssetInfoTask(ResultTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        return AudioFileTask.tags(assets[0], null);
    }
}
