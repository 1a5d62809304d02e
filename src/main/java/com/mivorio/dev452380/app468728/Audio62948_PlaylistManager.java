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

/** An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Clients interact with this service by calling startService with Intents
 * specifying the action to perform.
 */
public class Audio62948_PlaylistManager extends IntentService {
	
	/**
	 * CANCEL is acted on in onStartCommand on the main thread. It takes effect while another
	 * intent is still being handled, rather than waiting in the queue behind it.
	 */
	private static final String ACTION_LOAD_PLAYLIST = 
			"com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = 
			"com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE_PLAYLIST =
			"com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.action.SAVE";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST = 
			"com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = 
			"com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = 
			"com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = 
			"com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = 
			"com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The extra keys use a shorter prefix than getActionPrefix() returns, so they can't be built
	 * from it.
	 */
	private static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev452380.app468728.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev452380.app468728.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev452380.app468728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev452380.app468728.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev452380.app468728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = 
			"com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev452380.app468728.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE = 
			"com.mivorio.dev452380.app468728.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = 
			"com.mivorio.dev452380.app468728.PlaylistManager.extra.STATUS";
	
	private static final String PREFS_NAME =
			"com.mivorio.dev452380.app468728.Audio62948.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * This is static so it outlives each service instance. IntentService stops itself when the
	 * queue empties, and expand and save still read it afterwards.
	 */
	private static Playlist currentPlaylist = null;	
	
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFileTask playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	private volatile boolean cancelled;
	/**
	 * This starts as UNKNOWN for each new instance. The persisted copy read by readStatus may
	 * still hold an older value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio62948_PlaylistManager() {
		super("Audio62948_PlaylistManager");
	}

	/**
	 * Creates an intent that loads a playlist on a separate handler thread.
	 * The staleness check is disabled for this intent.
	 *
	 * @param context
	 * @param filename the name of the file that the playlist is saved in
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Audio62948_PlaylistManager.class);
		intent.setAction(ACTION_LOAD_PLAYLIST);
		intent.putExtra(EXTRA_FILENAME, filename);
		// This must be a long. An int extra would make getLongExtra ignore it and fall back to the
		// 24 hour default.
		intent.putExtra(EXTRA_MAX_AGE, 0l);
		return intent;
	}
	
	/**
	 * Load playlist from the specified file.  The name of the file should be relative
	 * ot the application's file directory.  It's OK for the name to start with a "/".
	 * The filename is the only key used to look for a file so if the file location needs
	 * to be changed then the name will have to be changed as well.
	 * <p>
	 * If maxAge is provided and if the the file is older that maxAge then the status is
	 * set to PlaylistStatus.STALE and <code>null</code> is returned.
	 *
	 * @param filename file used for loading the playlist
	 * @param maxAge maximum acceptable age of the file (in milliseconds)
	 *     0 to disable staleness check.
	 * @see #getCurrentPlaylist()
	 * @see #readStatus(ContextWrapper)
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistFileTask();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading. A timestamp in the future gives a negative
				// age, which also counts as stale. Example: maxAge 86400000 and a file written 25
				// h earlier gives an age of 90000000, so the result is STALE and null.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				
				// A cancelled load returns without setting a status, so the status stays LOADING.
				// The caller's cancellation check decides what is reported.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					return null;
				}
				
				long playlistAge = now - playlistLoader.timestamp;
				if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					Playlist pl = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// currentPlaylist is not set here. onHandleIntent sets it only after its
					// cancellation check passes.
					AudioService.onPlaylistLoaded(pl);
					return pl;
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay before IOException because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Gets the prefix for use in the Intent Action and Extras
	 * values used when communicating with this service.
	 * For example, the complete action string is this prefix
	 * followed by the name of the constant
	 * 
	 * @return the prefix for use in the Intent Action and Extras
	 * values
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.";
	}
	
	/**
	 * Reads the status of the background PlaylistManager.
	 * <p>
	 * This method exists so that clients can check the status of the
	 * background threads when they start because the service does not broadcast the
	 * status on startup.  The status is stored in a preference file.
	 * 
	 * @see #setStatus(PlaylistStatus)
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * Writes the status to a preference file.
	 * 
	 * @see #readStatus(ContextWrapper)
	 */
	private void writeStatus(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * This lets another component supply the playlist that later expand and save intents use,
	 * without a load.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;	
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING plus
		// an error broadcast.
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses playlistLoader. onDestroy leaves it running while the status is
			// SAVING, but ACTION_CANCEL cancels it regardless.
			playlistLoader = new Playlist.PlaylistFileTask(pl);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this,  filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * Update playlist status and save to preferences.
	 * 
	 * @param newStatus new playlist status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first because broadcastError reads it for EXTRA_STATUS.
		status = newStatus;
		writeStatus(PREF_STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);	
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this, or the broadcast carries the previous status.
        intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);			
	}

	/**
	 * Gets the current playlist - <code>null</code> if it hasn't been loaded.
	 * 
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns <code>true</code> of the status of the PlaylistManager
	 * is {@link PlaylistStatus#EXPANDING}.
	 * 
	 * @see #readStatus(ContextWrapper)
	 */
	static boolean isExpanding(ContextWrapper context) {
		// All of these read the persisted status. If the process dies mid-operation, an
		// in-progress value stays stored until the next setStatus.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns <code>true</code> of the status of the PlaylistManager
	 * is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
	 * 
	 * @see #readStatus(ContextWrapper)
	 */
	static boolean isLoading(ContextWrapper context) {
		// If expanding then loading must also be true
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * Returns <code>true</code> of the status of the PlaylistManager
	 * is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
	 * 
	 * @see #readStatus(ContextWrapper)
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving because an expansion can end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel playlistLoader and playlistExpander if they are still working so
		// that they stop their respective processes as soon as they regain control.
		// A loader that is saving is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && 
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			// The loader is stopped by setting its state. It notices the next time it checks the
			// state.
			playlistLoader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
		}				
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the intent and performs the requested
	 * action.  Broadcasts the result of the action
	 * and writes the status to a preference file.
	 * <p>
	 * Loads a playlist using the filename passed in the Extras of the intent.  The
	 * filename should be relative to the application's file location.
	 * If the playlist can't be loaded then a broadcast is sent
	 * that includes the filename.  If it loads, the playlist is kept in
	 * <code>currentPlaylist</code> so that it can be expanded later and a
	 * broadcast is sent.
	 * <p>
	 * Expands the current playlist.  The caller MUST only call this
	 * when the current playlist has been loaded.  The expansion parameters
	 * are passed in the Extras of the intent:<br />
	 * EXTRA_FILES_RES_ID: the resource ID of a string array containing the
	 * file names of items to be added to the playlist<br />
	 * EXTRA_TITLES_RES_ID: the resource ID of a string array containing
	 * the titles of the items to be added<br />
	 * EXTRA_DESCRIPTIONS_RES_ID: the resource ID of a string array containing
	 * the descriptions for the items to be added<br />
	 * EXTRA_TRACK_TYPES_RES_ID: the resource ID of a string array containing
	 * the track types of the items to be added<br /><br />
	 * On completion <code>currentPlaylist</code> reflects the content of
	 * the expanded playlist, which is saved if EXTRA_SAVE_AFTER_EXPANDING is set.
	 * <p>
	 * Saves the current playlist to the file named in the Extras of the intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is set before the filename is checked, so a missing filename moves from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				// Get the filename and max age from the intent.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than 86400000 ms (24 hours) are treated as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAge);
					// See onDestroy() and ACTION_CANCEL for an explanation of why
					// this check is required
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						// This runs before the playlist is published, so a cancelled load never
						// replaces currentPlaylist. cancelled stays true for the rest of this
						// instance.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (pl != null) {
						// Broadcast that a new playlist has been loaded
						if (pl != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep track of the current playlist for subsequent processing
							Audio62948_PlaylistManager.currentPlaylist = pl;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Broadcast that there was a problem creating the playlist
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or
				        // LOADING when the loader failed or was cancelled without throwing.
				        broadcast.putExtra(EXTRA_STATUS, status.name());						
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// While EXPANDING, both isLoading and isSaving report true.
				setStatus(PlaylistStatus.EXPANDING);				
				// The playlist must already be loaded before it can be expanded
				Playlist pl = Audio62948_PlaylistManager.currentPlaylist;
				String playlistId;
				if (pl != null) {
					playlistId = pl.id;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);				
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						final Resources resources = getResources();
						if (resources != null) {								
							// The expander needs the playlist id so start off with the builder
							playlistExpander = new Playlist.Builder(pl.id, pl.title);
							if (playlistExpander != null) {
								// FIXME: If any of these identifiers are invalid then this code will 
								// FIXME: throw RuntimeExceptions (causing the application to crash)
								String[] audioFiles = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes  = resources.getStringArray(typesId);
								Playlist.Builder builder = playlistExpander;
								// Only the id, name and these four fields carry over from pl. The
								// tracks are built from the four resource arrays.
								builder.info = pl.info;
								builder.extras = pl.extras;
								builder.details = pl.details;
								builder.settings = pl.settings;
								expandedPlaylist = builder.addTracks(audioFiles, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {						
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Update the current playlist
							Audio62948_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// If no playlist is current, savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = Audio62948_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can reach work already
		// running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set the cancelled flag so that onHandleIntent can see that we are being cancelled,
			// and stop playlistLoader and playlistExpander in case they are executing
			// long operations
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf with no start id stops the service even if other intents are still queued.
			// onDestroy then cancels any running work.
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent matches no branch for it.
		return super.onStartCommand(intent, flags, startId);		
	}

}
