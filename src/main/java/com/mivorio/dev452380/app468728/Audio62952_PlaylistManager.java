/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: onHandleIntent
 * loads a playlist file, expands the current playlist with tracks from resource string arrays, or
 * saves it. Results go out as local broadcasts carrying the filename, playlist id and status name.
 * Each setStatus call also writes the status to private shared preferences, so the static helpers
 * such as isLoading can query it from any context. The loaded or expanded playlist lives in a
 * static field shared through getCurrentPlaylist and setPlaylist, and expand and save both start
 * from it, so a load or setPlaylist must come first. Cancel intents are intercepted in
 * onStartCommand, which sets a flag and cancels the running loader or builder.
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

public class Audio62952_PlaylistManager extends IntentService {
  /**
   * Shared preferences file that holds only the most recent status, stored under PREFS_STATUS as
   * the enum constant's name.
   */
  private static final String PREFS_NAME = "com.mivorio.dev452380.app468728.Audio62952.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";
    
  static public final String ACTION_LOAD = "com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.action.LOAD";
  static public final String ACTION_CANCEL = "com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.action.CANCEL";
  static public final String ACTION_EXPAND = "com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.action.EXPAND";
  static public final String ACTION_SAVE = "com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.action.SAVE";
  static public final String BROADCAST_NAME_ERROR = "com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.broadcast.ERROR";
  static public final String BROADCAST_NAME_PLAYLIST_LOADED = "com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static public final String BROADCAST_NAME_PLAYLIST_NOT_LOADED = "com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static public final String BROADCAST_NAME_PLAYLIST_EXPANDED = "com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static public final String BROADCAST_NAME_PLAYLIST_SAVED = "com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static public final String EXTRA_NAME_FILENAME = "com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME";
  static public final String EXTRA_NAME_PLAYLIST_ID = "com.mivorio.dev452380.app468728.PlaylistManager.extra.PLAYLIST_ID";
  static public final String EXTRA_NAME_FILES_RES_ID = "com.mivorio.dev452380.app468728.PlaylistManager.extra.FILES_RES_ID";
  static public final String EXTRA_NAME_TITLES_RES_ID = "com.mivorio.dev452380.app468728.PlaylistManager.extra.TITLES_RES_ID";
  static public final String EXTRA_NAME_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app468728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static public final String EXTRA_NAME_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app468728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static public final String EXTRA_NAME_STATUS = "com.mivorio.dev452380.app468728.PlaylistManager.extra.STATUS";
  static public final String EXTRA_NAME_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app468728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  static public final String EXTRA_NAME_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app468728.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 fits in an int, so the int arithmetic does not overflow
   * before widening to long.
   */
  static public final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
  
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile. It
   * is never reset, so any later load or expand intent in the same instance also ends as
   * cancelled.
   */
  private volatile boolean cancelled;
  
  /**
   * Holds the task for both loading and saving, because savePlaylist replaces it. Cancel and
   * onDestroy act on whichever task was created last.
   */
  private volatile Playlist.PlaylistFileTask playlistLoader;
  private volatile Playlist.Builder playlistExpander;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the persisted status, read when building the EXTRA_NAME_STATUS extra of
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static so the playlist outlives this service instance, which is destroyed once its queue is
   * empty.
   */
  private static Playlist currentPlaylist;
  
  public Audio62952_PlaylistManager() {
    super("Audio62952_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    // Broadcasts sent through this manager stay inside the app process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // User could quit playback while a playlist is still loading.
    // If this is the case, make sure we tell the playlist loader to quit!
    // (We don't want to quit while saving.)
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        playlistLoader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    // Android documents that the intent may be null when the service is restarted after its
    // process has gone away.
    if (intent == null) return;
    
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // The status is written before validation, so isLoading reports true as soon as the load
      // intent runs.
      setStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(EXTRA_NAME_FILENAME);
      // A missing extra falls back to 24 hours. createLoadIntent passes 0 instead, which turns off
      // the age check.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_NAME_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      }
      
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // A cancel can arrive on the main thread while loadPlaylist runs. Checking afterwards lets a
      // cancel win over any loaded playlist, and it replaces the LOADING status that a cancelled
      // loader leaves behind.
      if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      }
      // A null result carries whatever status loadPlaylist left, such as STALE or NOT_FOUND, in
      // the not-loaded broadcast.
      if (playlist != null) {
        sendLoadedBroadcast(playlist, filename);
      } else {
        sendNotLoadedBroadcast(filename);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      
      // Use the already loaded playlist as a starting point/context.
      final Playlist context = currentPlaylist;
      if (context == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      // The id is captured up front so every error broadcast below can name the playlist.
      final String playlistId = context.id;

      // The four resource ids default to 0 when absent, so callers are expected to supply all of
      // them.
      final int filesResId = intent.getIntExtra(EXTRA_NAME_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_NAME_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_NAME_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_NAME_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_NAME_FILENAME);
      // Saving needs the flag to be set and the filename to be non-empty. A null filename passes
      // this test and is rejected inside savePlaylist with ERROR_SAVING.
      final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_NAME_SAVE_AFTER_EXPANDING, false);
      
      Playlist expandedPlaylist = null;
      // Catches a cancel that arrived before this intent started running.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, playlistId);
        return;
      } else if (context != null) {
        final Resources res = getResources();
        if (res != null) {
          // Stored in the field so onStartCommand and onDestroy can cancel the build while it is
          // in progress.
          playlistExpander = new Playlist.Builder(context.id, context.title);
          if (playlistExpander != null) {
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] trackTypes = res.getStringArray(trackTypesResId);
            // The builder starts from the loaded playlist's arrays, and addTracks then applies the
            // resource arrays.
            playlistExpander.filesBase = context.filesBase;
            playlistExpander.titlesBase = context.titlesBase;
            playlistExpander.descriptionsBase = context.descriptionsBase;
            playlistExpander.trackTypesBase = context.trackTypesBase;
        
            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel during the build wins even if build returned a playlist, so nothing is published
      // or saved.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, playlistId);
        
      } else {
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService receives the playlist as it was before expansion; the expanded one
          // reaches listeners only through the broadcast.
          AudioService.onPlaylistExpanded(context);
          
          // After building playlist, tell service and activities.
          sendExpandedBroadcast(expandedPlaylist);
          
          if (save) {
            // Saving happens after the expanded broadcast, so listeners see EXPANDED before SAVING
            // and then SAVED or ERROR_SAVING.
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, playlistId);
        }
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      
      // Use any loaded/expanded playlist.
      final Playlist context = currentPlaylist;

      // The context may be null here; savePlaylist then reports ERROR_SAVING.
      final String filename = intent.getStringExtra(EXTRA_NAME_FILENAME);
      savePlaylist(context, filename);
      
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand().
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued. Handling cancel here
    // lets it interrupt work in progress instead of waiting behind it in the queue.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // We could be loading a playlist file or expanding it.
        // Tell both components to quit.
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Stopping leads to onDestroy, which also cancels any loader or builder that is still
        // pending or running.
        stopSelf();
      }
    }
    
    // super still queues the cancel intent, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The max age is set to 0 so a file of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio62952_PlaylistManager.class);
    intent.putExtra(EXTRA_NAME_FILENAME, filename);
    intent.putExtra(EXTRA_NAME_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null on cancel, failure, staleness or a missing file, each leaving its own status.
   * Example: with a max of 86,400,000 and a file timestamp 90,000,000 ms before currentTime, age
   * is 90,000,000, which is above the max, so the result is STALE and null. A timestamp in the
   * future gives a negative age, which is also STALE when the max is positive.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist result = null;
    playlistLoader = new Playlist.PlaylistFileTask();
    if (playlistLoader != null) {
      long currentTime;
      long age;
      try {
        // The time is taken before load, so time spent loading does not count toward the file's
        // age.
        currentTime = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        // A cancel returns null without setting a new status, so the status stays LOADING.
        if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
          return null;
        } else {
          age = currentTime - playlistLoader.timestamp;
          // A non-positive maximum age accepts a file of any age.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          } else {

            // Read the playlist from the file.
            result = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the loaded broadcast. currentPlaylist is set only later,
            // in sendLoadedBroadcast.
            AudioService.onPlaylistLoaded(result);

          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored.
   * putStatus writes only enum names, so valueOf gets a valid constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREFS_STATUS)) {
        result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return result;
  }
  
  public static String getPrefsName() {
    return PREFS_NAME + ".";
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Lets other components choose the playlist that later expand and save intents start from.
   */
  static void setPlaylist(Playlist soundServicePlaylist) {
    Audio62952_PlaylistManager.currentPlaylist = soundServicePlaylist;
  }
  
  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING. The SAVING status set
   * before the write makes onDestroy leave the save task running.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    
    // Replaces the field that loading uses, so a later cancel targets this save task.
    playlistLoader = new Playlist.PlaylistFileTask(playlist);
    if (playlistLoader == null) {
      return;
    }
    try {
      playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      sendSavedBroadcast(filename);
      // The early return skips the error path; only an IOException falls through to ERROR_SAVING.
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }

  private void sendLoadedBroadcast(Playlist playlist, final String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_NAME_PLAYLIST_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Only a load that reaches this broadcast becomes the current playlist for later expand and
    // save intents.
    Audio62952_PlaylistManager.currentPlaylist = playlist;
    broadcast.putExtra(EXTRA_NAME_FILENAME, filename);
    broadcast.putExtra(EXTRA_NAME_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void sendNotLoadedBroadcast(final String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_NAME_PLAYLIST_NOT_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status lets receivers tell, for example, STALE apart from NOT_FOUND or ERROR_LOADING.
    broadcast.putExtra(EXTRA_NAME_STATUS, status.name());
    broadcast.putExtra(EXTRA_NAME_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void sendExpandedBroadcast(Playlist playlist) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_NAME_PLAYLIST_EXPANDED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The expanded playlist replaces the current one, so later saves and expansions start from it.
    Audio62952_PlaylistManager.currentPlaylist = playlist;
    broadcast.putExtra(EXTRA_NAME_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void sendSavedBroadcast(final String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_NAME_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_NAME_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The status is always included; the filename and playlist id are added only when non-null.
   */
  private void sendErrorBroadcast(final String filename, final String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_NAME_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_NAME_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_NAME_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_NAME_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The field serves broadcasts from this instance, and the preferences serve the static queries
   * from other components.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(PREFS_STATUS, status);
  }
  
  private void putStatus(final String key, final PlaylistStatus value) {
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so getStatus sees the new value as
        // soon as setStatus returns.
        editor.commit();
      }
    }
  }
  
  /**
   * EXPANDING counts as loading here as well.
   */
  static boolean isLoading(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Both SAVING and EXPANDING can end in a write of the playlist file when saving after expanding
   * was requested.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
}
