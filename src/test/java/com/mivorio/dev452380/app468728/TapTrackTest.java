package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Collection;

/** Job 3: a tap on a row plays its track. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TapTrackTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenDriver.screens();
    }

    private final String name;
    private ScreenDriver screen;

    public TapTrackTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() {
        screen = new ScreenDriver(name);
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
