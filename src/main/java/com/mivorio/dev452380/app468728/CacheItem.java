/*
 * Holds one track's cache record (keep flag, file name, state and saved position) as plain public
 * fields that cache code reads and writes directly.
 */
package com.mivorio.dev452380.app468728;

/** The offline cache's record of one track. */
public class CacheItem {
    /** Broadcast by name. NONE: a downloaded file that is gone. READY: known, no file wanted. */
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED }

    /** The file is downloaded and kept. */
    public boolean keep;
    /** The file's name in the cache directory. */
    public String fileName;
    public CacheState state = CacheState.READY;
    /** Saved playback position, in ms. */
    public int progress;

    /**
     * A record with the defaults: not kept, no file name, READY, position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
