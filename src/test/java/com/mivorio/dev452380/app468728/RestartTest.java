/*
 * Checks that leaving a screen and coming back keeps its state, and that service bindings follow
 * the activity lifecycle. The first test plays track 2, then stops and restarts the screen. It
 * expects the playlist file, the activity's preferences and the player to agree on that track. The
 * second test stops the activity before the host is pumped, expects no bindings of its own while
 * stopped, and expects two more once it comes back.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 13: the list position, the playlist (saved on stop) and the player state are kept across restarts. */
public class RestartTest extends ScreenJobTest {

    public RestartTest(String name) {
        super(name);
    }

    @Test
    public void leavingKeepsTheScreensState() throws Exception {
        screen.start();
        screen.tapRow(2);
        screen.host.until(() -> screen.player().isPlaying());
        // The listener is registered before stopping so that a save broadcast sent during the stop
        // is not missed.
        Broadcasts saves = screen.host.listen(ScreenDriver.P + name + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        screen.stopAndRestart();
        saves.await(ScreenDriver.P + name + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        File saved = screen.host.context.getFileStreamPath(name + "_playlist.json");
        // The saved JSON is checked as text, so this depends on the exact form "currentIndex":2
        // with no space.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("\"currentIndex\":2"));
        // getPreferences(0) opens the activity's own private preferences. listIndex stays 0
        // because the list was never scrolled.
        SharedPreferences state = screen.activity.getPreferences(0);
        assertEquals(0, state.getInt("listIndex", -1));
        assertEquals(2, state.getInt("currentTrack", -1));
        assertEquals("Playing", state.getString("playerState", null));
        screen.host.until(() -> screen.list().getAdapter().getItemCount() == 3);
        assertTrue(screen.player().isPlaying());
    }

    @Test
    public void leavingBeforeThePlayerAnswersReleasesTheBindingsAndComingBackBindsAgain() throws Exception {
        // Copies the connections bound before this activity is built, so that only the screen's
        // own bindings count in the checks below.
        List<ServiceConnection> hostOnly = new ArrayList<>(shadowOf(screen.host.context).getBoundServiceConnections());
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(screen.host.context, ScreenDriver.P + name);
        // Built by hand and only created and started, with no resume and no pump, so the stop
        // below comes before any service has answered.
        screen.controller = Robolectric.buildActivity(Class.forName(ScreenDriver.P + name).asSubclass(Activity.class), launch).create().start();
        screen.activity = screen.controller.get();
        screen.controller.stop();
        assertEquals(hostOnly, shadowOf(screen.host.context).getBoundServiceConnections());
        screen.controller.restart().start().resume();
        screen.host.pump();
        // After resume and a pump, exactly two more connections than before must be bound.
        assertEquals(hostOnly.size() + 2, shadowOf(screen.host.context).getBoundServiceConnections().size());
    }
}
