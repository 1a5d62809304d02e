/*
 * Checks, on each screen, that tapping row 1 plays that track. Once playing, the player's current
 * item must be item 1 of its playlist, and the playlist's current index must be 1.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: a tap on a row plays its track. */
public class TapTrackTest extends ScreenJobTest {

    public TapTrackTest(String name) {
        super(name);
    }

    @Test
    public void aTappedTrackPlays() {
        screen.start();
        screen.tapRow(1);
        screen.host.until(() -> screen.player().isPlaying());
        assertEquals(screen.player().getPlaylist().getItem(1), screen.player().getCurrentItem());
        assertEquals(1, screen.player().getPlaylist().getCurrentIndex());
    }
}
