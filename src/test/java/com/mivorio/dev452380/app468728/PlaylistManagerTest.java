/*
 * Runs once per screen manager and drives one service instance through a series of start commands,
 * reading each outcome from broadcasts. A load with no file, then with a non-playlist file, is
 * refused. An expand of an empty current playlist saves it, and a later load restores three
 * tracks. A file two days old is refused as stale. A load after Cancel gives an error.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Each screen's PlaylistManager loads, expands, saves and cancels as the screens ask it to. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev452380.app468728.";
    private static final String EXTRA = P + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        // nn from 45 to 52 gives eight screens, Audio62945 to Audio62952.
        for (int nn = 45; nn <= 52; nn++) managers.add(new Object[] {"Audio629" + nn});
        return managers;
    }

    private final String screen;
    private final Context context = RuntimeEnvironment.getApplication();

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    /**
     * Looks up the resource by name, for example Audio62945_track_files.
     */
    private int array(String suffix) {
        return context.getResources().getIdentifier(screen + "_track_" + suffix, "array", context.getPackageName());
    }

    /** The manager's static setter or getter of its current playlist, whatever its name. */
    private Method currentPlaylistAccessor(Class<?> manager, boolean setter) {
        // Takes the first static method that matches; getDeclaredMethods has no set order, so two
        // such methods would make the choice arbitrary.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && (setter
                    ? method.getParameterCount() == 1 && method.getParameterTypes()[0] == Playlist.class
                    : method.getParameterCount() == 0 && method.getReturnType() == Playlist.class)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no current playlist accessor in " + manager);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loadsExpandsSavesAndCancels() throws Exception {
        Class<? extends Service> manager = (Class<? extends Service>) Class.forName(P + screen + "_PlaylistManager");
        String prefix = P + screen + ".PlaylistManager.";
        String fileName = screen + "_playlist.json";
        Broadcasts broadcasts = new Broadcasts(context, prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        Intent load = new Intent(prefix + "action.LOAD", null, context, manager).putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        // Start ids run from 1 to 7 across the commands, each one new, as the system would hand
        // them out.
        ServiceController<? extends Service> service = Robolectric.buildService(manager, load).create().startCommand(0, 1);
        // No file exists yet, so the status is NOT_FOUND.
        assertEquals("NOT_FOUND", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // a file that holds no playlist is a read error, not a load that never ends
        Files.write(context.getFileStreamPath(fileName).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        service.withIntent(load).startCommand(0, 2);
        assertEquals("ERROR_LOADING", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED", 2).getStringExtra(EXTRA + "STATUS"));

        Playlist.Builder empty = new Playlist.Builder(context);
        empty.id = P + screen;
        // Sets an empty playlist carrying the screen's id as current, for EXPAND to fill from the
        // four resource arrays.
        currentPlaylistAccessor(manager, true).invoke(null, empty.build());
        Intent expand = new Intent(prefix + "action.EXPAND", null, context, manager)
                .putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        service.withIntent(expand).startCommand(0, 3);
        assertEquals(P + screen, broadcasts.await(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED");
        File saved = context.getFileStreamPath(fileName);
        assertTrue(saved.isFile());

        // Clearing the current playlist means the getter below can only return what the load read
        // from the file.
        currentPlaylistAccessor(manager, true).invoke(null, (Playlist) null);
        service.withIntent(load).startCommand(0, 4);
        broadcasts.await(prefix + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = (Playlist) currentPlaylistAccessor(manager, false).invoke(null);
        assertEquals(3, loaded.size());
        // Example: for Audio62947, substring(8) is "47" and 47 − 45 = 2, so the url is
        // Audio62947/playlist_2/chime.wav.
        assertEquals(screen + "/playlist_" + (Integer.parseInt(screen.substring(8)) - 45) + "/chime.wav", loaded.getItem(0).url);
        assertTrue(loaded.getItem(2).type.isLive());

        // Drops the earlier broadcasts, so the next await can only match this load's answer.
        broadcasts.received.clear();
        // Two days old is past the one-day limit, so the load reports STALE.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        service.withIntent(load).startCommand(0, 5);
        assertEquals("STALE", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        service.withIntent(new Intent(prefix + "action.CANCEL", null, context, manager)).startCommand(0, 6);
        // Max age 0 is sent after CANCEL; the manager answers with an ERROR broadcast, not a load.
        service.withIntent(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)).startCommand(0, 7);
        Intent error = broadcasts.await(prefix + "broadcast.ERROR");
        assertNotNull(error);
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
    }
}
