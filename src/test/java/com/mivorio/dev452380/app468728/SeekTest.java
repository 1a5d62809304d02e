/*
 * Checks, on each screen, that moving the seek bar seeks the playing track. The test plays, then
 * waits until the bar's maximum equals the track length. It sets 65000 ms and calls the change
 * listener with fromUser true. The player must then be at 65000 ms, and the current-time label
 * must read "1:05", since 65 seconds is 1 minute 5 seconds.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import org.junit.Test;

/** Job 4: dragging the seek bar seeks the playing track. */
public class SeekTest extends ScreenJobTest {

    public SeekTest(String name) {
        super(name);
    }

    @Test
    public void theSeekBarSeeks() {
        screen.start();
        screen.click(R.id.play);
        screen.host.until(() -> screen.player().isPlaying());
        SeekBar bar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        screen.host.until(() -> bar.getMax() == AudioServiceTest.TRACK_MS);
        bar.setProgress(65000);
        // setProgress reports fromUser as false, so the listener is called by hand with true, as a
        // drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
        screen.host.pump();
        assertEquals(65000, screen.player().getPosition());
        assertEquals("1:05", screen.text(R.id.time_current));
    }
}
