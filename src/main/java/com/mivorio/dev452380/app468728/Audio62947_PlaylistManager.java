/*
 * Runs playlist work one request at a time on a background worker: loading a playlist file,
 * expanding the loaded playlist with tracks from string-array resources, and saving it back to a
 * file. Each step records its progress as a PlaylistStatus, both in a field and in
 * SharedPreferences, so the static query methods can read it from other components without a
 * service instance. Results go out as local broadcasts that carry the filename, playlist id or
 * status. The static currentPlaylist passes the loaded playlist to later expand and save requests,
 * so a load must succeed first. A cancel request is handled at once on the main thread, where it
 * sets volatile flags that the worker checks between steps.
 */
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

public class Audio62947_PlaylistManager extends IntentService {
	/**
	 * Used as the SharedPreferences file name that holds the persisted status under the key
	 * "STATUS".
	 */
	private static final String APP_PREFIX = "com.mivorio.dev452380.app468728.Audio62947.PlaylistManager";

	private static final String ACTION_LOAD = "com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app468728.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev452380.app468728.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app468728.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app468728.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app468728.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app468728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app468728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app468728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static String getActionPrefix() { return "com.mivorio.dev452380.app468728.Audio62947.PlaylistManager."; }

	/**
	 * Static, so it is shared by every instance and by callers of getCurrentPlaylist. The worker
	 * thread sets it only after a load succeeds or an expand succeeds.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Set on the main thread by onStartCommand and read by the worker thread. It is never reset,
	 * so it stays true for the rest of this service instance.
	 */
	volatile private boolean cancelled;

	/**
	 * Mirrors the persisted value. broadcastError reads it, so it must be set before any error
	 * broadcast.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	volatile private Playlist.PlaylistFileTask playlistFile;
	volatile private Playlist.Builder playlistExpander;

	private LocalBroadcastManager broadcastManager;

	public Audio62947_PlaylistManager() {
		super("Audio62947_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age. The 24-hour default in
	 * onHandleIntent applies only when this extra is missing.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio62947_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** @return whether this class is currently loading or expanding a playlist */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }

	/** @return whether this class is currently expanding the currently loaded playlist */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING; }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(APP_PREFIX, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			String statusString = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so every broadcast below has a manager to
		// use.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save task is not marked cancelled, so a save that is under way is not interrupted. A
		// load task and the expander are cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long defaultMaxAgeMillisecs = 86400000L; // 24 hours
				// For example, a file written 25 hours ago counts as stale under the default, but
				// is accepted when the value is 0.
				final long maxAgeInMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
				// A null or empty filename never reaches loadPlaylist. It is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Any one of the three cancel signals discards the result. The
					// playlistExpander field can still hold the expander from an earlier expand in
					// this instance, so its cancelled state also blocks a load.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				// Expanding works only on a playlist that an earlier load left in currentPlaylist.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// Each id defaults to 0 when the extra is missing, and all four are passed to
					// getStringArray, so callers must supply valid array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test here. It then reaches
					// savePlaylist, which reports ERROR_SAVING for it.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;
					// A cancel that arrives before the build starts ends the request here, without
					// creating an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist == null){
						// leave expanded null
					} else {
						final Resources res = getResources();
						if (res == null){
							// leave expanded null
						} else {
							// The builder starts from the loaded playlist's id and title. The rest
							// of its metadata is copied below, and its tracks come from the four
							// resource arrays.
							playlistExpander = new Playlist.Builder(playlist.id, playlist.title);
							if (playlistExpander == null) {
								// leave expanded null
							} else {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(typesResId);
								playlistExpander.rootUrl = playlist.rootUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.version = playlist.version;
								expanded =
										playlistExpander.addTracks(files, titles, descriptions, types)
												.build();
							}
						}
					}

					// Cancellation is checked before the result, so a build cancelled part-way is
					// reported as cancelled even if it returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before currentPlaylist is replaced by the
						// expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded, this is null, and savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing here, onStartCommand() handles ACTION_CANCEL
			}
		}
	}

	/** Handles ACTION_CANCEL immediately instead of queueing it for onHandleIntent. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while onHandleIntent is busy, which lets the worker's
		// checks see the cancel. stopSelf leads to onDestroy. The cancel intent is still passed to
		// super, so it is queued and then ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		// Each load replaces the field, so a cancel or onDestroy acts on the current task.
		playlistFile = new Playlist.PlaylistFileTask();
		if (playlistFile != null) {
			try {
				// Taken before the load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load leaves status at LOADING.
				boolean stopped = playlistFile.isCancelled() || playlistFile.isFailed();
				if (!stopped) {
					long age = now - playlistFile.timestamp;
					// A max age of 0 or less accepts any file. Otherwise the age must be from 0 to
					// maxAgeInMillisecs inclusive. For example, a timestamp 2 hours old with a
					// 24-hour limit is FRESH. A timestamp in the future gives a negative age and
					// is STALE, which leaves the result null.
					if (maxAgeInMillisecs <= 0 || (age >= 0 && age <= maxAgeInMillisecs)) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Bad input skips the save and falls through to the shared error report at the end.
		if (playlist == null || filename == null || "".equals(filename)){
			// reported as an error below
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save task replaces any load task in the field. With the status at SAVING,
			// onDestroy leaves it alone.
			playlistFile = new Playlist.PlaylistFileTask(playlist);
			if (playlistFile == null) {
				return;
			} else {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the error report that follows.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on bad input or after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so getStatus on any thread sees the new value once this
		// returns.
		putStatusPref("STATUS", status);
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(APP_PREFIX, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the current field value, which is why every caller sets the status
	 * first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
