/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every step is recorded as a PlaylistStatus that is written to
 * private SharedPreferences, so the static helpers can read progress from any component. A loaded
 * or expanded playlist is stored in the static currentPlaylist, and later expand and save requests
 * take it as their input, so a load has to succeed before either can do anything useful. Cancel
 * intents are caught in onStartCommand on the main thread, which lets them interrupt the file task
 * or builder while the worker is still busy.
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

public class Audio62946_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by this instance; it is volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Builder for the running expand, kept in a field so onStartCommand and onDestroy can cancel
	 * it from the main thread.
	 */
	private volatile Playlist.Builder expander;
	
	/**
	 * File task for the current load or save, replaced on each call, so a cancel reaches whichever
	 * task is running.
	 */
	private volatile Playlist.PlaylistFileTask playlistFile;
	
	/**
	 * Set only by a cancel intent on the main thread and checked by the worker after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with the package-level
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;
	
	private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev452380.app468728.Audio62946" + ".PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev452380.app468728" + ".PlaylistManager";
	private static final String ACTION_BROADCAST_PREFIX = INTENT_ACTION_PREFIX + ".broadcast";
	private static final String ACTION_LOAD = "com.mivorio.dev452380.app468728.Audio62946" + ".PlaylistManager" + ".action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev452380.app468728.Audio62946" + ".PlaylistManager" + ".action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev452380.app468728.Audio62946" + ".PlaylistManager" + ".action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev452380.app468728.Audio62946" + ".PlaylistManager" + ".action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + ".ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	private static final String PREFS_NAME = "com.mivorio.dev452380.app468728.Audio62946.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Audio62946_PlaylistManager() {
		super("Audio62946_PlaylistManager");
	}

	/* package */ static Intent createLoadIntent(Context context, String filename) {
		// The action and explicit component send this intent to onHandleIntent's load branch.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio62946_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so intents built here
		// accept a saved file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/* Called in background thread only! */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Kept in the field rather than a local so a cancel from the main thread can flag this
		// task while load() runs.
		playlistFile = new Playlist.PlaylistFileTask();
		if (playlistFile != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A failed load is recorded as ERROR_LOADING and also skips the block below, so
				// the method returns null.
				if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// If the load is cancelled without throwing, the status stays LOADING and the
				// method returns null.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = currentTimeMillis - playlistFile.timestamp;
					// The file is used when the age check is off or when its timestamp lies
					// between now and maxAgeMillis earlier. For example, a file written 3,600,000
					// ms ago with the one-day limit of 86,400,000 is FRESH, while a timestamp in
					// the future gives a negative age and is STALE.
					if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		        		AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as an error, and the caller
				// sends it as a not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/*package*/ static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getKeyPrefix() {
		return PREFS_NAME + ".";
	}
	
	/*package*/ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename skips the write and is reported as
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFileTask(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// SAVED is set before the broadcast so listeners that read the status see the
					// result.
					sendPlaylistSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Each change is written synchronously through commit, so a component that calls
		// readStatus right after a broadcast reads the new value.
		writeStatusPref(PREF_STATUS, status);
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		// Send broadcast to listeners
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the file task is left alone, so the service can be destroyed
		// without interrupting the write.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					playlistFile.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename check, so even a rejected request briefly
				// shows as loading.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel can come from the flag, the file task or the builder, and it takes
				// priority over any playlist that was loaded.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;
						
						newIntent.putExtra(EXTRA_FILENAME, filename);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
					return;
				} else {
					Intent newIntent = new Intent();
					newIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells listeners why nothing loaded, for example NOT_FOUND, STALE
					// or ERROR_LOADING.
					newIntent.putExtra(EXTRA_STATUS, status.name());
					newIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(newIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistId = playlist.id;
				// A missing resource extra comes back as 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns the save off; a null filename still asks for a save, and
				// savePlaylist reports that as ERROR_SAVING.
				final boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist != null ? playlist.id : null);
					return;
				} else if (playlist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// The new playlist keeps the current one's id, title and metadata, and
						// takes its tracks from the four string-array resources.
						expander = new Playlist.Builder(playlist.id, playlist.title);
						if (expander != null) {
							String[] files  = resources.getStringArray(filesResId);;
							String[] titles  = resources.getStringArray(titlesResId);;
							String[] descriptions  = resources.getStringArray(descriptionsResId);;
							String[] trackTypes  = resources.getStringArray(trackTypesResId);;
							expander.description = playlist.description;
							expander.album = playlist.album;
							expander.artist = playlist.artist;
							expander.imageUrl = playlist.imageUrl;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The builder can be cancelled from onStartCommand while addTracks or build runs,
				// so this is checked after building.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
	        		AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the shared one before the broadcast, so a
						// receiver calling getCurrentPlaylist gets the new list.
						currentPlaylist = newPlaylist;
						
						newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
					if (save) {
						// The save runs after the expanded broadcast, so listeners receive
						// PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR.
						savePlaylist(newPlaylist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever the last load or expand stored; if nothing did, savePlaylist
				// gets null and reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				return;
			}
		}
		return;
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		// Send broadcast to listeners
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes with every error, so one error action covers load, expand, save
		// and cancel failures.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/*package*/ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*package*/ static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/*package*/ static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading, so callers waiting on either can share one check.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/*package*/ static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as saving too, because an expand request can end in savePlaylist.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, so it can flag tasks while onHandleIntent is still
				// running on the worker.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service once it has no more work, so onDestroy runs its own
				// cancellation pass.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent returns on it without
		// doing anything.
		return super.onStartCommand(intent, flags, startId);
	}

}
