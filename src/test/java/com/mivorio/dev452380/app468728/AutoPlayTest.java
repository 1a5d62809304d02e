/*
 * Starts the screen with an AutoPlayTrack extra of 2 and waits on the host until the player is
 * playing. It then checks that both the playlist index and the current item are track 2. The name
 * argument is passed straight to ScreenJobTest.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

/** Job 12: a launch intent with AutoPlayTrack plays that track once the list and the player are ready. */
public class AutoPlayTest extends ScreenJobTest {

    public AutoPlayTest(String name) {
        super(name);
    }

    @Test
    public void theLaunchIntentsTrackPlays() {
        screen.start(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        screen.host.until(() -> screen.player().isPlaying());
        assertEquals(2, screen.player().getPlaylist().getCurrentIndex());
        assertEquals(screen.player().getPlaylist().getItem(2), screen.player().getCurrentItem());
    }
}
