/*
 * Checks, on each screen, that the refresh option discards a saved playlist and rebuilds it from
 * the screen's resource arrays. A three-track JSON file titled Old 1 to Old 3 is written before
 * start, so the list first shows those titles. After refresh the menu item's action view must be
 * expanded with a progress bar shown, then collapse. The rows must then show the array titles, and
 * the saved file must no longer hold the old titles.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Job 9: Refresh rebuilds the playlist from the arrays, with progress on the menu item. */
public class RefreshTest extends ScreenJobTest {

    public RefreshTest(String name) {
        super(name);
    }

    @Test
    public void refreshRebuildsTheListFromTheArrays() throws Exception {
        String[] titles = screen.array("titles");
        File saved = screen.host.context.getFileStreamPath(name + "_playlist.json");
        // The file name and id follow the screen's name, the same pattern servePlaylist uses, so
        // the screen loads this file on start. Three tracks are needed because start waits for at
        // least three rows.
        Files.write(saved.toPath(), ("{\"id\":\"" + ScreenDriver.P + name + "\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"tracks\":["
                + "{\"url\":\"a\",\"type\":\"FILE\",\"title\":\"Old 1\"},{\"url\":\"b\",\"type\":\"FILE\",\"title\":\"Old 2\"},"
                + "{\"url\":\"c\",\"type\":\"FILE\",\"title\":\"Old 3\"}]}").getBytes(StandardCharsets.UTF_8));
        screen.start();
        assertTrue(screen.rowText(0).startsWith("Old 1"));

        screen.optionsMenu().performIdentifierAction(R.id.refresh, 0);
        // the action bar's menu as it is now: the screen may have rebuilt it meanwhile
        assertTrue(screen.find(Toolbar.class).getMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(screen.find(ProgressBar.class).isShown());
        // The collapse of the refresh action view is taken as the end of the refresh.
        screen.host.until(() -> !screen.find(Toolbar.class).getMenu().findItem(R.id.refresh).isActionViewExpanded());
        // rowText joins both text lines with " | ", so this requires the whole first line to be
        // the array title.
        assertTrue(screen.rowText(0).startsWith(titles[0] + " | "));
        assertTrue(screen.rowText(2).startsWith(titles[2] + " | "));
        assertFalse(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("Old 1"));
    }
}
