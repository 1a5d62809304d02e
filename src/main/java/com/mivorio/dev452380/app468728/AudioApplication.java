/*
 * Stores the Application in a static field at process start, so static helpers such as
 * AudioCacheMap.getDirectory can reach a Context.
 */
package com.mivorio.dev452380.app468728;

import android.app.Application;
import android.content.Context;

/** Keeps the application's Context for the helpers that are called without one. */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this line has run.
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
