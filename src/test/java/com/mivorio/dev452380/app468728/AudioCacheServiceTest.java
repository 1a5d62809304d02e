/*
 * Runs AudioCacheService through a Host against a local MediaServer that serves stubs/media, and
 * watches its local broadcasts. The tests cover downloading into the cache, deleting and refusing
 * to download while offline, saving the map to a named file and loading it into a new service,
 * recording a download against the cache file that was current when it was requested, and folding
 * an old cache file into the current one. Each wait goes through Broadcasts.await or host.until,
 * so the service's background work is done before anything is asserted.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev452380.app468728.";
    private Host host;
    private MediaServer server;
    private AudioCacheService cache;
    private Broadcasts broadcasts;
    private String url;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new MediaServer(new File("stubs/media"), 0);
        // The URL is built from getPort, so the port number does not have to be known in advance.
        url = "http://localhost:" + server.getPort() + "/files/rain.wav";
        cache = host.get(AudioCacheService.class);
        broadcasts = host.listen(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.DELETED",
                P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED");
    }

    @After
    public void tearDown() {
        host.settle();
        server.stop();
    }

    /**
     * Requests the download with an intent, as a client would, with AUTOPLAY false, and blocks
     * until the DOWNLOADED broadcast arrives.
     */
    private void download() {
        host.context.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.context, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUTOPLAY", false));
        broadcasts.await(P + "AudioCache.broadcast.DOWNLOADED");
    }

    @Test
    public void aDownloadIntentFetchesTheFileIntoTheCache() throws Exception {
        download();
        CacheItem item = cache.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // A download requested through the DOWNLOAD action is marked keep.
        assertTrue(item.keep && cache.isCached(url));
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/rain.wav").toPath()),
                Files.readAllBytes(new File(cache.getCachedPath(url)).toPath()));
        // getCachedPath gives the same path whether it is passed the URL key or the cached file
        // name.
        assertEquals(cache.getCachedPath(url), cache.getCachedPath(item.fileName));
        // the first cache file made current keeps what was downloaded before it
        cache.setCurrentFile("audio_cache.dat");
        assertTrue(cache.isCached(url));
    }

    @Test
    public void deleteRemovesTheFileAndNoDownloadStartsOffline() {
        download();
        String path = cache.getCachedPath(url);
        // Deleting returns true, broadcasts DELETED with the removed path, removes the file and
        // leaves the entry in the READY state instead of dropping it.
        assertTrue(cache.deleteCached(url));
        assertEquals(path, broadcasts.await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);

        ConnectivityManager network = (ConnectivityManager) host.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for being offline; startDownload then refuses, nothing is
        // cached and the service is out of the foreground.
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(cache.startDownload(url, false, false, null));
        assertFalse(cache.isCached(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aSavedCacheFileLoadsBackIntoAFreshMap() {
        cache.setCurrentFile("audio_cache.dat");
        download();
        host.context.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.context, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        broadcasts.await(P + "AudioCache.broadcast.SAVED");
        assertTrue(host.context.getFileStreamPath("audio_cache.dat").isFile());

        // Clears the static entry for this file name, so the fresh service has no map for it in
        // memory and has to load one, as the LOADED wait below confirms.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("audio_cache.dat");
        broadcasts.await(P + "AudioCache.broadcast.LOADED");
        assertTrue(fresh.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getCacheItem(url).state);
    }

    @Test
    public void aDownloadFinishedAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        cache.setCurrentFile("audio_cache.dat");
        // The updater's SAVED broadcast carries in KEY the URL whose record it wrote.
        Broadcasts updates = host.listen(P + "AudioCacheUpdater.broadcast.SAVED");
        // FileDownloader's reply to a download asked for while old.dat was the cache file
        LocalBroadcastManager.getInstance(host.context).sendBroadcast(new Intent(FileDownloader.BROADCAST_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "old.dat")
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TO_PATH", "/tmp/rain.wav"));
        assertEquals(url, updates.await(P + "AudioCacheUpdater.broadcast.SAVED").getStringExtra(P + "extra.KEY"));
        assertEquals(url, broadcasts.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // old.dat is read straight from disk to show that the record went to the file named in the
        // reply, not to audio_cache.dat.
        AudioCacheMap old = AudioCacheLoader.load(host.context, "old.dat");
        assertTrue(old.isCached(url));
        // The map's directory is replaced with /tmp, so only the file name rain.wav from TO_PATH
        // has to survive the round trip.
        assertEquals("/tmp/rain.wav", old.getLocalPath(url).replace(old.getDirectory(), "/tmp"));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldCacheFileIn() throws Exception {
        // Builds a one-entry map marked as downloaded and saves it under its own file name for the
        // merge to read.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getMaxItems(), null);
        old.setFileName(url, "old.wav");
        old.setDownloaded(url, true);
        old.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.save(host.context, "Audio62950_cache.dat", old);

        cache.setCurrentFile("audio_cache.dat");
        cache.mergeAndDelete("Audio62950_cache.dat");
        // LOADED names the file that was merged in, not the current one.
        assertEquals("Audio62950_cache.dat", broadcasts.await(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.isCached(url));
        // Deleting the old file is not finished when mergeAndDelete returns, so the test polls
        // until the file is gone.
        host.until(() -> !host.context.getFileStreamPath("Audio62950_cache.dat").exists());
    }
}
