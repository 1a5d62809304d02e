package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

/** Job 12: a launch intent with AutoPlayTrack plays that track once the list and the player are ready. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AutoPlayTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenDriver.screens();
    }

    private final String name;
    private ScreenDriver screen;

    public AutoPlayTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() {
        screen = new ScreenDriver(name);
    }

    @Test
    public void theLaunchIntentsTrackPlays() {
        screen.start(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        screen.host.until(() -> screen.player().isPlaying());
        assertEquals(2, screen.player().getPlaylist().getCurrentIndex());
        assertEquals(screen.player().getPlaylist().getItem(2), screen.player().getCurrentItem());
    }
}
