/*
 * Answers two questions for the offline cache: whether its directory exists or can be made, and
 * whether a network is connected.
 */
package com.mivorio.dev452380.app468728;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/** The conditions the offline cache works under. */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /** The cache's directory can be used. */
    public static boolean isCacheEnabled() {
        File directory = new File(AudioCacheMap.EMPTY.getDirectory());
        // False when a file sits at that path or the directories cannot be created.
        return directory.isDirectory() || directory.mkdirs();
    }

    /** Queued files may be downloaded now. */
    public static boolean isDownloadAllowed() {
        return isNetworkAvailable();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as offline.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
