/*
 * Robolectric tests that press the screen's transport buttons and check that AudioService's player
 * and the visible controls agree afterwards. Both tests use the inherited screen fixture: they
 * start it, press play, and poll conditions through screen.host.until before asserting on player
 * state. The main looper's clock is then advanced by hand to watch the current-time view blink
 * while playback is paused.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.time.Duration;

/** Job 2: play, pause, previous and next drive AudioService; the controls follow it. */
public class TransportTest extends ScreenJobTest {

    public TransportTest(String name) {
        super(name);
    }

    @Test
    public void theControlBarDrivesThePlayer() {
        screen.start();
        String[] titles = screen.array("titles");
        screen.click(R.id.play);
        screen.host.until(() -> screen.player().isPlaying());
        assertEquals(0, screen.player().getPlaylist().getCurrentIndex());
        screen.host.until(() -> screen.shown(R.id.pause));
        assertFalse(screen.shown(R.id.play));
        assertEquals(titles[0], screen.text(R.id.track_title));
        assertEquals(TimeFormatter.format(AudioServiceTest.TRACK_MS), screen.text(R.id.time_total));

        screen.click(R.id.pause);
        assertTrue(screen.player().isPaused());
        assertTrue(screen.shown(R.id.play) && !screen.shown(R.id.pause));
        View time = screen.activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // The check compares against the visibility read before idling rather than a fixed value,
        // so it passes whichever blink phase pause left the view in; 600 ms of main-looper time
        // must flip it at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(time.getVisibility() != before);

        screen.click(R.id.next);
        screen.host.until(() -> screen.player().isPlaying());
        assertEquals(1, screen.player().getPlaylist().getCurrentIndex());
        assertEquals(titles[1], screen.text(R.id.track_title));
        screen.click(R.id.prev);
        screen.host.until(() -> screen.player().isPlaying() && screen.player().getPlaylist().getCurrentIndex() == 0);
        // Playback has resumed, so the blink must have stopped and left the time view visible.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void thePausedBlinkRestsWhileTheScreenIsAwayAndResumesOnReturn() {
        screen.start();
        screen.click(R.id.play);
        screen.host.until(() -> screen.player().isPlaying());
        screen.click(R.id.pause);
        View time = screen.activity.findViewById(R.id.time_current);
        // The activity is stopped right after pause, without idling first; each 500 ms tick below
        // must still find the view visible, which shows the blink is frozen while the screen is
        // away.
        screen.controller.pause().stop();
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        // The return follows the lifecycle order Android uses after onStop: restart, then start,
        // then resume.
        screen.controller.restart().start().resume();
        screen.host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Blinking resumes from the visible state, so the first toggle within 600 ms hides the
        // view.
        assertEquals(View.INVISIBLE, time.getVisibility());
    }
}
