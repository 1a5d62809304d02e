/*
 * Each test starts the screen on served tracks and uses the cache service instance bound by the
 * host, which is the same one the screen talks to. Row 1 covers download, delete and
 * download-and-play, row 3 covers cancelling, row 0 covers the player entries, and a restart
 * covers the sync that finds a missing file.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextMenu;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

/**
 * Job 11: the row menu's offline-cache and player entries (groups 11-19) and the screen's
 * CacheSyncTask, against the media server stand-in. Row 3 is a file that downloads slowly.
 */
public class OfflineCacheTest extends ScreenJobTest {
    private AudioCacheService cache;
    private String url;

    public OfflineCacheTest(String name) {
        super(name);
    }

    @Before
    public void startOnServedTracks() throws Exception {
        serve("/stream");
        screen.start();
        cache = screen.host.get(AudioCacheService.class);
        // Row 1's url is the key for every cache query in these tests.
        url = ((AudioListAdapter) screen.list().getAdapter()).getItem(1).url;
    }

    private void download() {
        screen.chooseFromRowMenu(1, AudioListAdapter.DOWNLOAD);
        // Waits for the cache's own record, then checks that the reported path really is a file on
        // disk.
        screen.host.until(() -> cache.isCached(url));
        assertTrue(new File(cache.getCachedPath(url)).isFile());
    }

    @Test
    public void aFileDownloadsPlaysFromTheCacheAndIsDeleted() {
        ContextMenu menu = screen.rowMenu(1);
        assertNotNull(ScreenDriver.entry(menu, AudioListAdapter.DOWNLOAD_AND_PLAY));
        // Before any download, the row offers Download and play but not Delete.
        assertNull(ScreenDriver.entry(menu, AudioListAdapter.DELETE));
        download();
        assertNull(ScreenDriver.entry(screen.rowMenu(1), AudioListAdapter.DOWNLOAD));

        String path = cache.getCachedPath(url);
        screen.chooseFromRowMenu(1, AudioListAdapter.DELETE);
        // Deletion counts only when both the file and the cache's record of it are gone.
        screen.host.until(() -> !new File(path).exists() && !cache.isCached(url));

        screen.chooseFromRowMenu(1, AudioListAdapter.DOWNLOAD_AND_PLAY);
        screen.host.until(() -> screen.player().isPlaying());
        assertEquals(url, screen.player().getCurrentItem().url);
        assertTrue(cache.isCached(url));
        // Not streaming means playback came from the cached file.
        assertFalse(screen.player().isStreaming());
    }

    @Test
    public void aDownloadIsCancelledAndTheRowMenuDrivesThePlayer() {
        String slow = ((AudioListAdapter) screen.list().getAdapter()).getItem(3).url;
        screen.chooseFromRowMenu(3, AudioListAdapter.DOWNLOAD);
        // Waits for DOWNLOADING, so Cancel reaches a transfer that is actually running.
        screen.host.until(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        screen.chooseFromRowMenu(3, AudioListAdapter.CANCEL);
        screen.host.until(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(slow));
        // the cancelled download's thread ends when its server goes
        Broadcasts ended = screen.host.listen(FileDownloader.BROADCAST_ERROR);
        server.stop();
        server = null;
        ended.await(FileDownloader.BROADCAST_ERROR);

        screen.chooseFromRowMenu(0, AudioListAdapter.PLAY);
        screen.host.until(() -> screen.player().isPlaying());
        screen.chooseFromRowMenu(0, AudioListAdapter.PAUSE);
        assertTrue(screen.player().isPaused());
        screen.chooseFromRowMenu(0, AudioListAdapter.RESUME);
        assertTrue(screen.player().isPlaying());
        // Moves to 65000 ms, so Play from beginning has a nonzero position to bring back to 0.
        screen.player().seekTo(65000);
        screen.chooseFromRowMenu(0, AudioListAdapter.PLAY_FROM_BEGINNING);
        assertEquals(0, screen.player().getPosition());
        screen.chooseFromRowMenu(0, AudioListAdapter.STOP);
        assertTrue(screen.player().isStopped());
    }

    @Test
    public void theCacheSyncFindsAFileGoneOnReturn() {
        download();
        // Removes the file without telling the cache; only the sync after restart can notice.
        assertTrue(new File(cache.getCachedPath(url)).delete());
        screen.stopAndRestart();
        // The sync drops keep from the item, after which the row offers Download again.
        screen.host.until(() -> !cache.getCacheItem(url).keep);
        assertFalse(cache.isCached(url));
        assertNotNull(ScreenDriver.entry(screen.rowMenu(1), AudioListAdapter.DOWNLOAD));
    }
}
