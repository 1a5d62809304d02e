/*
 * Keeps an ordered list of AudioItems and a current index, and moves that index under the repeat
 * rules in previous and advance. Tracks enter only through the nested Builder, which turns
 * parallel string arrays into items, or through PlaylistFileTask, which reads a list back from
 * JSON. When PlaylistFileTask writes a list out, it keeps the id, title, folder, modes, index,
 * position and tracks; the other metadata fields are not stored. Both helpers report progress
 * through volatile state that another thread can read.
 */
package com.mivorio.dev452380.app468728;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current index and its shuffle and repeat modes. The same
 * instance may be shared by a screen, its PlaylistManager and AudioService.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL: the user asked for another track. COMPLETED: the current one ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owner's class name. */
    public String id;
    public String title;
    /** Asset folder of the tracks, "Audio629NN/playlist_N"; may be null or empty. */
    public String folder;
    /**
     * A record of the mode only; shuffle() neither reads nor changes it.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String description, author, category, imageUrl, album, artist, rootUrl, version,
            info, extras, details, settings;
    /**
     * Builder adds these arrays as the first tracks and also keeps them here.
     */
    public String[] filesBase, titlesBase, descriptionsBase, trackTypesBase;
    /** Playback position in ms. */
    public int position;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, and getCurrentItem
     * returns null for one out of range.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    /** The same list: same id and the same tracks in the same order. */
    public boolean matches(Object other) {
        // The identity check short-cuts the rest; otherwise both the id and every position must
        // agree.
        return other == this || (other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameOrder((Playlist) other));
    }

    /** The same owner's list, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // Two null ids count as the same owner.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    public boolean hasSameOrder(Playlist other) {
        // Comparing sizes first keeps the loop inside both lists; two empty lists match.
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) return false;
        }
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is current.
        return index >= 0 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so duplicates resolve to the lowest index.
            if (items.get(i).isSame(item)) return i;
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) return i;
        }
        return -1;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Moves to the previous track; before the first one only ONE_TRACK and ALL_TRACKS wrap. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        // Example with 3 tracks at index 0: ALL_TRACKS or ONE_TRACK moves to 2, while OFF returns
        // false and keeps 0. An index of -1 behaves the same as 0 here.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the next track. A completed track is played again under ONE_TRACK; after the last
     * track the list wraps under ALL_TRACKS (and, asked by the user, under ONE_TRACK), else it ends
     * and false is returned.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // The index stays put, and true tells the caller to play the same track again; with no
        // valid current track, the normal step follows.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example with 4 tracks: index 3 wraps to 0 unless repeat is OFF, which returns false and
        // keeps 3; index -1 moves to the first track.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // The Random is new and unseeded on each call, so each call draws a fresh order.
        Collections.shuffle(items, new Random());
        // The same object is found again through List.indexOf, which compares with equals; with no
        // current track, the index is left as it was.
        if (current != null) currentIndex = items.indexOf(current);
    }

    /**
     * Called before a screen compares its list with AudioService's. Playlists need no setting up,
     * so there is nothing to check.
     */
    public static void checkState() {
    }

    /**
     * A list that names tracks outside the app (files or streams on the network) is kept by the
     * screen's PlaylistManager: loaded from its saved copy, refreshed and saved. A list of bundled
     * assets only is built straight from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources res = context.getResources();
        // An empty file list is never expandable, whatever the types say.
        if (res.getStringArray(trackFilesArrayRes).length == 0) return false;
        for (String type : res.getStringArray(trackTypesArrayRes)) {
            // One type that parses to something other than ASSET is enough; only entries of the
            // types array are read.
            if (AudioItem.TrackType.parse(type) != AudioItem.TrackType.ASSET) return true;
        }
        return false;
    }

    /** Builds a Playlist from string arrays: element i of each array makes track i. */
    public static class Builder {
        public String id;
        public String title;
        /** Asset folder, becomes Playlist.folder. */
        public String path;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int position;
        public String description, author, category, imageUrl, album, artist, rootUrl, version,
                info, extras, details, settings;
        /** Tracks that come before the added ones. */
        public String[] filesBase, titlesBase, descriptionsBase, trackTypesBase;
        /**
         * Set by addTracks, which replaces them rather than appending; the arrays are kept by
         * reference, not copied.
         */
        private String[] files, titles, descriptions, trackTypes;
        /**
         * Volatile because cancel and the is* checks may run on a thread other than the one
         * running build.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;

        public Builder(Context context) {
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public Playlist build() {
            // From here until finished is set, isRunning reports true unless the build is
            // cancelled.
            started = true;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.position = position;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            playlist.artist = artist;
            playlist.rootUrl = rootUrl;
            playlist.version = version;
            playlist.info = info;
            playlist.extras = extras;
            playlist.details = details;
            playlist.settings = settings;
            playlist.filesBase = filesBase;
            playlist.titlesBase = titlesBase;
            playlist.descriptionsBase = descriptionsBase;
            playlist.trackTypesBase = trackTypesBase;
            // Base tracks come first: 2 base files and 3 added ones give 5 items, with the added
            // ones at 2 to 4.
            add(playlist, filesBase, titlesBase, descriptionsBase, trackTypesBase);
            add(playlist, files, titles, descriptions, trackTypes);
            // The builder's index survives only if it fits the final list: 7 with 5 tracks becomes
            // 0, and an empty list gets -1.
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : (playlist.size() > 0 ? 0 : -1);
            // Set after a cancel as well, so the returned list may hold only the tracks added
            // before the cancel.
            finished = true;
            return playlist;
        }

        private void add(Playlist playlist, String[] files, String[] titles, String[] descriptions, String[] types) {
            if (files == null) return;
            // The cancel flag is checked before each track, so a cancel stops the loop partway
            // without an error.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Only files sets the count; a missing or short titles, descriptions or types
                // array yields null for that field.
                playlist.items.add(new AudioItem(files[i], element(titles, i), element(descriptions, i),
                        AudioItem.TrackType.parse(element(types, i))));
            }
        }

        private static String element(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending means build has not begun and nothing has cancelled it.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }
    }

    /** Saves a Playlist as JSON to a file of the app's files directory, or loads it back. */
    public static class PlaylistFileTask {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so another thread sees each change; the class never sets CANCELLED itself, and
         * load only checks for it.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** The file's last-modified time, in ms. */
        public long timestamp;
        /**
         * Set by the constructor for save and replaced by a successful parse in load; save needs
         * it set.
         */
        private Playlist playlist;

        public PlaylistFileTask() {
        }

        public PlaylistFileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            File file = context.getFileStreamPath(fileName);
            // A missing file throws before state changes, so the task stays PENDING.
            if (!file.isFile()) throw new FileNotFoundException(file.getPath());
            if (isCancelled()) return;
            state = LoadState.RUNNING;
            // Taken before reading, so it dates the file as it was when load began.
            timestamp = file.lastModified();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A cancel between reads ends load with nothing parsed and the old playlist
                    // kept.
                    if (isCancelled()) return;
                    text.write(buffer, 0, n);
                }
            }
            try {
                // The whole file is gathered as bytes before decoding, so a UTF-8 character split
                // across two 4096-byte reads still decodes correctly.
                playlist = fromJson(new JSONObject(text.toString("UTF-8")));
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                // IllegalArgumentException comes from valueOf on an enum name this code does not
                // have, such as a renamed mode in an old file; the playlist field is not replaced.
                state = LoadState.FAILED;
                return;
            }
            // A cancel during parsing keeps CANCELLED, so getPlaylist refuses the list that was
            // already parsed.
            if (!isCancelled()) state = LoadState.FINISHED;
        }

        public void save(Context context, String fileName) throws IOException {
            // Runs even after a cancel; save never checks for one.
            state = LoadState.RUNNING;
            File file = context.getFileStreamPath(fileName);
            // The existing file is untouched until the complete new text is written to the .part
            // file and renamed over it.
            File partial = new File(file.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(partial)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            if (!partial.renameTo(file)) {
                state = LoadState.FAILED;
                throw new IOException("Unable to write " + file);
            }
            timestamp = file.lastModified();
            state = LoadState.FINISHED;
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) throws IOException {
            // A finished save also passes, and then the playlist that was saved is returned.
            if (state != LoadState.FINISHED || playlist == null) throw new IOException("No playlist loaded");
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // On Android, JSONObject.put with a null value removes the key, so null fields are
            // left out and optString(name, null) reads them back as null.
            json.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("position", playlist.position);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("url", item.url).put("type", item.type.name()).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year));
            }
            return json.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            // A missing mode throws JSONException, which load turns into FAILED.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.position = json.optInt("position");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // url and type are required for every track; title and description may be absent.
                AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            // Not checked against the track count: a saved 5 with 3 tracks is kept, and
            // getCurrentItem then returns null.
            playlist.currentIndex = json.optInt("currentIndex", -1);
            return playlist;
        }
    }
}
