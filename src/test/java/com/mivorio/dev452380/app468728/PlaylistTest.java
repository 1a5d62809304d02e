/*
 * Unit-tests Playlist and AudioItem directly under Robolectric, with no screen involved. It covers
 * moving past either end of the list under each repeat mode, shuffling, lookup by URL, the kinds
 * of track, parceling, and saving to and loading from a JSON file in the app's private files.
 * Every test builds its own three-track playlist from threeTracks, so no playlist state is shared
 * between tests. The two save tests do share the file name test_playlist.json, and each writes it
 * before reading it.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The application context from Robolectric. It supplies the resource arrays and the private
     * file directory that the save and load tests write into.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh playlist whose tracks cover three kinds: index 0 is an asset, index 1 a file
     * at a URL, and index 2 a stream. The four arrays are parallel, so element i of url, title,
     * description and type describes track i, and all four must have the same length. The path set
     * before build is what the load test later reads back as folder.
     */
    static Playlist threeTracks() {
        Playlist.Builder builder = new Playlist.Builder("Owner", "Three");
        builder.path = "Owner/playlist_0";
        return builder.addTracks(new String[] {"a.wav", "http://host/b.wav", "http://host/stream"},
                new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"}, new String[] {"asset", "file", "stream"}).build();
    }

    /**
     * Walks both ends of the list under each mode. With OFF, advancing from index 2 and stepping
     * back from index 0 both return false and leave the index unchanged. With ALL_TRACKS the index
     * wraps: from 0 back to 2, then from 2 forward to 0. ONE_TRACK keeps a COMPLETED advance on
     * the same track but lets a MANUAL advance move on, wrapping from 2 to 0.
     */
    @Test
    public void advanceAndPreviousAtBothEndsFollowTheRepeatMode() {
        Playlist playlist = threeTracks();
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    /**
     * Ten shuffles in a row must each leave the track at the current index unchanged, checked by
     * URL, and must never change the count of 3.
     */
    @Test
    public void shuffleKeepsTheCurrentTrackCurrent() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(1);
        for (int i = 0; i < 10; i++) {
            playlist.shuffle();
            assertEquals("http://host/b.wav", playlist.getCurrentItem().url);
            assertEquals(3, playlist.size());
        }
    }

    @Test
    public void tracksAreFoundByUrlAndKnowTheirKind() {
        Playlist playlist = threeTracks();
        assertEquals(1, playlist.indexOf("http://host/b.wav"));
        // An unknown URL gives -1, and index 3, one past the end, gives null rather than throwing.
        assertEquals(-1, playlist.indexOf("http://host/none.wav"));
        assertNull(playlist.getItem(3));
        assertTrue(playlist.getItem(0).isAsset());
        // The URL file track is both cacheable and a URL, while the stream at index 2 reports a
        // live type and is not cacheable.
        assertTrue(playlist.getItem(1).isCacheable() && playlist.getItem(1).isUrl());
        assertTrue(playlist.getItem(2).type.isLive() && !playlist.getItem(2).isCacheable());
        // Checks against one screen's real resource arrays, not against the test playlist.
        assertTrue(Playlist.isExpandable(context, R.array.Audio62950_track_types, R.array.Audio62950_track_files));
    }

    /**
     * Writes the item with writeParcelable and rewinds to position 0 before reading, since reading
     * starts at the current data position. The copy must be the same track and must keep both the
     * title from the builder and the artist set afterwards.
     */
    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = threeTracks().getItem(1);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSame(item));
        assertEquals("B", copy.title);
        assertEquals("Artist", copy.artist);
    }

    /**
     * Saves a playlist with non-default modes and current index 2, then loads it with a fresh
     * task. The round trip must keep the tracks, the builder's path as folder, both modes, the
     * index and the descriptions. The loader's timestamp must equal the file's last-modified time.
     */
    @Test
    public void aSavedPlaylistLoadsBackWithItsTracksAndModes() throws IOException {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistFileTask(playlist).save(context, "test_playlist.json");

        Playlist.PlaylistFileTask loader = new Playlist.PlaylistFileTask();
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.matches(playlist));
        assertEquals("Owner/playlist_0", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("c", loaded.getItem(2).description);
        assertEquals(context.getFileStreamPath("test_playlist.json").lastModified(), loader.timestamp);
    }

    /**
     * Loading an absent file throws FileNotFoundException straight from load. A loader put in the
     * CANCELLED state beforehand still reports isCancelled after loading an existing file, and
     * getPlaylist then throws an IOException.
     */
    @Test
    public void aMissingFileThrowsAndACancelledLoadGivesNoPlaylist() throws IOException {
        try {
            new Playlist.PlaylistFileTask().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // The file is written first so that the failure below comes from the cancelled state and
        // not from a missing file.
        new Playlist.PlaylistFileTask(threeTracks()).save(context, "test_playlist.json");
        Playlist.PlaylistFileTask loader = new Playlist.PlaylistFileTask();
        loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
        loader.load(context, "test_playlist.json");
        assertTrue(loader.isCancelled());
        try {
            loader.getPlaylist(context);
            fail();
        } catch (IOException expected) {
        }
    }
}
