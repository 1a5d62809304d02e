package com.mivorio.dev452380.app468728;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one intent at a time on the IntentService worker thread.
 * Cancel is acted on in onStartCommand on the main thread, because a queued cancel would only run
 * after the current job. Every status change is also written to shared preferences so other
 * components can poll it.
 */
public class Audio62950_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev452380.app468728.PlaylistManager.";

    /**
     * The action <code>ACTION_LOAD</code> loads a playlist. The given filename will be used to
     * fetch the data. An optional maximum age time, in milliseconds, may also be included; if so,
     * the playlist is not loaded when the time elapsed since its data was stored exceeds the
     * maximum age time. The status is set to stale in this case.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * The action <code>ACTION_EXPAND</code> expands the previously loaded playlist. The expanded
     * playlist may then be saved to the file given via extra (this is controlled by an intent extra).
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * The action <code>ACTION_SAVE</code> saves the current playlist into the file given by the
     * intent's extra.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * The action <code>ACTION_CANCEL</code> cancels any running action and stops the service.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The extra <code>EXTRA_FILENAME</code>, a string, is required for the load and save actions.
     * When loading, it indicates the name of the file to load. When expanding, it indicates the
     * name of the file to save the playlist to after expanding.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * The Extra <code>EXTRA_MAX_AGE_MILLISECS</code>, a long integer value, if given measures the
     * maximum age, in milliseconds, that the playlist cannot exceed. If not given, the default
     * value will be of 1 day (24 hrs).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * The extra <code>EXTRA_FILES_RES_ID</code>, an integer value, given when expanding a playlist,
     * indicates the resource ID (resource ID of a string array) containing the actual file names
     * to be included in the playlist.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * The extra <code>EXTRA_TITLES_RES_ID</code>, an integer value, given when expanding a playlist,
     * indicates the resource ID (resource ID of a string array) containing the titles corresponding
     * to files to be included in the playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * The extra <code>EXTRA_DESCRIPTIONS_RES_ID</code>, an integer value, given when expanding a
     * playlist, indicates the resource ID (resource ID of a string array) containing the descriptions
     * corresponding to files to be included in the playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * The extra <code>EXTRA_TRACK_TYPES_RES_ID</code>, an integer value, given when expanding a
     * playlist, indicates the resource ID (resource ID of a string array) containing the type names
     * corresponding to files to be included in the playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * The extra <code>EXTRA_SAVE_AFTER_EXPANDING</code>, a boolean value indicating whether to save
     * the playlist after it has been expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The extra <code>EXTRA_STATUS</code> indicates the status of the requested action. This extra
     * is added to the intents that broadcast an error or a playlist that was not loaded. The status
     * is one of the values in the <code>PlaylistStatus</code> enum.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Carries the playlist id in loaded and expanded broadcasts, and in error broadcasts when an
     * id is known.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Carries EXTRA_STATUS and EXTRA_FILENAME but no playlist id.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String PLAYLIST_STATUS_PREFS = "com.mivorio.dev452380.app468728.Audio62950.PlaylistManager";

    private static final String PLAYLIST_STATUS_STATUS = "STATUS";

    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistFileTask playlistLoader;

    private volatile Playlist.Builder playlistExpander;

    /**
     * Static, so the playlist outlives this service instance and is shared with setCurrentPlaylist
     * and getCurrentPlaylist. Only a successful load or expand replaces it here.
     */
    private static Playlist loadedPlaylist;

    public Audio62950_PlaylistManager() {
        super("Audio62950_PlaylistManager");
    }

    /**
     * A max age of 0 switches the staleness check off, so the file loads however old it is.
     * Omitting the extra would apply the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio62950_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader reports
     * cancellation or an error. Status records all but a cancellation, where it is left as it
     * was.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFileTask();
        if (playlistLoader != null) {
            try {
                // Taken before load() so the time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, fileName);
                if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
                    long age = now - playlistLoader.timestamp;

                    // A negative age, meaning a stored timestamp in the future, is treated as
                    // stale too. Example: with maxAgeMillis 86,400,000, a timestamp 90,000,000 ms
                    // old gives STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the save wrapper, so it is not marked cancelled. An
        // expander in progress is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000*60*60*24 = 86,400,000 ms (one day). The int product fits
                // without overflow.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null or empty name fails at once, without touching playlistLoader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation is checked after loading and wins over a successfully loaded
                    // playlist.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is published only on success, so a failed or stale load
                        // keeps the previous one.
                        loadedPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, fileName);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                        // the loader reported an error without throwing.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the last loaded or expanded playlist. With none, it fails
                // with ERROR_EXPANDING and no id.
                Playlist sourcePlaylist = loadedPlaylist;
                Playlist playlist = null;

                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // All four IDs are required: the 0 default names no resource, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty name turns saving off here. A null name still reaches savePlaylist,
                    // which reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(fileName) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        playlist = null;
                        return;
                    } else {
                        Resources res = getResources();

                        if (res != null && sourcePlaylist != null) {
                            playlistExpander = new Playlist.Builder(sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String files[] = res.getStringArray(filesResId),
                                        titles[] = res.getStringArray(titlesResId),
                                        descriptions[] = res.getStringArray(descriptionsResId),
                                        trackTypes[] = res.getStringArray(trackTypesResId);

                                // Source metadata is set on the expander before build() is called.
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.category = sourcePlaylist.category;

                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the source playlist, not the expanded one.
                        // loadedPlaylist is then replaced by the expanded playlist.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(resultIntent);

                        // The EXPANDED broadcast goes out first, so a failed save is reported as a
                        // separate, later error. Status then ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds. If it holds none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /* Saves a playlist. This playlist is NOT required to be loaded via the ACTION_LOAD method.
     * It may be generated otherwise.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null name or an empty name all end in ERROR_SAVING plus an error
        // broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // playlistLoader is reused for saving. onDestroy checks for SAVING status so that it
            // does not mark this save cancelled.
            playlistLoader = new Playlist.PlaylistFileTask(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Status is always included; the file name and playlist id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent may still be busy. The flag
                // and the loader or expander states are therefore set here for the worker to see.
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and later reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit() writes synchronously, so getStatus sees the new value as soon as setStatus
        // returns. The stored value outlives the service.
        saveStatus(PLAYLIST_STATUS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_STATUS_PREFS,
                Context.MODE_PRIVATE);

        // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
        // constant. Renaming a constant therefore breaks reading previously stored values.
        if (sharedPreferences != null && sharedPreferences.contains(PLAYLIST_STATUS_STATUS))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_STATUS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }
}
