/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported through local broadcasts. The status is kept in a field and also
 * persisted in shared preferences, so other components can query it through the static helpers.
 * The playlist being worked on lives in a static field that loads and expansions replace. A cancel
 * request is seen in onStartCommand on the main thread while a worker request may still be
 * running. It reaches that request through the volatile cancelled flag and the loader and expander
 * tasks.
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

public class Audio62945_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.mivorio.dev452380.app468728.";
	/**
	 * The preference file name also serves as the prefix of every action and broadcast string;
	 * getPrefix exposes it with a trailing dot.
	 */
	private static final String SHARED_PREF_KEY = PACKAGE_NAME + "Audio62945.PlaylistManager";
	private static final String ACTION_LOAD_PLAYLIST = SHARED_PREF_KEY + ".action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = SHARED_PREF_KEY + ".action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = SHARED_PREF_KEY + ".action.SAVE";
	private static final String ACTION_CANCEL = SHARED_PREF_KEY + ".action.CANCEL";
	private static final String PLAYLIST_LOADED = SHARED_PREF_KEY + ".broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = SHARED_PREF_KEY + ".broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = SHARED_PREF_KEY + ".broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED = SHARED_PREF_KEY + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_ERROR = SHARED_PREF_KEY + ".broadcast.ERROR";
	static final String EXTRA_STATUS = PACKAGE_NAME + "PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = PACKAGE_NAME + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Single preference key; the value stored under it is the status enum's name.
	 */
	private static final String STATE_KEY = "STATUS";

	/**
	 * These fields are volatile because the worker thread writes them and the main thread reads
	 * them in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFileTask loader;
	private volatile Playlist.Builder expander;
	private LocalBroadcastManager broadcastManager;

	// holds the current playlist while it is being loaded or expanded
	private static Playlist currentPlaylist;

	public Audio62945_PlaylistManager() {
		super("Audio62945_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
	 * stored string is not a status name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(STATE_KEY)) {
				String s = pref.getString(STATE_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPrefix() {
		return SHARED_PREF_KEY + ".";
	}

	/**
	 * A max age of 0 accepts a file of any age (see loadPlaylist), overriding the one-day default
	 * read in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio62945_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is acted on here, on the main thread before queuing, so it can interrupt a
		// request that is already running. The cancel intent still gets queued and does nothing in
		// onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Once set, this flag stays true for the rest of this service instance.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// tell any background tasks that are still pending or running to stop
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms (one day) applies only when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
					return;
				}

				final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

				// Cancellation is checked after the load returns, so a playlist read just before a
				// cancel is discarded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// loading was cancelled; let the UI know
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(fileName, null);
					return;
				}
				
				// A null result covers stale, not-found, failed and I/O error loads; the status
				// extra lets receivers tell them apart.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					sendLoadedBroadcast(fileName, playlist);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding;
				String newFileName;
				// Expansion starts from the static current playlist, so a playlist must already be
				// loaded or set.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String oldPlaylistId = oldPlaylist.id;

				// All four array ids must name string arrays in the resources, since each one is
				// passed to getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				newFileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off. A null name keeps the requested flag, and
				// savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = "".equals(newFileName) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, oldPlaylist.id);
					expandedPlaylist = null;
					return;
				} else {
					Playlist playlist = oldPlaylist;
					if (playlist != null) {
						Resources rsrc = getResources();
						if (rsrc != null) {
							expander = new Playlist.Builder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = rsrc.getStringArray(filesResId);
								String[] titles = rsrc.getStringArray(titlesResId);
								String[] descs = rsrc.getStringArray(descsResId);
								String[] types = rsrc.getStringArray(typesResId);
								// Shuffle, repeat, current index and position carry over to the
								// expanded playlist.
								expander.shuffleMode = playlist.shuffleMode;
								expander.currentIndex = playlist.getCurrentIndex();
								expander.repeatMode = playlist.repeatMode;
								expander.position = playlist.position;
								expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
							}
						}
					}
				}

				// A null expander counts as not cancelled, so the result alone decides between
				// success and error.
				if (expander == null || !expander.isCancelled()) {
					if (expandedPlaylist != null) {
						// we finished expanding the playlist and didn't cancel out of it!
						setStatus(PlaylistStatus.EXPANDED);
						// The service is told about the old playlist; sendExpandedBroadcast then
						// makes the expanded one current.
						AudioService.onPlaylistExpanded(oldPlaylist);
						sendExpandedBroadcast(expandedPlaylist);
						if (saveAfterExpanding) {
							// Saving runs on the same worker thread, so the final status becomes
							// SAVED or ERROR_SAVING rather than EXPANDED.
							savePlaylist(expandedPlaylist, newFileName);
						}
					} else {
						// the expansion failed or was cancelled
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistId);
					}
				} else {
					// notify the UI that expansion was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static current playlist holds; if it is null, an error is
				// reported.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Reached both from a direct save request and after an expansion. It rejects a null playlist
	 * or a missing or empty name by reporting ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// loader is reused for the save task, which is why onDestroy skips it while the status
			// is SAVING.
			loader = new Playlist.PlaylistFileTask(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(fileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		}
	}
	
	private void sendExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
			// the new playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void sendLoadedBroadcast(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, fileName);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void sendSavedBroadcast(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void sendErrorBroadcast(String fileName, String oldPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers call setStatus before sending an error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (oldPlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field serves this instance, and the persisted copy serves getStatus callers in other
		// components.
		saveStatus(STATE_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current when the next
				// broadcast goes out.
				editor.commit();
			}
		}
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		long lastModified;
		loader = new Playlist.PlaylistFileTask();
		if (loader != null) {
			try {
				// now is taken before loading, and the file's age is now minus the loader's
				// timestamp.
				long now = System.currentTimeMillis();
				loader.load(Audio62945_PlaylistManager.this, fileName);
				// A failure sets ERROR_LOADING here. A cancellation leaves LOADING, and
				// onHandleIntent then sets CANCELLED_LOADING.
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed()) {
					// we were interrupted, let's bail out here so the onHandleIntent can deal with it
					return playlist;
				}
				lastModified = now - loader.timestamp;
				// Example: a timestamp two hours old gives 7,200,000 ms, which is within the
				// one-day default, so the playlist is FRESH. A timestamp in the future gives a
				// negative age and is STALE unless the max age is 0 or less.
				if (maxAgeMillisecs <= 0L || (lastModified >= 0L && lastModified <= maxAgeMillisecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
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

}
