/*
 * Subclasses supply doInBackground to produce a TrackMetadata. AsyncTask then runs onPostExecute
 * on the main thread, which passes the result unchanged to the listener given at construction.
 */
package com.mivorio.dev452380.app468728;

import android.os.AsyncTask;

/** A background lookup of track info, delivered to its Listener on the main thread. */
public abstract class ResultTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    public interface Listener {
        /** metadata is null when the lookup failed. Not called after a cancel. */
        void onResult(TrackMetadata metadata);
    }

    private final Listener listener;

    protected ResultTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onResult(metadata);
    }
}
