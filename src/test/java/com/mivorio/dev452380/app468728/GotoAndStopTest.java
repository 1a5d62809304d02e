/*
 * Starts the screen and plays row 2. It then uses the options menu: Go to current track answers
 * with a toast, and Stop leaves the player stopped, the play control visible and the elapsed time
 * reset.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import org.robolectric.shadows.ShadowToast;

import org.junit.Test;

/** Job 10: the options menu's Go to current track and Stop. */
public class GotoAndStopTest extends ScreenJobTest {

    public GotoAndStopTest(String name) {
        super(name);
    }

    @Test
    public void gotoCurrentTrackAndStop() {
        screen.start();
        screen.tapRow(2);
        // Waits, pumping the host, until the player reports playing, so both menu choices act on a
        // running track.
        screen.host.until(() -> screen.player().isPlaying());
        Menu menu = screen.optionsMenu();
        screen.chooseOption(menu, R.id.goto_current_track);
        // this screen tells that it has no current track to go to
        assertEquals(screen.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        screen.chooseOption(menu, R.id.stop);
        assertTrue(screen.player().isStopped());
        assertTrue(screen.shown(R.id.play));
        // The elapsed-time field must fall back to 0:00 once playback stops.
        assertEquals("0:00", screen.text(R.id.time_current));
    }
}
