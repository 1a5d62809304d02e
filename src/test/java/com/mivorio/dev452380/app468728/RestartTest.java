package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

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
        Broadcasts saves = screen.host.listen(ScreenDriver.P + name + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        screen.stopAndRestart();
        saves.await(ScreenDriver.P + name + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        File saved = screen.host.context.getFileStreamPath(name + "_playlist.json");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("\"currentIndex\":2"));
        SharedPreferences state = screen.activity.getPreferences(0);
        assertEquals(0, state.getInt("listIndex", -1));
        assertEquals(2, state.getInt("currentTrack", -1));
        assertEquals("Playing", state.getString("playerState", null));
        screen.host.until(() -> screen.list().getAdapter().getItemCount() == 3);
        assertTrue(screen.player().isPlaying());
    }
}
