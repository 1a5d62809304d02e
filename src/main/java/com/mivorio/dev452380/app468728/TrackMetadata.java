/*
 * A mutable holder that the track-info tasks fill in. empty() always hands out the same shared
 * instance, so callers test for no result with ==, and writing to that instance's public fields
 * would change it for every holder. songTitle starts as "", so getSongTitle gives "" until it is
 * set.
 */
package com.mivorio.dev452380.app468728;

/**
 * What the track-info tasks find: a live stream's status (from its status page) or a file's tags.
 */
public final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Not 0 when the stream is online. */
    public int status;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    public String title, artist, album, year;
    String songTitle = "";

    /** The one empty result; compared by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song the stream is playing, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
