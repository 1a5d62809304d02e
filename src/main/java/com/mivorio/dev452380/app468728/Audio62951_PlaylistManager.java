/*
 * Runs playlist loading, expanding and saving as queued background jobs, and reports each outcome
 * through local broadcasts and a status persisted in shared preferences. Callers send load,
 * expand, save or cancel intents, and the worker thread handles them one at a time in
 * onHandleIntent. Cancel is caught earlier, in onStartCommand on the main thread, where it flags
 * the active loader or builder. The last loaded or expanded playlist is kept in a static field
 * that expand and save read, so a load or expand must succeed before those jobs have data. Other
 * components read progress through the static status queries, which go to the persisted value, not
 * to a service instance.
 */
package com.mivorio.dev452380.app468728;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio62951_PlaylistManager extends IntentService
{
  /**
   * Every action, broadcast and preference name is built from this one prefix, so a change here
   * moves all of them together.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev452380.app468728.Audio62951.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  // The action prefix without its trailing dot.
  private static final String PREFERENCE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  /**
   * This field is static so it outlives each service instance, which stops when its queue is
   * empty, and other components can reach it through the getters below.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFileTask loader;
  private volatile Playlist.Builder expander;
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Reads the persisted value rather than the status field, so it works without a running service.
   * It returns UNKNOWN when nothing has been stored yet. valueOf expects an enum constant name,
   * which is the form saveStatus writes.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a load started through this
   * intent accepts a file of any age.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio62951_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  public Audio62951_PlaylistManager()
  {
    super("Audio62951_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel has to be handled here because onHandleIntent runs only after the job in progress
    // finishes. The flags set here are what the worker polls. The intent still goes to super and
    // is queued, but no branch of onHandleIntent handles it.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME");
        // When the extra is absent, this positive default makes loadPlaylist apply its age check.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // The check runs after the load returns, so a cancel that arrives mid-load still wins over
        // a playlist that was read successfully.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // The status is not set here, because loadPlaylist already set it to FRESH on success.
        if (loadedPlaylist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          setCurrentPlaylist(loadedPlaylist);
          loadedIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // The status extra tells receivers why nothing was loaded. It carries the value
        // loadPlaylist left behind, such as NOT_FOUND, STALE or ERROR_LOADING.
        notLoadedIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          // Each resource id defaults to 0, which is not a valid resource id, so callers must
          // supply all four or getStringArray below will fail.
          int filesResId = intent.getIntExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveFileName = intent.getStringExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME");
          // Saving happens only when the flag is set and the name is not empty. A missing name
          // passes this test and is then refused by savePlaylist, which reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(saveFileName)) && (intent.getBooleanExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.author = sourcePlaylist.author;
                this.expander.imageUrl = sourcePlaylist.imageUrl;
                this.expander.description = sourcePlaylist.description;
                this.expander.category = sourcePlaylist.category;
                // addTracks receives the four arrays in parallel order, and the builder copies the
                // source playlist's id, title, author, image, description and category, so only
                // the track list changes.
                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The service is notified with the source playlist, and only after that is the
            // expanded one stored as current.
            AudioService.onPlaylistExpanded(sourcePlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              setCurrentPlaylist(expandedPlaylist);
              expandedIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving runs on the same worker pass, so the status goes from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, saveFileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // The save acts on whatever playlist is current at the moment this job runs, which may be
        // one loaded or expanded by an earlier queued job.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String fileName = intent.getStringExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, fileName);
        return;
      }
    }
  }

  @Override
  public void onDestroy()
  {
    // The loader is left alone while saving, because savePlaylist has swapped it for the save task
    // and marking that task cancelled would affect the save in progress.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistFileTask();
    if (this.loader != null)
      try
      {
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        // A failed load sets ERROR_LOADING. A cancelled one returns null with the status
        // unchanged, which is usually LOADING.
        if (this.loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        // A cancel returns null without changing status, leaving whatever was set before the call.
        if ((this.loader.isCancelled()) || (this.loader.isFailed()))
          return playlist;
        long maxAge = maxAgeMillis;
        // For example, with maxAge 1000, now 5000 and a timestamp of 3500, the age is 1500, which
        // exceeds maxAge, so the playlist is STALE. A timestamp of 6000 gives an age of -1000,
        // which is also treated as stale.
        long age = now - this.loader.timestamp;
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // The service is told about the playlist only on a fresh load. Stale, missing and failed
        // files never reach it.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException notFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        // After an I/O error, control falls through to return null, and onHandleIntent then
        // reports the null as not loaded.
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, null name or empty name skips straight to the error path below, and the
    // error broadcast carries the same file name.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The save reuses the loader field, so onDestroy and cancel see the save task instead of the
      // last load.
      this.loader = new Playlist.PlaylistFileTask(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * The field feeds the status extras in broadcasts, and the stored copy feeds the static queries,
   * so the two are always set together.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent savedIntent = new Intent();
    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    savedIntent.addCategory("android.intent.category.DEFAULT");
    savedIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(savedIntent);
  }

  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so the new status is stored before the broadcast that
        // follows it is sent.
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory("android.intent.category.DEFAULT");
    // The status extra is always present, while the file name and playlist id are added only when
    // known, so receivers must allow either one to be missing.
    errorIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }

}
