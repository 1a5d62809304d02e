/*
 * Checks that a manifest launcher entry names this screen with its title string. Starting the
 * screen then shows the first three titles from resources and writes the playlist file. Destroying
 * the screen saves the list again and clears the list's adapter. After the file is edited by hand,
 * a restart shows the edited title, so the list came from the file.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 1: the launcher entry opens the screen with its playlist, built through its manager, then loaded. */
public class OpenScreenTest extends ScreenJobTest {

    public OpenScreenTest(String name) {
        super(name);
    }

    @Test
    public void theLauncherEntryOpensTheExpandedThenTheSavedPlaylist() throws Exception {
        Context context = screen.host.context;
        // The title's resource is found by name: the screen name plus _activity_title.
        int titleId = context.getResources().getIdentifier(screen.name + "_activity_title", "string", context.getPackageName());
        String[] titles = screen.array("titles");
        boolean listed = false;
        for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()), 0)) {
            // The OR means any single matching entry is enough.
            listed |= entry.activityInfo.name.equals(ScreenDriver.P + screen.name)
                    && entry.loadLabel(context.getPackageManager()).toString().equals(context.getString(titleId));
        }
        assertTrue(listed);

        screen.start();
        assertEquals(context.getString(titleId), screen.activity.getTitle().toString());
        for (int i = 0; i < 3; i++) assertTrue(screen.rowText(i).startsWith(titles[i] + " | "));
        File saved = context.getFileStreamPath(screen.name + "_playlist.json");
        // The first start saves its playlist later, so the test waits for the file.
        screen.host.until(saved::isFile);

        // leaving the screen saves its list again; a later start loads what the file holds
        Broadcasts saves = screen.host.listen(ScreenDriver.P + screen.name + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        DetachingRecyclerView list = (DetachingRecyclerView) screen.list();
        screen.controller.pause().stop().destroy();
        assertNull(list.getAdapter());
        saves.await(ScreenDriver.P + screen.name + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Changes one title in the saved JSON; seeing it after restart shows the list was loaded,
        // not built again from resources.
        Files.write(saved.toPath(), json.replace(titles[0], "Kept title").getBytes(StandardCharsets.UTF_8));
        screen.start();
        assertTrue(screen.rowText(0).startsWith("Kept title | "));
    }
}
