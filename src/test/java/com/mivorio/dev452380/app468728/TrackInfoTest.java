/*
 * Checks the track info dialog on each screen, against the media server that serve starts before
 * every test; group 6 of the row menu opens the dialog. For the stream at row 2, a reader stays
 * connected while the dialog opens. The status must start with the online text and show 1 for both
 * listener figures and the server's bitrate. Row 0 must show its title and description and no
 * status, and row 1 shows artist tags only on the screens in SHOW_TAGS. With the server stopped,
 * the FAILURE_TOAST screens report in a toast, while the others show the title and no status.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;

/** Job 6: track info shows a live stream's status from its status page, or a file track's details. */
public class TrackInfoTest extends ScreenJobTest {

    public TrackInfoTest(String name) {
        super(name);
    }

    @Before
    public void serveTracks() throws Exception {
        serve();
    }

    /** Waits for the info dialog and gives the text of one of its views, "" when hidden. */
    private String info(int id) {
        // The dialog counts as ready only once it is showing and its title view exists.
        screen.host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view reads as "", so a caller cannot tell a hidden view from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void aStreamShowsItsLiveFiguresAndAFileItsDetails() throws Exception {
        screen.start();
        // The stream is opened and read from before the menu choice, and the connection stays open
        // until the try block ends, so this listener is counted while the dialog loads.
        try (InputStream listener = new URL("http://localhost:" + server.getPort() + "/stream").openStream()) {
            listener.read(new byte[100]);
            screen.chooseFromRowMenu(2, 6);
            String status = info(R.id.shoutcast_text);
            assertTrue(status, status.startsWith(screen.activity.getString(R.string.metadata_status_online)));
            assertTrue(status, status.contains(screen.activity.getString(R.string.metadata_current_listeners, 1, 1)));
            assertTrue(status, status.contains(screen.activity.getString(R.string.metadata_bitrate, MediaServer.BITRATE)));
            assertTrue(info(R.id.title_text).startsWith(screen.array("titles")[2]));
            // The title view joins the playlist title with more text that ends in "city".
            assertTrue(info(R.id.title_text).endsWith("city"));
        }
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on
        // every showDialog. Dropping it makes Robolectric prepare it for the next track.
        screen.activity.removeDialog(2);
        // reset clears the latest dialog, so info waits for the new one rather than reading the
        // dismissed one.
        ShadowDialog.reset();

        screen.chooseFromRowMenu(0, 6);
        assertEquals(screen.array("titles")[0], info(R.id.title_text));
        assertEquals(screen.array("descriptions")[0], info(R.id.description_text));
        assertEquals("", info(R.id.shoutcast_text));
        screen.activity.removeDialog(2);
        ShadowDialog.reset();

        // a downloadable file's tags, which only some screens show
        String file = ((AudioListAdapter) screen.list().getAdapter()).getItem(1).url;
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        screen.chooseFromRowMenu(1, 6);
        assertEquals(SHOW_TAGS.contains(name) ? "Tagged artist" : "", info(R.id.artist_text));
        assertEquals(screen.array("descriptions")[1], info(R.id.description_text));
        screen.activity.removeDialog(2);
        ShadowDialog.reset();

        // a status page that cannot be had
        server.stop();
        screen.chooseFromRowMenu(2, 6);
        // Toast screens are checked only for the toast text. The other screens must still open the
        // dialog with the title and an empty status.
        if (FAILURE_TOAST.contains(name)) {
            screen.host.until(() -> screen.activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        } else {
            assertEquals(screen.array("titles")[2], info(R.id.title_text));
            assertEquals("", info(R.id.shoutcast_text));
        }
    }

    /** The screens that tell of a failed lookup in a toast rather than in the dialog. */
    private static final List<String> FAILURE_TOAST = Arrays.asList("Audio62948");

    /** The screens whose track info shows a file's tags. */
    private static final List<String> SHOW_TAGS = Arrays.asList("Audio62947", "Audio62949");
}
