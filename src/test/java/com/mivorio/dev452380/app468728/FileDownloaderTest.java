/*
 * Starts FileDownloader with the extras AudioCacheService sends and checks the local broadcasts it
 * produces. For a 3 MiB random file it expects DOWNLOADING, PROGRESS and DOWNLOADED with paths and
 * byte counts. It expects ERROR for missing extras and for a text/html response, and CANCELLED
 * only for a cancel that names the running download's URI. Files are served by a MediaServer from
 * a temporary folder, and each request goes through a Robolectric ServiceController with its own
 * start id.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.mivorio.dev452380.app468728.";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MediaServer server;
    private Context context;
    private Broadcasts broadcasts;
    private byte[] served;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // 3 MiB from a fixed seed, so the content is the same on every run and large enough for a
        // progress report past 2 MiB.
        served = new byte[3 * 1024 * 1024];
        new Random(7).nextBytes(served);
        Files.write(new File(folder.newFolder("served"), "big.wav").toPath(), served);
        server = new MediaServer(new File(folder.getRoot(), "served"), 0);
        broadcasts = new Broadcasts(context, FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The download request AudioCacheService sends. */
    private Intent request(String path, File to) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, "http://localhost:" + server.getPort() + path);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath());
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(P + "extra.AUTOPLAY", false);
        intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
        // The request carries timestamp 1000; the cancel that succeeds below sends 2000.
        intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L);
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        // text/html is refused, which the /7.html test relies on.
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // Creates the service with the intent and runs onStartCommand with start id 1.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsAFileWithProgress() throws Exception {
        File to = new File(folder.getRoot(), "big.wav");
        start(request("/files/big.wav", to));
        Intent downloading = broadcasts.await(FileDownloader.BROADCAST_DOWNLOADING);
        assertEquals(to.getAbsolutePath(), downloading.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        Intent progress = broadcasts.await(FileDownloader.BROADCAST_PROGRESS);
        assertEquals(served.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        // await returns the latest PROGRESS seen so far, which must already report at least 2 MiB
        // of the 3 MiB.
        assertTrue(progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0) >= 2048 * 1024);
        Intent done = broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(to.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // The cache file name is echoed back so that AudioCacheService can record the download
        // against the right file.
        assertEquals("audio_cache.dat", done.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        assertArrayEquals(served, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void missingExtrasGiveError() {
        Intent request = request("/files/big.wav", folder.getRoot());
        // Once TO_PATH is removed, the folder passed as the destination no longer matters.
        request.removeExtra(FileDownloader.EXTRA_TO_PATH);
        start(request);
        Intent error = broadcasts.await(FileDownloader.BROADCAST_ERROR);
        assertEquals(context.getString(R.string.error_invalid_parameters), error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void unacceptableMimeTypeGivesErrorAndNoFile() {
        File to = new File(folder.getRoot(), "status.html");
        // The error message names text/html, which is listed as unacceptable, so the download is
        // refused and no file is left behind.
        start(request("/7.html", to));
        Intent error = broadcasts.await(FileDownloader.BROADCAST_ERROR);
        assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(to.exists());
        assertEquals(null, broadcasts.find(FileDownloader.BROADCAST_DOWNLOADED));
    }

    @Test
    public void onlyAMatchingCancelStopsADownloadAndTheQueuedOnesStillRun() throws Exception {
        // /stream keeps this download running until its server stops.
        Intent request = request("/stream", new File(folder.getRoot(), "stream.wav"));
        ServiceController<FileDownloader> service = start(request);
        broadcasts.await(FileDownloader.BROADCAST_DOWNLOADING);
        // queued behind the stream, on a server that stays up
        MediaServer other = new MediaServer(new File(folder.getRoot(), "served"), 0);
        File big = new File(folder.getRoot(), "queued.wav");
        Intent queued = request("/files/big.wav", big);
        // Points at the second server, so that stopping the first one later does not fail this
        // download.
        queued.putExtra(FileDownloader.EXTRA_FROM_URI, "http://localhost:" + other.getPort() + "/files/big.wav");
        service.withIntent(queued).startCommand(0, 2);
        Intent cancel = new Intent("com.mivorio.dev452380.app468728.FileDownloader.action.CANCEL");
        // A cancel for a URI that is not being downloaded must not stop anything.
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, "http://localhost:" + server.getPort() + "/other");
        service.withIntent(cancel).startCommand(0, 3);
        // The same cancel intent now names the running stream's URI, with timestamp 2000, and is
        // delivered with start id 4.
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, request.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, 2000L);
        service.withIntent(cancel).startCommand(0, 4);
        assertNotNull(broadcasts.await(FileDownloader.BROADCAST_CANCELLED));
        // the stream's thread ends when its server goes; the queued download then runs
        server.stop();
        try {
            assertEquals(big.getAbsolutePath(), broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
            assertArrayEquals(served, Files.readAllBytes(big.toPath()));
            // and the two cancels leave no reply of their own once the queue is done
            for (long end = System.currentTimeMillis() + 15000; shadowOf(service.get()).getStopSelfId() != 4
                    && System.currentTimeMillis() < end; ) Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // No broadcast may carry the invalid-parameters message, so neither cancel was treated
            // as a malformed download request.
            for (Intent error : broadcasts.received) {
                assertFalse(context.getString(R.string.error_invalid_parameters).equals(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE)));
            }
        } finally {
            // The second server is stopped even when an assertion fails.
            other.stop();
        }
    }
}
