package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import org.robolectric.shadows.ShadowToast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

/** Job 10: the options menu's Go to current track and Stop. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GotoAndStopTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenDriver.screens();
    }

    private final String name;
    private ScreenDriver screen;

    public GotoAndStopTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() {
        screen = new ScreenDriver(name);
    }

    @Test
    public void gotoCurrentTrackAndStop() {
        screen.start();
        screen.tapRow(2);
        screen.host.until(() -> screen.player().isPlaying());
        Menu menu = screen.optionsMenu();
        screen.chooseOption(menu, R.id.goto_current_track);
        // this screen tells that it has no current track to go to
        assertEquals(screen.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        screen.chooseOption(menu, R.id.stop);
        assertTrue(screen.player().isStopped());
        assertTrue(screen.shown(R.id.play));
        assertEquals("0:00", screen.text(R.id.time_current));
    }
}
