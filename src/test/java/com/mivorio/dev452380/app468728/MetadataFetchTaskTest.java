/*
 * Tests MetadataFetchTask.parse on status-page bodies. Seven comma-separated fields give, in
 * order, current listeners, status, peak, maximum, unique listeners, bitrate and the song title.
 * Fewer fields, a non-numeric figure or an empty page give null.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of a live stream's status page (7.html). */
@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
    @Test
    public void aWellFormedPageGivesEveryFigure() {
        // The title is the last field and keeps its own comma: "Artist - Song, live" stays whole,
        // so the split stops at seven parts.
        TrackMetadata metadata = MetadataFetchTask.parse("<html><body>3,1,7,32,2,128,Artist - Song, live</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(7, metadata.peakListeners);
        assertEquals(32, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, live", metadata.getSongTitle());
    }

    @Test
    public void aShortOrMalformedPageGivesNothing() {
        // Three fields out of seven give null, not partly filled metadata.
        assertNull(MetadataFetchTask.parse("<html><body>3,1,7</body></html>"));
        // A letter in a numeric field gives null rather than an exception.
        assertNull(MetadataFetchTask.parse("<html><body>3,1,x,32,2,128,Song</body></html>"));
        assertNull(MetadataFetchTask.parse(""));
    }
}
