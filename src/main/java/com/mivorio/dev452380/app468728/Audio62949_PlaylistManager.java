/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. Each request first records a status
 * both in a field and in private SharedPreferences, so the static isExpanding-style checks can
 * read it from any component without a service instance. A loaded or expanded playlist is stored
 * in a static field before its broadcast is sent, so receivers can fetch it with
 * getSharedPlaylist. Cancellation arrives through onStartCommand on the main thread and is seen by
 * the worker through volatile fields.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio62949_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix, and the preferences file name is
	 * the same string without its trailing dot.
	 */
	private static String actionPrefix = "com.mivorio.dev452380.app468728.Audio62949.PlaylistManager.";
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";

	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";

	public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	public static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
	// Extras use a prefix without the "Audio62949." part
	public static final String EXTRA_FILENAME = "com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app468728.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev452380.app468728.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app468728.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app468728.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app468728.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app468728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app468728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app468728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_KEY = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance and is shared by every LOAD,
	 * EXPAND and SAVE request and by callers of the static accessors.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFileTask fileTask;
	private volatile Playlist.Builder expandTask;
	
	/**
	 * Sends a max age of zero, which loadPlaylist treats as never stale, so the saved file is
	 * accepted whatever its timestamp.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio62949_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio62949_PlaylistManager() {
		super("Audio62949_PlaylistManager");
	}

	/**
	 * Returns null when the file task is cancelled or failed, when the file is stale, not found or
	 * unreadable. Status is set on every null path except cancelled, where it stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs) {
		Playlist newPlaylist = null;
		fileTask = new Playlist.PlaylistFileTask();
		PlaylistStatus loadStatus;
		if (fileTask != null) {
			try {
				// The time is taken before the load, so the time spent reading does not count
				// toward the file's age.
				long timeNow = System.currentTimeMillis();
				fileTask.load(this, fileName);
				if (fileTask.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (fileTask.isCancelled() || fileTask.isFailed())
					return newPlaylist;

					// A max age of zero or less means the saved file never goes stale
					long ageInMillis = timeNow - fileTask.timestamp;
					// Example: with the one-day default of 86400000 ms, a file stamped 90000000 ms
					// ago gives an age above the limit and is STALE; a timestamp in the future
					// gives a negative age and is also STALE.
					if ((maxAgeInMilliSecs > 0) &&
						( ((ageInMillis < 0) || (ageInMillis > maxAgeInMilliSecs)) ) ) {
						loadStatus = PlaylistStatus.STALE;
						setStatus(loadStatus);
						return newPlaylist;
					}
				// Build the playlist from the file and hand it to the audio service
				newPlaylist = fileTask.getPlaylist(this);
				loadStatus = PlaylistStatus.FRESH;
				setStatus(loadStatus);
				// Reached only after the status is FRESH, so the audio service is told only about
				// playlists that passed the age check.
				AudioService.onPlaylistLoaded(newPlaylist);


			} catch (FileNotFoundException e) {
				loadStatus = PlaylistStatus.NOT_FOUND;
				setStatus(loadStatus);
			} catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(loadStatus);
			}
		}
		return newPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			actionPrefix.substring(0, actionPrefix.length() -1), Context.MODE_PRIVATE);
		// With no stored key, the result stays UNKNOWN; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw.
		if ((prefs != null) && (prefs.contains(STATUS_KEY)))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
				PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}

	static void setSharedPlaylist(Playlist playlist) {
		Audio62949_PlaylistManager.sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist expandedPlaylist, String saveAsFileName) {
		if ( (expandedPlaylist == null) || (saveAsFileName == null) ||
			 ("".equals(saveAsFileName)) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(saveAsFileName, null);
			return;
		}

		// SAVING is stored before the write starts so that onDestroy, which skips cancelling the
		// file task while the status is SAVING, lets the save finish.
		setStatus(PlaylistStatus.SAVING);
		Playlist playlist = expandedPlaylist;
		fileTask = new Playlist.PlaylistFileTask(playlist);
		try {
	        if (fileTask != null) {
				fileTask.save(this, saveAsFileName);
				setStatus(PlaylistStatus.SAVED);
		        sendSavedBroadcast(saveAsFileName);
	        }

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(saveAsFileName, null);
		}
	}

	/**
	 * Updates the field and the stored value together; sendErrorBroadcast reads the field, so
	 * setStatus must come before any error broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
			actionPrefix.substring(0, actionPrefix.length() -1),
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a status check made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn why the request failed from this extra, which is whatever status was set
		// last.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load in progress is cancelled by setting its state directly; a save is left to run.
		if (this.status != PlaylistStatus.SAVING) {
			if ((fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
				this.fileTask.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
			}
		}
		if ( (expandTask != null) && (expandTask.isPending() || expandTask.isRunning()) )
			expandTask.cancel();
		super.onDestroy();
	}

	/**
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first so isLoadingOrExpanding reports true for the whole request,
				// including the file read.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				Playlist playlist = null;
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				}
				else {
					playlist = loadPlaylist(fileName, maxAgeInMilliSecs);

					// A cancel is checked after the load returns, whether it came through the flag
					// set in onStartCommand or through the task's own state, and it takes priority
					// over any playlist that was loaded.
					if ( (cancelled) ||
					     ((fileTask != null) && (fileTask.isCancelled()) ) ||
						 ((expandTask != null) && (expandTask.isCancelled()) ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
					}
					else {
						if (playlist != null) {
					        if (playlist != null) {
					        	Intent loadedIntent = new Intent();
					        	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					        	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        	// The shared playlist is set before the broadcast goes out, so a
					        	// receiver that calls getSharedPlaylist sees the new one.
					        	setSharedPlaylist(playlist);
					        	loadedIntent.putExtra(EXTRA_FILENAME, fileName);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        	broadcastManager.sendBroadcast(loadedIntent);
				            }
						}

						else {

							Intent notLoadedIntent = new Intent();
				        	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Carries the reason loadPlaylist stored, such as STALE, NOT_FOUND or
				        	// ERROR_LOADING.
				        	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				        	notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
				        	broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion works on whatever playlist the last successful load or expand left in
				// the shared field.
				Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAsFileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off; otherwise the extra decides, and a true
					// flag with no file name reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = ((saveAsFileName != null) &&
							("".equals(saveAsFileName)) ) ?
						false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Here cancelled is checked before any resources are read; it stays true for
					// the rest of this instance's life, so later requests on the same instance
					// also see it.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast((String) null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the original id and title and copies the four
								// base values from the current playlist before the arrays named by
								// the intent's resource ids are added as tracks.
								expandTask = new Playlist.Builder(playlist.id, playlist.title);
								if (expandTask != null) {
									String[] filesSplit = resources.getStringArray(filesResId);
									String[] titlesSplit = resources.getStringArray(titlesResId);
									String[] descriptionsSplit = resources.getStringArray(descriptionsResId);
									String[] trackTypesSplit = resources.getStringArray(trackTypesResId);
									expandTask.filesBase = playlist.filesBase;
									expandTask.titlesBase = playlist.titlesBase;
									expandTask.descriptionsBase = playlist.descriptionsBase;
									expandTask.trackTypesBase = playlist.trackTypesBase;
									expandedPlaylist = expandTask.addTracks(filesSplit, titlesSplit, descriptionsSplit, trackTypesSplit).build();
								}
							}
						}
					}
					// onStartCommand can cancel the builder while it runs, so its state is checked
					// before the result is used.
					if ( (expandTask != null) && (expandTask.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast((String) null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
					        if (expandedPlaylist != null) {
					        	Intent expandedIntent = new Intent();
					        	expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        	// The expanded playlist replaces the shared one before the
					        	// broadcast, so a later SAVE request writes the expanded version.
					        	setSharedPlaylist(expandedPlaylist);
					        	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				        		broadcastManager.sendBroadcast(expandedIntent);
				            }
					        // Saving runs after the expanded broadcast, so receivers get
					        // BROADCAST_PLAYLIST_EXPANDED first and BROADCAST_PLAYLIST_SAVED or an
					        // error afterward.
					        if (saveAfterExpanding)
					        	savePlaylist(expandedPlaylist, saveAsFileName);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast((String) null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast((String) null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist; if none has been loaded, savePlaylist gets null and
				// reports ERROR_SAVING.
				Playlist playlist = getSharedPlaylist();
				String saveAsFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, saveAsFileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService queues intents and handles them one at a time, so a cancel is acted on
			// here on the main thread, where it can reach the request that is running now instead
			// of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					this.fileTask.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
