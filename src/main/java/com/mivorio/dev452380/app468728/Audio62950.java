/*
 * Shows one audio playlist as a scrolling list with transport controls. Playback runs through a
 * bound AudioService and downloads through a bound AudioCacheService. onCreate either builds the
 * playlist from array resources or, for an expandable list, asks Audio62950_PlaylistManager to
 * load or expand it; PlaylistManagerReceiver then installs the result and passes it to the service
 * through mergePlaylist. onStart binds both services and registers three local receivers, and
 * onStop undoes all of it. Shuffle and repeat modes are kept in shared preferences and pushed to
 * both the local and the service playlists, while ringtone requests pass through a write-settings
 * and storage-permission chain before SetRingtoneService starts.
 */
package com.mivorio.dev452380.app468728;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio62950 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

   /**
    * Supplies the audio_main layout to the base activity. The recycler, the music_controls stub,
    * the seek bar and the control buttons that this class looks up by id all come from this layout
    * or from the controls layout inflated into its stub.
    */
   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   private static boolean enabled = true;
   /**
    * Shared by every instance of the activity; isParentReachable is its only user.
    */
   private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Yields "audio_event": "Audio".toLowerCase() gives "audio", and the suffix is appended to
    * that.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * -1 means not yet resolved. onCreate fills it from AppInfo.getId, and both share fallbacks
    * pass it to AppInfo.getName to build the default "listening to" text.
    */
   int accentColor = -1;
   /**
    * These fields hold the text shown by the track info dialog (id 2), and scrollY holds its
    * ScrollView offset. onSaveInstanceState writes them and onCreate reads them back, so a dialog
    * that was open keeps its content when the activity is recreated.
    */
   int scrollY;
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * Inflated once by onCreateDialog(2) and kept, so that onPrepareDialog can fill its fields and
    * onSaveInstanceState can read the current scroll offset.
    */
   private View infoView;
   /**
    * Swatch colour last reported by the toolbar; it is used only to paint the controls bar
    * background.
    */
   private int toolbarColor;

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * A swatch of -1 means none was found, so the controls bar keeps its background. textColor is
    * always forwarded, and applyColors treats -1 as "resolve from the toolbar theme".
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      if (swatchColor != -1) {
         this.toolbarColor = swatchColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyColors(textColor);
   }

   /**
    * True from the moment showTrackInfo opens dialog 2 until its OK button or a cancel clears it.
    * It is saved and restored, and when it is set it forces a fresh playlist load (max age 0) in
    * onCreate.
    */
   boolean showingTrackInfo;
   /**
    * The item whose details dialog 3 is currently fetching. It is set before showDialog(3) and
    * cleared by showTrackInfo, by a failed asset open, by a cancel, or by onDestroy.
    */
   AudioItem gettingTrackInfo;
   /**
    * The running metadata task, kept so that cancelling the progress dialog or destroying the
    * activity can stop it.
    */
   ResultTask getinfoTask;
   /**
    * URL of the last live stream for which showTrackInfo got null metadata. isNewUrl compares
    * against it so that the same URL is not fetched again.
    */
   volatile String lastBadUrl;
   /**
    * The last text passed to setTrackTitle. Several paths compare it with the no_track string to
    * tell a real title from the placeholder.
    */
   private String statusText;
   /**
    * Whether the playlist comes from Audio62950_PlaylistManager rather than straight from
    * resources. It controls loading in onCreate, re-syncing in onRestart and saving in onStop.
    */
   private boolean playlistExpandable;
   /**
    * When set, track 0 is played once both the service and a playlist are available, either in
    * onServiceConnected or in refreshList; both places clear it after use.
    */
   private boolean playFirstOnConnect;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The toolbar refresh action, or null when onCreateOptionsMenu removed it or the menu has not
    * been built yet.
    */
   private MenuItem refreshItem;
   /**
    * Set by startRefresh when the refresh action did not exist yet. onCreateOptionsMenu starts the
    * animation once the item appears, and the flag is also saved across recreation.
    */
   private boolean refreshSpinning;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh action; for a loaded list it equals
    * playlistExpandable.
    */
   private boolean needRefresh;
   /**
    * The list this screen shows. It may be a different object from the service's playlist, or the
    * same object once onServiceConnected adopts the service's copy.
    */
   private Playlist playlist;
   /**
    * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
    * can still point at the service even though it is no longer bound.
    */
   private AudioService player;
   private boolean serviceBound = false;
   /**
    * Connection for the playback service. Its connect callback reconciles this screen's playlist
    * with the one the service already holds.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // The binder is expected to be a ServiceBinder. The later uses of player are guarded by
         // null checks, and updatePlayerUi performs its own check.
         Audio62950.this.player = (AudioService)((ServiceBinder)binder).serviceRef.get();
         Audio62950.this.serviceBound = true;
         Audio62950.this.updatePlayerUi();
         // When the service is already paused on this list, the blinking time label is resumed so
         // the screen matches the paused state it reconnected to.
         if (Audio62950.this.player != null && Audio62950.this.isPlayingThisList()
               && Audio62950.this.player.getState() == AudioService.PlayerState.Paused) {
            if (Audio62950.this.blinker != null) {
               Audio62950.this.blinker.start();
            }
         }

         // There are three outcomes. If the service holds a non-empty list that is the same
         // playlist, its instance is adopted here and in the adapter, so its current index and
         // state carry over. If it holds nothing, it receives this list. If it holds a different
         // list, neither side changes.
         if (Audio62950.this.playlist != null && Audio62950.this.player != null) {
            Playlist servicePlaylist = Audio62950.this.player.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (Audio62950.this.playlist.isSamePlaylist(servicePlaylist)) {
                  Audio62950.this.playlist = servicePlaylist;
                  Audio62950.this.player.startIndex = 0;
                  Audio62950.this.player.setAutoPlay(false);
                  AudioListAdapter adapter = (AudioListAdapter)Audio62950.this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               // Each handover of a playlist to the service is followed by the same two steps:
               // startIndex is reset to 0 and auto play is switched off.
               Audio62950.this.player.setPlaylist(Audio62950.this.playlist);
               Audio62950.this.player.startIndex = 0;
               Audio62950.this.player.setAutoPlay(false);
            }

            // A track requested through the AutoPlayTrack extra takes precedence over
            // playFirstOnConnect. It is reset to -1 so that a later reconnection does not start it
            // a second time.
            if (Audio62950.this.autoPlayTrack >= 0) {
               Audio62950.this.playTrack(Audio62950.this.autoPlayTrack);
               Audio62950.this.autoPlayTrack = -1;
               Audio62950.this.playFirstOnConnect = false;
            } else if (Audio62950.this.playFirstOnConnect) {
               Audio62950.this.playTrack(0);
               Audio62950.this.playFirstOnConnect = false;
            }
         }

         // Redraws both indicators from the stored modes, or from the playlist or player modes
         // when no preferences are available.
         Audio62950.this.updateShuffleIndicator(Audio62950.this.getShuffleMode());
         Audio62950.this.updateRepeatIndicator(Audio62950.this.getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared. The player reference stays set, and onStart binds again only
         // when neither serviceBound nor bindRequested is set.
         Audio62950.this.serviceBound = false;
      }
   };
   /**
    * Together with pendingPosition this remembers a ringtone request while a permission dialog or
    * the settings screen is open: the type is 1 for ringtone, 2 for notification and 3 for alarm,
    * and -1 means nothing is pending. pendingType also serves as the requestCode for
    * requestPermissions, which onRequestPermissionsResult switches on.
    */
   private int pendingType = -1;
   private int pendingPosition = -1;
   /**
    * Colour for the play, pause, previous and next icons and for the labels; applyColors replaces
    * it.
    */
   private int textColor = -536870913;
   /**
    * Read from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * The visibility the next blink tick will apply; it flips after every tick.
    */
   private boolean blinkOn = false;
   private int lastRotation = -1;
   /**
    * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none. It
    * is consumed once, either on connect or in refreshList.
    */
   private int autoPlayTrack = -1;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private SeekBar seekBar;
   /**
    * Set as soon as bindService is called, before the connection callback arrives. onStart uses it
    * to avoid binding twice, and onStop uses it to unbind even when the callback has not arrived
    * yet.
    */
   private boolean bindRequested = false;
   /**
    * Tint for the shuffle and repeat indicators in their off state. applyColors derives it from
    * the toolbar theme's secondary colour, falling back to textColor.
    */
   private int indicatorColor = -536870913;
   /**
    * Background pass started each time the cache service connects; onStop cancels it.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * The bound cache service, or null. Paths that need it either check it or fall back to sending
    * an intent to AudioCacheService.
    */
   private AudioCacheService cacheService;
   private LocalBroadcastManager broadcastManager;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioReceiver;
   /**
    * Tracks only the cache binding. onStop unbinds the cache connection when this flag or
    * bindRequested is set.
    */
   private boolean cacheBound;
   /**
    * A single Toast reused by showToast, so a new message replaces the one on screen instead of
    * queueing behind it.
    */
   private Toast toast = null;
   /**
    * All five show flags start true. They decide which context menu entries are offered and acted
    * on, and whether the toolbar share action is kept.
    */
   private boolean showRingtoneItem = true;
   private boolean showNotificationItem = true;
   private boolean showAlarmItem = true;
   private boolean showShareItem = true;
   private boolean showShareOption = true;
   /**
    * Created on the thread that builds the activity, which is the UI thread, so runnables posted
    * to it may touch views.
    */
   private final Handler handler = new Handler();
   private CacheController cacheController;
   /**
    * Connection for the cache service. On connect it picks the cache file and starts a
    * CacheSyncTask to reconcile the list with the cache.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         Audio62950.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         Audio62950.this.cacheBound = true;
         // audio_cache.dat is selected and Audio62950_cache.dat is passed to mergeAndDelete before
         // the sync task below reads any cache state.
         Audio62950.this.cacheService.setCurrentFile("audio_cache.dat");
         Audio62950.this.cacheService.mergeAndDelete("Audio62950_cache.dat");
         // A new task is created for each connection, since an AsyncTask runs only once. The
         // activity field must be set before execute because doInBackground reads through it.
         Audio62950.this.cacheSyncTask = Audio62950.this.new CacheSyncTask();
         Audio62950.this.cacheSyncTask.activity = Audio62950.this;
         Audio62950.this.cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Dropping cacheController here leaves cacheService set; hasCachedFile and the context
         // menu actions still check cacheService itself.
         Audio62950.this.cacheBound = false;
         Audio62950.this.cacheController = null;
      }
   };
   // toggles the current time view to make it blink while paused
   private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
      @Override
      public final void run() {
         // currentTimeView is looked up lazily by setCurrentTime, so the blink does nothing until
         // some time text has been set.
         if (Audio62950.this.currentTimeView != null) {
            TextView view;
            int visibility;
            // blinkOn true makes the view VISIBLE and false INVISIBLE. INVISIBLE keeps the
            // view's space, so neighbouring views do not shift on each blink.
            if (Audio62950.this.blinkOn) {
               view = Audio62950.this.currentTimeView;
               visibility = View.VISIBLE;
            } else {
               view = Audio62950.this.currentTimeView;
               visibility = View.INVISIBLE;
            }

            view.setVisibility(visibility);
            // For example, if blinkOn is false the label becomes INVISIBLE and blinkOn turns true,
            // so the next tick shows it again.
            Audio62950.this.blinkOn = !Audio62950.this.blinkOn;
         }

      }
   });
   /**
    * Updates the seek bar and current time once a second while the service reports playing, and
    * reposts itself after every update. Once isPlaying is false the chain stops until
    * updatePlayerUi posts it again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (Audio62950.this.player != null) {
            if (Audio62950.this.seekBar != null) {
               int position = Audio62950.this.player.getPosition();
               // -1 means the service has no position. The seek bar is still passed -1, which a
               // SeekBar clamps to its minimum, and the label shows 0:00.
               if (position != -1) {
                  Audio62950.this.seekBar.setProgress(position);
                  Audio62950.this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  Audio62950.this.seekBar.setProgress(position);
                  Audio62950.this.setCurrentTime("0:00");
               }

               if (Audio62950.this.player.isPlaying()) {
                  Audio62950.this.seekBar.postDelayed(Audio62950.this.progressUpdater, 1000L);
               }

            }
         }
      }
   };

   /**
    * Dispatches on the view id. Each click handler in this class is a no-op when the player it
    * needs is null.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         // Play always hands this screen's playlist to the service first, even when the service
         // was playing another list, then asks it to play from the local current index, or 0
         // without a playlist.
         if (id == R.id.play) {
            if (this.player != null) {
               this.player.setPlaylist(this.playlist);
               this.player.startIndex = 0;
               Intent intent = new Intent(this.player.getPlayAction(), (Uri)null, this, this.player.getClass());
               int index;
               if (this.playlist != null) {
                  index = this.playlist.getCurrentIndex();
               } else {
                  index = 0;
               }

               intent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", index);
               intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (this.player != null) {
               this.startService(new Intent(this.player.getPauseAction(), (Uri)null, this, this.player.getClass()));
            }
         } else if (id == R.id.stop) {
            if (this.player != null) {
               this.startService(new Intent(this.player.getStopAction(), (Uri)null, this, this.player.getClass()));
            }
         } else if (id == R.id.prev) {
            // When the service is playing this list it moves to the previous track itself.
            // Otherwise only the local cursor moves and the rows are redrawn to show the new
            // current item, without starting playback.
            if (this.isPlayingThisList()) {
               this.startService(new Intent(this.player.getPrevAction(), (Uri)null, this, this.player.getClass()));
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingThisList()) {
               this.startService(new Intent(this.player.getNextAction(), (Uri)null, this, this.player.getClass()));
            } else if (this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast naming the new
            // state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Each tap advances repeat by one step, OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF, persisting the mode and showing a toast naming it.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }

   }

   /**
    * The pause button is shown only when the service is playing and its list is this one;
    * otherwise play is shown. At most one of the two is ever visible, and each button is looked up
    * once and then cached.
    */
   private void updatePlayButtons(boolean playing) {
      boolean showPause;
      if (playing && this.isPlayingThisList()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * The seek bar is looked up again on every call because onStop clears the cached reference.
    * There are two branches: the live state of the service when it plays this list, and a full
    * reset to the idle look otherwise.
    */
   private void updatePlayerUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.player != null && this.isPlayingThisList()) {
            this.seekBar.setEnabled(true);
            if (this.player.hasTrack()) {
               this.seekBar.setMax(this.player.getDuration());
               // The title is replaced only when there is no title view yet, no status text, or
               // the no_track placeholder, so a title already set from a broadcast, such as an
               // error message, is kept.
               if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.player.getNowPlayingText());
               }

               // A position of -1 means none is known; the seek bar then goes to 0 and the label
               // to 0:00.
               int time = this.player.getPosition();
               String currentTime;
               if (time != -1) {
                  this.seekBar.setProgress(time);
                  currentTime = TimeFormatter.format(time);
               } else {
                  this.seekBar.setProgress(0);
                  currentTime = "0:00";
               }

               this.setCurrentTime(currentTime);
               // time is reused for the duration, which also sets the seek bar's max above. As
               // before, -1 is shown as 0:00.
               time = this.player.getDuration();
               String totalTime;
               if (time != -1) {
                  totalTime = TimeFormatter.format(time);
               } else {
                  totalTime = "0:00";
               }

               this.setTotalTime(totalTime);
               // Starts the once-a-second progress loop only while audio is playing.
               if (this.player.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // The listener is replaced on every call. Only changes made by the user are acted on;
            // the service seeks only when it plays this list, but the time label always follows
            // the thumb.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && Audio62950.this.player != null) {
                     if (Audio62950.this.isPlayingThisList()) {
                        Audio62950.this.player.seekTo(progress);
                     }

                     Audio62950.this.setCurrentTime(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            // player is known to be non-null in this branch because the condition above checked
            // it.
            this.updatePlayButtons(this.player.isPlaying());
         } else {
            // Idle state: the bar is disabled and zeroed, play is shown, both times read 0:00, the
            // placeholder title is set, and any blink is stopped with the label left visible.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }

   /**
    * Checks run in order: external storage mounted, playlist present, valid index, item not a live
    * stream, and a phone present when type is 1. Only when all pass does SetRingtoneService start
    * with the item, the playlist folder and the type. type must be 1, 2 or 4 here, because
    * getRingtoneLabel rejects every other value.
    */
   private void setAudioAs(int position, int type) {
      if (isStorageMounted()) {
         if (this.playlist != null) {
            AudioItem item;
            // An index outside the playlist yields a null item and the "could not get selected
            // item" toast rather than an exception.
            if (this.playlist.isValidIndex(position)) {
               item = this.playlist.getItem(position);
            } else {
               item = null;
            }

            if (item != null) {
               // Live streams cannot be set as a sound, and the message names the kind of sound
               // that was requested.
               if (item.type.isLive()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
               } else if (!this.hasPhone() && type == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_TYPE", type);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * The label is looked up on first use and cached, and calls made while it cannot be found are
    * ignored. The same pattern is used in setTotalTime and setTrackTitle.
    */
   private void setCurrentTime(String time) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(time);
      }

   }

   private void setTotalTime(String time) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(time);
      }

   }

   private void setTrackTitle(String title) {
      // statusText is recorded even when the title view is missing, so later placeholder
      // comparisons and onSaveInstanceState still see the latest text.
      this.statusText = title;
      if (this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (this.titleView != null) {
         this.titleView.setText(title);
      }

   }

   /**
    * Maps the sound types used by setAudioAs: 1 is ringtone, 2 notification and 4 alarm. Any other
    * value, including the menu type 3, throws IllegalArgumentException.
    */
   private String getRingtoneLabel(int type) {
      switch (type) {
         case 1:
            return this.getString(R.string.ringtone);
         case 2:
            return this.getString(R.string.notification_sound);
         case 4:
            return this.getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
   }

   /**
    * newTextColor of -1 means the toolbar theme's primary colour is taken; if there is no toolbar
    * theme, textColor keeps its previous value. Every other value is used as given.
    */
   private void applyColors(int newTextColor) {
      if (newTextColor == -1) {
         int toolbarTheme = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            newTextColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyledAttributes(this, toolbarTheme));
            this.textColor = newTextColor;
         }
      } else {
         this.textColor = newTextColor;
      }

      // The indicators start with the text colour and switch to the theme's secondary colour when
      // a toolbar theme exists, with textColor passed in as that lookup's fallback.
      this.indicatorColor = this.textColor;
      // has toolbar
      int toolbarTheme = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         this.indicatorColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledAttributes(this, toolbarTheme), this.textColor);
      }

      // SRC_IN replaces each icon's colour with the tint while keeping its shape. Views absent
      // from the layout are skipped one by one.
      ImageView icon = (ImageView)this.findViewById(R.id.play);
      if (icon != null) {
         icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
      if (pauseIcon != null) {
         pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleText = (TextView)this.findViewById(R.id.track_title);
      if (titleText != null) {
         titleText.setTextColor(this.textColor);
      }

      TextView timeText = (TextView)this.findViewById(R.id.time_current);
      if (timeText != null) {
         timeText.setTextColor(this.textColor);
      }

      ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
      if (prevIcon != null) {
         prevIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
      if (nextIcon != null) {
         nextIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null) {
         shuffleIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
      }

      icon = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (icon != null) {
         icon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
      }

      timeText = (TextView)this.findViewById(R.id.time_total);
      if (timeText != null) {
         timeText.setTextColor(this.textColor);
      }

   }

   @Override
   protected boolean isParentReachable() {
      return helper.isReachable(this, "material");
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio62950_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Parent activity class names come from a string array resource.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * The same listener is attached to both buttons, and it tells them apart by the which argument:
    * -1 for OK, which is BUTTON_POSITIVE, and -2 for Cancel, which is BUTTON_NEGATIVE. Back or an
    * outside tap goes to cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * type is the menu group (1 ringtone, 2 notification, 3 alarm). Without the storage permission
    * there are two routes: a rationale dialog first when Android asks for one, or a direct
    * request. With the permission the sound is set right away.
    */
   private void requestAudioSetting(int type, int position) {
      // Stored before any dialog opens, because the permission result and the settings-screen
      // result both arrive later in separate callbacks that read these fields.
      this.pendingType = type;
      this.pendingPosition = position;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         // Android asks for a rationale after an earlier denial, so the user is told why before
         // the system prompt appears again.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int result) {
                  switch (result) {
                     // Cancel (-2) or any other button drops the pending request.
                     case -2:
                        Audio62950.this.pendingType = -1;
                        Audio62950.this.pendingPosition = -1;
                        break;
                     // OK (-1) requests the permission with pendingType as the request code, which
                     // still equals type here.
                     case -1:
                        ActivityCompat.requestPermissions(Audio62950.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio62950.this.pendingType);
                        break;
                     default:
                        Audio62950.this.pendingType = -1;
                        Audio62950.this.pendingPosition = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio62950.this.pendingType = -1;
                  Audio62950.this.pendingPosition = -1;
               }
            });
         } else {
            // The request code is the menu type, so onRequestPermissionsResult can tell the three
            // sound kinds apart.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         }
      } else {
         // The menu type is converted to a sound type; for example, alarm comes in as 3 and is
         // passed to setAudioAs as 4.
         switch (type) {
            case 1:
               this.setAudioAs(position, 1);
               break;
            case 2:
               this.setAudioAs(position, 2);
               break;
            case 3:
               this.setAudioAs(position, 4);
               break;
            default:
               break;
         }

         // Once the sound has been handled directly, nothing is left pending.
         this.pendingType = -1;
         this.pendingPosition = -1;
      }

   }

   /**
    * Used when the app may not modify system settings. OK opens the system screen that grants that
    * right to this package, and onActivityResult then resumes through request code 50.
    */
   private void requestWriteSettings(int type, int position) {
      this.pendingType = type;
      this.pendingPosition = position;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int result) {
            switch (result) {
               case -2:
                  Audio62950.this.pendingType = -1;
                  Audio62950.this.pendingPosition = -1;
                  break;
               case -1:
                  // The package: URI in the data field makes the settings screen open on this
                  // app's own entry.
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.mivorio.dev452380.app468728"));
                  Audio62950.this.startActivityForResult(intent, 50);
                  break;
               default:
                  Audio62950.this.pendingType = -1;
                  Audio62950.this.pendingPosition = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio62950.this.pendingType = -1;
            Audio62950.this.pendingPosition = -1;
         }
      });
   }

   /**
    * The order of work is: controls are inflated and wired, the recycler is set up, saved state is
    * restored, the playlist is loaded or built, and the colours are applied last, once all the
    * controls exist.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Local broadcasts stay inside this app; onStart registers the three receivers with this
      // manager.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio62950_activity_title);
      // The controls layout is inflated into the stub. With an inflated id of -1, View.NO_ID, the
      // inflated root keeps the id it has in its own layout.
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         controlsStub.setInflatedId(-1);
         if (controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton)this.findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      // setHasFixedSize tells RecyclerView that content changes do not alter its own size, so it
      // can skip a relayout of itself.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // Resolved only once; a value already set is kept.
      if (this.accentColor == -1) {
         this.accentColor = AppInfo.getId(this);
      }

      boolean trackInfoPending;
      // showingTrackInfo is restored directly, while trackInfoPending also turns true when a fetch was
      // pending. Either case passes a max age of 0 to the playlist load.
      if (savedInstanceState != null) {
         // Restored first because, together with gettingTrackInfo, it decides the playlist max age
         // further down.
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = trackInfoPending;
         // Restored so a live URL that failed earlier is still skipped after the activity is
         // recreated.
         this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
         this.gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (this.gettingTrackInfo != null) {
            trackInfoPending = true;
         }

         // The dialog text is restored so onPrepareDialog can refill dialog 2 when it is shown
         // again after recreation.
         this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackYear = savedInstanceState.getString("TrackInfoYear");
         this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
         this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      // AutoPlayTrack defaults to -1, meaning no track is played automatically.
      Intent intent = this.getIntent();
      if (intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.playFirstOnConnect = false;
      // When the manager is already loading or expanding, no second load is started here; its
      // broadcast will deliver the list. Expandability is computed only on a fresh start, because
      // otherwise it came from saved state.
      if (Audio62950_PlaylistManager.isLoadingOrExpanding(this)) {
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio62950_track_types, R.array.Audio62950_track_files);
            this.needRefresh = this.playlistExpandable;
         }

         // An expansion already underway shows the refresh spinner, which waits in refreshSpinning
         // until the menu exists.
         if (Audio62950_PlaylistManager.isExpanding(this)) {
            this.startRefresh();
         }
      } else {
         // Expandable lists load from the saved JSON file through the manager. The max age is
         // 86400000 ms, one day, normally, and 0 while track info is shown or pending.
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio62950_track_types, R.array.Audio62950_track_files);
         if (this.playlistExpandable) {
            this.needRefresh = true;
            long maxAge;
            if (!this.showingTrackInfo && !trackInfoPending) {
               maxAge = 86400000L;
            } else {
               maxAge = 0L;
            }

            this.startPlaylistLoad(maxAge);
         } else {
            // Lists that are not expandable are built in place from the four resource arrays, and
            // refreshList then installs the adapter straight away.
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.path = "Audio62950/playlist_5";
            builder = builder.withResources(this, R.array.Audio62950_track_files, R.array.Audio62950_track_titles, R.array.Audio62950_track_descriptions, R.array.Audio62950_track_types);
            builder.loadMode = Playlist.LoadMode.AUTOMATIC;
            builder.shuffleMode = this.getShuffleMode();
            builder.repeatMode = this.getRepeatMode();
            // The id is the activity's class name, the same id expandPlaylist gives its builder.
            builder.id = this.getClass().getName();
            this.playlist = builder.build();
            this.refreshList();
         }
      }

      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null) {
         this.lastRotation = display.getRotation();
      }

      // -1 asks applyColors to take the text colour from the toolbar theme.
      this.applyColors(-1);
   }

   /**
    * Runs before every display of a managed dialog. Dialog 2 is filled from the trackX fields, and
    * dialog 3 starts the background fetch whose result later opens dialog 2.
    */
   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog) {
      super.onPrepareDialog(dialogId, dialog);
      if (dialogId == 2) {
         // A dialog 2 being re-shown after track info was dismissed, or before infoView exists, is
         // left untouched.
         if (!this.showingTrackInfo || this.infoView == null) {
            return;
         }

         // Only the title always shows; an empty title is replaced by the track_has_no_title text.
         TextView titleText = (TextView)this.infoView.findViewById(R.id.title_text);
         if (titleText != null) {
            if (this.trackTitle != null && this.trackTitle.length() > 0) {
               titleText.setText(this.trackTitle);
            } else {
               titleText.setText(this.getString(R.string.track_has_no_title));
            }
         }

         // The artist, album, year, trackShoutcast and description sections follow one pattern:
         // heading, divider line and text are all shown when the value is non-empty and all set
         // GONE otherwise. The three locals are reused for each section in turn.
         View heading = this.infoView.findViewById(R.id.artist_heading);
         View line = this.infoView.findViewById(R.id.artist_line);
         titleText = (TextView)this.infoView.findViewById(R.id.artist_text);
         if (this.trackArtist != null && this.trackArtist.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }

            if (titleText != null) {
               titleText.setText(this.trackArtist);
               titleText.setVisibility(View.VISIBLE);
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }

            if (line != null) {
               line.setVisibility(View.GONE);
            }

            if (titleText != null) {
               titleText.setVisibility(View.GONE);
            }
         }

         heading = this.infoView.findViewById(R.id.album_heading);
         line = this.infoView.findViewById(R.id.album_line);
         titleText = (TextView)this.infoView.findViewById(R.id.album_text);
         if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }

            if (titleText != null) {
               titleText.setText(this.trackAlbum);
               titleText.setVisibility(View.VISIBLE);
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }

            if (line != null) {
               line.setVisibility(View.GONE);
            }

            if (titleText != null) {
               titleText.setVisibility(View.GONE);
            }
         }

         heading = this.infoView.findViewById(R.id.year_heading);
         line = this.infoView.findViewById(R.id.year_line);
         titleText = (TextView)this.infoView.findViewById(R.id.year_text);
         if (this.trackYear != null && this.trackYear.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }

            if (titleText != null) {
               titleText.setText(this.trackYear);
               titleText.setVisibility(View.VISIBLE);
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }

            if (line != null) {
               line.setVisibility(View.GONE);
            }

            if (titleText != null) {
               titleText.setVisibility(View.GONE);
            }
         }

         heading = this.infoView.findViewById(R.id.shoutcast_heading);
         line = this.infoView.findViewById(R.id.shoutcast_line);
         titleText = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
         if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }

            if (titleText != null) {
               titleText.setText(this.trackShoutcast);
               titleText.setVisibility(View.VISIBLE);
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }

            if (line != null) {
               line.setVisibility(View.GONE);
            }

            if (titleText != null) {
               titleText.setVisibility(View.GONE);
            }
         }

         heading = this.infoView.findViewById(R.id.description_heading);
         line = this.infoView.findViewById(R.id.description_line);
         titleText = (TextView)this.infoView.findViewById(R.id.description_text);
         if (this.trackDescription != null && this.trackDescription.length() > 0) {
            if (heading != null) {
               heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
               line.setVisibility(View.VISIBLE);
            }

            if (titleText != null) {
               titleText.setText(this.trackDescription);
               titleText.setVisibility(View.VISIBLE);
               // The saved scroll offset is restored only when a description is present, because
               // that is the section that makes the dialog scroll.
               final ScrollView scrollView = (ScrollView)this.infoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  // Posted so the scroll happens after the dialog has laid out its content;
                  // scrolling earlier would have no height to move through.
                  scrollView.post(new Runnable() {
                     @Override
                     public final void run() {
                        scrollView.scrollTo(0, Audio62950.this.scrollY);
                     }
                  });
               }
            }
         } else {
            if (heading != null) {
               heading.setVisibility(View.GONE);
            }

            if (line != null) {
               line.setVisibility(View.GONE);
            }

            if (titleText != null) {
               titleText.setVisibility(View.GONE);
            }
         }
      } else if (dialogId == 3) {
         // Three fetch routes exist: a live URL through MetadataFetchTask, a bundled asset through
         // AssetInfoTask with an open file descriptor, and any other item through AudioFileTask.
         // Each route stores its task in getinfoTask so a cancel can stop it.
         final AudioItem item = this.gettingTrackInfo;
         if (item != null) {
            if (item.type.isLive()) {
               // A null URL, or the URL that last returned null metadata, is not fetched again;
               // the dialog opens at once with empty metadata.
               if (this.isNewUrl(item.url)) {
                  this.gettingTrackInfo = item;
                  ResultTask.Listener listener = new ResultTask.Listener() {
                     @Override
                     public void onResult(TrackMetadata metadata) {
                        Audio62950.this.showTrackInfo(item, metadata);
                     }
                  };
                  MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                  this.getinfoTask = fetchTask;
                  fetchTask.execute(new String[]{item.url});
                  return;
               }

               // showTrackInfo removes dialog 3 itself through the handler, so the progress dialog
               // that is about to appear is closed right after.
               this.showTrackInfo(item, TrackMetadata.empty());
               return;
            }

            // gettingTrackInfo is set again here so that it stays set while the file or asset task
            // runs.
            this.gettingTrackInfo = item;
            ResultTask.Listener listener = new ResultTask.Listener() {
               @Override
               public void onResult(TrackMetadata metadata) {
                  Audio62950.this.showTrackInfo(item, TrackMetadata.empty());
               }
            };
            // Assets are opened through AssetManager.openFd, which needs the path inside the
            // assets folder.
            if (item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(listener);
               this.getinfoTask = assetTask;

               try {
                  String url = item.url;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  // The playlist folder prefixes the URL when it is non-empty; for example, folder
                  // "audio" and url "a.mp3" give "audio/a.mp3", and with no folder "a.mp3" is used
                  // alone.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.getinfoTask = null;
                  this.gettingTrackInfo = null;
                  if (this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio62950.this.showTrackInfo(item, TrackMetadata.empty());
                        }
                     });
                  }

                  return;
               }
            }

            // Any other item is read from its URL in the background.
            AudioFileTask fileTask = new AudioFileTask(listener);
            this.getinfoTask = fileTask;
            fileTask.execute(new String[]{item.url});
            return;
         }

         // With no item to fetch, the progress dialog is removed through a post, after its
         // preparation finishes.
         if (this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio62950.this.removeDialog(3);
               }
            });
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Managed dialogs are created once per id and reused until removeDialog drops them. Dialog 2
    * keeps its inflated view in infoView, and both of its dismiss paths clear showingTrackInfo.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId) {
      Dialog dialog;
      switch (dialogId) {
         case 2:
            // Inflated without a parent because the AlertDialog supplies the container through
            // setView.
            this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.infoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int result) {
                  Audio62950.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio62950.this.showingTrackInfo = false;
               }
            }).create();
            break;
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and discards the dialog, so the next
            // showDialog(3) builds a fresh one. Without a running task nothing is reset.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // cancel(true) may interrupt the task's thread, and the cleared fields keep a
                  // late result from being tied to this request.
                  if (Audio62950.this.getinfoTask != null) {
                     Audio62950.this.getinfoTask.cancel(true);
                     Audio62950.this.getinfoTask = null;
                     Audio62950.this.gettingTrackInfo = null;
                     Audio62950.this.removeDialog(3);
                  }
               }
            });
            break;
         default:
            dialog = super.onCreateDialog(dialogId);
            break;
      }

      return dialog;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * The menu is built from the options layout. Share is kept only when enabled, and refresh only
    * when needRefresh is set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (!this.showShareOption) {
         menu.removeItem(R.id.share);
      } else {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }

      if (!this.needRefresh) {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      } else {
         this.refreshItem = menu.findItem(R.id.refresh);
         // A spinner requested before the menu existed is started now that refreshItem is
         // available.
         if (this.refreshSpinning) {
            this.startRefresh();
         }
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Returns true for the items handled here; anything else, including the two shuffle choices,
    * falls through to the base class after any action taken.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            // The list position is saved first so that refreshList can scroll back to it once the
            // expanded list arrives.
            this.saveListPosition();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.repeat_mode_all:
            // The repeat choices apply only while a playlist exists; otherwise the item is passed
            // on to the base class.
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.share: {
            String text = "";
            // Share text is chosen in order: the service's now-playing text plus the item URL when
            // it is a URL item, then the local current item, then a generic text naming the app.
            // For example, now-playing "Song A" on a URL item gives the listening_to text for
            // "Song A", a space, then the URL.
            if (this.player != null && this.player.hasTrack()) {
               String nowPlaying = this.player.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                  text = this.getString(R.string.listening_to, nowPlaying);
               }

               AudioItem currentItem = this.player.getCurrentItem();
               if (currentItem != null && currentItem.isUrl()) {
                  if (text.length() > 0) {
                     text = text + " ";
                  }

                  text = text + currentItem.url;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               // Used when the service has no track but this list has a current index other than
               // -1.
               text = this.buildListeningText(this.playlist.getCurrentItem());
            }

            // An empty text falls back to listening_to with the app name.
            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getName(this, this.accentColor)) : text;
            // A plain ACTION_SEND with text lets the user choose any app that accepts shared text.
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(intent);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
            handled = false;
            break;
         case R.id.stop:
            if (this.player != null) {
               this.startService(new Intent(this.player.getStopAction(), (Uri)null, this, this.player.getClass()));
            }
            handled = true;
            break;
         default:
            handled = false;
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Ticks the submenu entries that match the current modes. A repeat mode outside ONE_TRACK and
    * ALL_TRACKS ticks the off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if (shuffleMenu != null) {
            MenuItem checkedItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem checkedItem = repeatMenu.findItem(checkedId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * A builder playlist with the path, modes and id is published to the manager, but without
    * resource arrays, which travel as intent extras instead. The manager is asked to save the file
    * after expanding, and the refresh spinner starts at once.
    */
   private void expandPlaylist() {
      // Built on the application context, like the cache intents; startService is still called on
      // the activity.
      Intent intent = new Intent("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio62950_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.path = "Audio62950/playlist_5";
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.id = this.getClass().getName();
      Audio62950_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILES_RES_ID", R.array.Audio62950_track_files);
      intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio62950_track_titles);
      intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio62950_track_descriptions);
      intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio62950_track_types);
      intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62950_playlist.json");
      intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      // The spinner stops when the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
      // arrives, or in onStop.
      this.startRefresh();
   }

   /**
    * maxAge is in milliseconds. The manager replies with a local broadcast, and
    * PlaylistManagerReceiver expands the list when the reply is PLAYLIST_NOT_LOADED.
    */
   private void startPlaylistLoad(long maxAge) {
      Intent intent = new Intent("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.action.LOAD", (Uri)null, this, Audio62950_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62950_playlist.json");
      intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * The preference file for the shuffle and repeat modes. The list scroll position goes to the
    * activity's own getPreferences file instead.
    */
   private SharedPreferences getAppPrefs() {
      return this.getSharedPreferences("com.mivorio.dev452380.app468728.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The stored mode takes priority. Because getString supplies OFF as a default, any non-null
    * preferences object yields a mode, and the playlist and player fallbacks apply only when no
    * preferences are available.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode storedMode = this.getStoredRepeatMode();
      Playlist.RepeatMode mode = storedMode;
      if (storedMode == null) {
         if (this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if (this.player != null) {
            mode = this.player.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   private Playlist.RepeatMode getStoredRepeatMode() {
      SharedPreferences prefs = this.getAppPrefs();
      Playlist.RepeatMode mode;
      if (prefs != null) {
         // The stored value is always written with name(), so valueOf turns it back into the same
         // constant.
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }

      return mode;
   }

   /**
    * The new mode is applied to the service, the local playlist, the indicator and the preferences
    * in that order; the toast is optional.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      if (this.player != null) {
         this.player.setRepeatMode(repeatMode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = this.getAppPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            // commit writes synchronously, so a getRepeatMode call right after reads the new
            // value.
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   /**
    * OFF shows the plain repeat icon in the muted indicator colour. ONE_TRACK shows the repeat-one
    * icon and ALL_TRACKS the plain icon, both ending tinted with textColor, so "on" is shown by
    * the brighter tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         switch (repeatMode) {
            case OFF:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               int primaryColor = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
               indicator.setColorFilter(primaryColor);
               indicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Works the same way as getRepeatMode: the stored value wins, with SEQUENTIAL as its default,
    * and the other fallbacks apply only without preferences.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode storedMode = this.getStoredShuffleMode();
      Playlist.ShuffleMode mode = storedMode;
      if (storedMode == null) {
         if (this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if (this.player != null) {
            mode = this.player.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * PLAYLIST_MODE holds the shuffle mode's enum name, written by setShuffleMode.
    */
   private Playlist.ShuffleMode getStoredShuffleMode() {
      SharedPreferences prefs = this.getAppPrefs();
      return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * The local list is reshuffled when shuffle is turned on; turning it off only sets the mode on
    * the list.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if (this.player != null) {
         servicePlaylist = this.player.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         // The service list is shuffled separately only when hasSameOrder reports a different
         // order from the local list, or when there is no local list. When the service holds the
         // local list itself, the shuffle just done already covers it.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = this.getAppPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   /**
    * SEQUENTIAL uses the muted indicator colour. SHUFFLE changes only the tint to textColor and
    * keeps whatever drawable is already set.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               indicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * True only with a bound cache service, a non-empty local path, and a file existing at the path
    * the service maps it to.
    */
   private boolean hasCachedFile(String localPath) {
      return this.cacheService != null && localPath != null && localPath.length() > 0
            && new File(this.cacheService.getCachedPath(localPath)).exists();
   }

   /**
    * For example, with lastBadUrl "u1", the URL "u1" gives false and "u2" gives true; a null URL
    * always gives false.
    */
   private boolean isNewUrl(String uriString) {
      boolean isNew;
      if (uriString != null && !uriString.equals(this.lastBadUrl)) {
         isNew = true;
      } else {
         isNew = false;
      }

      return isNew;
   }

   /**
    * Request code 50 is the return from the write-settings screen. When the right was granted, the
    * pending request continues with the storage permission step; otherwise it is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            // The continuation needs both pending values, which requestWriteSettings stored before
            // opening the screen.
            if (this.pendingType != -1 && this.pendingPosition != -1) {
               this.requestAudioSetting(this.pendingType, this.pendingPosition);
            }
         } else {
            this.pendingType = -1;
            this.pendingPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Context menu items encode the action in the group id and the list position in the item id.
    * Unknown groups and an item id of -1 go to the base class, and every handled group returns
    * true even when nothing was done.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      if (itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }

      int groupId = menuItem.getGroupId();
      switch (groupId) {
         // Groups 1 to 3 need the write-settings right before the storage permission. Each one is
         // ignored when its show flag is off.
         case 1:
            if (this.showRingtoneItem) {
               if (this.canWriteSettings()) {
                  this.requestAudioSetting(1, itemId);
               } else {
                  this.requestWriteSettings(1, itemId);
               }
            }
            break;
         case 2:
            if (this.showNotificationItem) {
               if (this.canWriteSettings()) {
                  this.requestAudioSetting(2, itemId);
               } else {
                  this.requestWriteSettings(2, itemId);
               }
            }
            break;
         case 3:
            if (this.showAlarmItem) {
               if (this.canWriteSettings()) {
                  this.requestAudioSetting(3, itemId);
               } else {
                  this.requestWriteSettings(3, itemId);
               }
            }
            break;
         // Shares the chosen row rather than the current track, with the same app-name fallback as
         // the toolbar share.
         case 4:
            if (this.showShareItem) {
               Intent shareIntent = null;
               if (this.playlist != null) {
                  AudioItem item = this.playlist.getItem(itemId);
                  if (item != null) {
                     String text = this.buildListeningText(item);
                     String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getName(this, this.accentColor)) : text;
                     shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null) {
                  this.startActivity(shareIntent);
               }
            }
            break;
         // Stores the item and opens the progress dialog; onPrepareDialog then starts the fetch
         // for it.
         case 6:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if (item != null) {
                  this.gettingTrackInfo = item;
                  this.showDialog(3);
               }
            }
            break;
         // Download-then-play: an AudioService play intent for this position is wrapped in a
         // PendingIntent and given to the cache service, which can fire it when the download
         // completes. Live and non-cacheable items are skipped.
         case 11:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if (item != null && item.isCacheable() && !item.type.isLive()) {
                  // Each PendingIntent gets its own request code from IdGenerator. PendingIntents
                  // whose intents differ only in extras are otherwise treated as the same one, and
                  // a later one would reuse the earlier one's extras.
                  int requestCode = IdGenerator.nextId();
                  Playlist list = this.playlist;
                  String title = item.title;
                  Intent playIntent = new Intent("com.mivorio.dev452380.app468728.audio.action.PLAY", (Uri)null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
                  if (list != null) {
                     playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_ID", list.id);
                  }

                  playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_MANAGER_PREFIX", Audio62950_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev452380.app468728.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio62950_PlaylistManager.createLoadIntent(this, "Audio62950_playlist.json");
                  // A nested PendingIntent is attached so the playlist file can be reloaded
                  // through the manager when the play intent runs.
                  playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                  PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (pendingIntent != null) {
                     // Without a bound service the same request goes through a DOWNLOAD intent
                     // carrying the URL, AUTOPLAY true and the play PendingIntent.
                     if (this.cacheService != null) {
                        this.cacheService.startDownload(item.url, false, true, pendingIntent);
                     } else {
                        Intent intent = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", item.url);
                        intent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY_INTENT", pendingIntent);
                        this.startService(intent);
                     }

                     getEventName();
                     this.getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // Download only, with no autoplay: done directly through the bound service, or otherwise
         // through a DOWNLOAD intent with AUTOPLAY false.
         case 12:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if (item != null && item.isCacheable() && !item.type.isLive()) {
                  if (this.cacheService == null) {
                     Intent intent = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", item.url);
                     intent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", false);
                     this.startService(intent);
                  } else {
                     this.cacheService.downloadIfNeeded(item.url);
                  }
               }
            }
            break;
         // Cancelling needs the bound service; without one the choice does nothing.
         case 13:
            if (this.playlist != null && this.cacheService != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if (item != null) {
                  this.cacheService.cancelDownload(item.url);
               }
            }
            break;
         // Both groups play the chosen row.
         case 14:
         case 15:
            this.playTrack(itemId);
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
         // Pause and stop act only when the service plays this list and the row is its current
         // track; a command for any other row is ignored.
         case 16:
            if (this.player != null && this.playlist != null
                  && this.playlist.isSamePlaylist(this.player.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.player.startIndex = 0;
               this.player.setAutoPlay(false);
               this.startService(new Intent(this.player.getPauseAction(), (Uri)null, this, this.player.getClass()));
            }
            break;
         case 17:
            if (this.player != null && this.playlist != null
                  && this.playlist.isSamePlaylist(this.player.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.player.startIndex = 0;
               this.player.setAutoPlay(false);
               this.startService(new Intent(this.player.getStopAction(), (Uri)null, this, this.player.getClass()));
            }
            break;
         // Rewind to the start: for the service's current track both the player position and the
         // cached progress go to 0, and for any other row only the cached progress does. The rows
         // are redrawn only when something was reset.
         case 18:
            if (this.player != null && this.playlist != null) {
               boolean changed = false;
               if (this.playlist.isSamePlaylist(this.player.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.player.startIndex = 0;
                  this.player.setAutoPlay(false);
                  this.player.seekTo(0);
                  if (this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.urlAt(itemId), 0);
                  }

                  changed = true;
               } else if (this.cacheService != null) {
                  // Without a bound cache service a row that is not current cannot be reset, so
                  // changed stays false and nothing is redrawn.
                  this.cacheService.setProgress(this.playlist.urlAt(itemId), 0);
                  changed = true;
               }

               if (changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if (item != null) {
                  if (this.cacheService == null) {
                     Intent intent = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", item.url);
                     this.startService(intent);
                  } else {
                     this.cacheService.deleteCached(item.url);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(menuItem);
      }

      return true;
   }

   /**
    * Saves the scroll position each time the screen leaves the foreground, which refreshList later
    * restores.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.saveListPosition();
      this.retainingInstance = false;
   }

   /**
    * -1 means no row is fully visible, as with an empty list, and 0 is stored instead.
    * getPreferences(MODE_PRIVATE) is this activity's private file.
    */
   private void saveListPosition() {
      if (this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1) {
            position = 0;
         }

         SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", position);
               // The player state and current track are written only when a playlist exists;
               // listIndex is always written.
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }

      }
   }

   /**
    * Scrolls back to the saved first visible row, or row 0 when nothing was saved. refreshList
    * calls it after each adapter change.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int position = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(position);
         }

      }
   }

   /**
    * The request code is the menu type; 3 (alarm) is mapped to sound type 4. Only a grant leads to
    * setAudioAs.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAudioAs(this.pendingPosition, 1);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAudioAs(this.pendingPosition, 2);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAudioAs(this.pendingPosition, 4);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // The pending request is cleared whatever the outcome, including request codes passed on to
      // the base class.
      this.pendingType = -1;
      this.pendingPosition = -1;
   }

   /**
    * Coming back from the stopped state, an expandable list is brought up to date: an EXPANDED
    * status starts a new expansion and SAVED reloads the file with a one-day max age. Other
    * statuses cause no action.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Audio62950_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            this.startPlaylistLoad(86400000L);
         }
      }

   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Binds both services once per start cycle, registers the three local receivers, and draws the
    * controls from whatever player reference is held. onServiceConnected draws them again when the
    * binding completes.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      // Both bindings are made together under the single bindRequested guard, and onStop clears
      // that guard once it has unbound.
      if (!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev452380.app468728.audio.action.START", (Uri)null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
         this.bindService(new Intent("com.mivorio.dev452380.app468728.AudioCache.action.START", (Uri)null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // onStop unregisters each receiver and nulls it, so every start registers a fresh one and a
      // receiver is never registered twice.
      if (this.audioReceiver == null) {
         IntentFilter audioFilter = new IntentFilter("com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.mivorio.dev452380.app468728.broadcast.ERROR");
         audioFilter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if (this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
         }
      }

      if (this.ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.mivorio.dev452380.app468728.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if (this.playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
         }
      }

      this.updatePlayerUi();
   }

   /**
    * The reverse of onStart: the playlist file is saved, the sync task is cancelled, both services
    * are unbound, the receivers are unregistered, and the cached views are dropped so they are
    * looked up again.
    */
   @Override
   public void onStop() {
      super.onStop();
      // The paused blink rests while the screen is away; onServiceConnected starts it again.
      this.stopBlinking();
      // Saving is skipped while the manager is saving or expanding.
      if (this.playlistExpandable && !Audio62950_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylistFile();
      }

      // A cancelled task skips its list redraw in onPostExecute, and its loop stops at the next
      // cancellation check.
      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if (this.serviceBound || this.bindRequested) {
         this.unbindService(this.audioConnection);
         this.serviceBound = false;
      }

      if (this.cacheBound || this.bindRequested) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
         this.bindRequested = false;
      }

      if (this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // titleView and seekBar are dropped so the next use looks them up again.
      this.titleView = null;
      this.seekBar = null;
      this.stopRefresh();
   }

   /**
    * Cancels any running metadata fetch and drops the item and the player reference before the
    * base class tears down.
    */
   @Override
   public void onDestroy() {
      if (this.getinfoTask != null) {
         this.getinfoTask.cancel(true);
         this.getinfoTask = null;
      }

      this.gettingTrackInfo = null;
      this.player = null;
      super.onDestroy();
   }

   /**
    * Writes the keys that onCreate reads back. The scroll offset is read from the live ScrollView
    * only while dialog 2 is showing; otherwise the last stored scrollY is not written.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.gettingTrackInfo != null) {
         outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
      }

      outState.putString("LastBad7Html", this.lastBadUrl);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.infoView != null) {
         View scrollView = this.infoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.scrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.scrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackTitle);
      outState.putString("TrackInfoAlbum", this.trackAlbum);
      outState.putString("TrackInfoArtist", this.trackArtist);
      outState.putString("TrackInfoYear", this.trackYear);
      outState.putString("TrackInfoShoutcast", this.trackShoutcast);
      outState.putString("TrackInfoDescription", this.trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
      outState.putBoolean("NeedRefreshAction", this.needRefresh);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    */
   @Override
   public final void onItemClick(int position) {
      if (position < 0) {
         return;
      }

      this.playTrack(position);
      getEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Each entry uses the action as its group id and the row position as its item id, which
    * onContextItemSelected reads back. Nothing is added for an invalid position.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry is also left out on devices without a phone, since setAudioAs would
         // refuse it there.
         if (this.showRingtoneItem && this.hasPhone()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
         }

         if (this.showNotificationItem) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }

         if (this.showAlarmItem) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }

         if (this.showShareItem) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
         }

      }
   }

   /**
    * The local current index is set first so the list shows the new row even when playback cannot
    * start. Playback requires an adapter row at that position and a player; the service then
    * receives this playlist and a play intent for the position.
    */
   private void playTrack(int position) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if ((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && this.player != null) {
         this.player.setPlaylist(this.playlist);
         this.player.startIndex = 0;
         this.player.setAutoPlay(false);
         Intent intent = new Intent(this.player.getPlayAction(), (Uri)null, this, this.player.getClass());
         intent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", position);
         this.startService(intent);
         // Cleared so that the next setTrackTitle looks the view up again.
         this.titleView = null;
         // With a play request made but no binding, the same intent is used to bind, and
         // onServiceConnected then refreshes the controls.
         if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updatePlayerUi();
         }
      }

   }

   // hands the loaded playlist to the service, keeping the current track if the service is playing an equivalent list
   private void mergePlaylist(Playlist newPlaylist) {
      // When the service's list matches the current one, only the player state is copied into the
      // new list. When it differs and is not even the same playlist as the new one, the method
      // returns without handing anything over.
      if (this.player != null && newPlaylist != null) {
         Playlist servicePlaylist = this.player.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkState();
            if (!servicePlaylist.matches(this.playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The service's index is kept when it still points at the player's current item.
               // Otherwise the item is searched for in the new list, first as an item and then by
               // URL; for example, a track at 3 in the old list that sits at 5 in the new one
               // gives 5.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.player.getCurrentItem())) {
                  AudioItem currentItem = this.player.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOf(currentItem.url);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1 or out of range leaves the new list's current index unchanged.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // Copies the player's state so the list's rows reflect the current playback.
            newPlaylist.playerState = this.player.getState();
         }

         this.player.setPlaylist(newPlaylist);
         this.player.startIndex = 0;
      }
   }

   /**
    * Runs in the background to reconcile each playlist item's cache record with the files on disk
    * and the player's state. It returns whether any record changed, so that onPostExecute redraws
    * the list only when needed.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Set by the cache connection before execute; every field doInBackground reads is reached
       * through it.
       */
      Audio62950 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist list = this.activity.playlist;
         boolean changed = false;
         // Without a playlist or a bound cache service nothing is reconciled and false is
         // returned.
         if (list != null && this.activity.cacheService != null) {
            boolean cacheEnabled = NetworkChecker.isCacheEnabled();
            boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
            if (this.activity.player != null) {
               boolean playingThisList = this.activity.playlist.isSamePlaylist(this.activity.player.getPlaylist());
               // When the service plays another list, the empty item stands in for the current
               // track in the isSame comparisons.
               AudioItem currentItem = playingThisList ? this.activity.player.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.url;
                     boolean isCurrent = item.isSame(currentItem);
                     // Records that are not ready are skipped for the keep and download checks;
                     // the current-track state update below still runs for them.
                     if (this.activity.cacheService.isReady(url)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                        // A kept record loses keep when caching is disabled or its file is
                        // missing. A DOWNLOADED record gains keep when its file exists and caching
                        // is on, and otherwise goes back to NONE.
                        if (cacheItem.keep) {
                           if (!(cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName))) {
                              this.activity.cacheService.setKeep(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                              this.activity.cacheService.setKeep(url, true);
                           } else {
                              this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // QUEUED items restart their download when downloads are allowed, except
                        // for live or non-cacheable items. A PLAYING or STREAMING record that is
                        // not the service's current track is set to STOPPED.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() && !item.type.isLive()) {
                              this.activity.cacheService.downloadIfNeeded(item.url);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
                           // This clears playback states left on records by earlier playback.
                           this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's record follows the player: STREAMING or PLAYING while
                     // playing, depending on isStreaming, and PAUSED while paused. In any other
                     // state the record is left as it is.
                     if (playingThisList && isCurrent) {
                        CacheItem.CacheState newState;
                        if (this.activity.player.isPlaying()) {
                           if (this.activity.player.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!this.activity.player.isPaused()) {
                              continue;
                           }

                           newState = CacheItem.CacheState.PAUSED;
                        }

                        this.activity.cacheService.setStatus(url, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a player only the keep and downloaded reconciliation runs. Queued
               // downloads and playback states are left unchanged.
               int count = this.activity.playlist.size();
               changed = false;

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.url;
                     if (this.activity.cacheService.isReady(url)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                        // A kept record whose file is still present needs no change; any other
                        // case below counts as a change.
                        if (cacheItem.keep) {
                           if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                              continue;
                           }

                           this.activity.cacheService.setKeep(url, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                              this.activity.cacheService.setKeep(url, true);
                           } else {
                              this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if (this.activity.playlist != null) {
            AudioCacheService cacheService = this.activity.cacheService;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * result is the boxed boolean from doInBackground. The list is redrawn only when the task
       * was not cancelled and something changed.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * The manager reads the playlist from its static current slot, so the slot is filled before the
    * SAVE intent is sent.
    */
   private void savePlaylistFile() {
      Intent intent = new Intent("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.action.SAVE", (Uri)null, this, Audio62950_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62950_playlist.json");
      Audio62950_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Expands the refresh action view when the menu item exists. Otherwise refreshSpinning is set,
    * so that onCreateOptionsMenu starts the animation once the item exists.
    */
   private void startRefresh() {
      boolean pending;
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         pending = false;
      } else {
         pending = true;
      }

      this.refreshSpinning = pending;
   }

   private void stopRefresh() {
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.refreshSpinning = false;
   }

   /**
    * The first call installs the adapter and later calls swap in the new playlist. The saved
    * scroll position is restored each time.
    */
   private void refreshList() {
      if (this.recyclerView == null) {
         return;
      }

      if (this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio62950));
      } else {
         AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      this.restoreListPosition();
      // A pending autoplay runs only when the service is stopped, or paused on a different list;
      // for example, a service paused on this same list leaves the track unplayed but still clears
      // autoPlayTrack.
      if (this.playlist != null && this.player != null) {
         if (this.autoPlayTrack >= 0) {
            boolean sameList = this.playlist.isSamePlaylist(this.player.getPlaylist());
            // The same stopped-or-paused-elsewhere test guards the play-first case below, so
            // active playback is never replaced from here.
            if (this.player.isStopped() || this.player.isPaused() && !sameList) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            if (!this.playFirstOnConnect) {
               return;
            }

            boolean sameList = this.playlist.isSamePlaylist(this.player.getPlaylist());
            if (this.player.isStopped() || this.player.isPaused() && !sameList) {
               this.playTrack(0);
            }
         }

         this.playFirstOnConnect = false;
      }

   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev452380.app468728.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Empty or null text is ignored. A single Toast is created once and updated, so a fast series
    * of mode changes shows only the latest message.
    */
   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * The blink may have left the label INVISIBLE, so it is forced VISIBLE after stopping. Nothing
    * happens before the label has been looked up.
    */
   private void stopBlinking() {
      if (this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * May be called from a fetch callback. The task fields are cleared at once, and the dialog work
    * is posted to the UI thread, where the progress dialog is removed and dialog 2 opens with
    * fresh text.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      this.getinfoTask = null;
      this.gettingTrackInfo = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio62950.this.removeDialog(3);
               String newline;
               // Both a null result and the shared empty instance count as "no metadata", which
               // shows only the item title and an empty trackShoutcast section.
               if (metadata != null && metadata != TrackMetadata.empty()) {
                  newline = System.getProperty("line.separator");
                  if (metadata.getSongTitle().length() > 0) {
                     Audio62950.this.trackTitle = item.title + newline + newline + metadata.getSongTitle();
                  } else {
                     Audio62950.this.trackTitle = item.title;
                  }

                  String status;
                  // A non-zero status shows the online text and zero the offline text. The
                  // listener counts and the bitrate follow, one per line.
                  if (metadata.status != 0) {
                     status = Audio62950.this.getString(R.string.metadata_status_online);
                  } else {
                     status = Audio62950.this.getString(R.string.metadata_status_offline);
                  }

                  String details = status + newline + Audio62950.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + Audio62950.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + Audio62950.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline + Audio62950.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                  Audio62950.this.trackShoutcast = details;
               } else {
                  Audio62950.this.trackTitle = item.title;
                  Audio62950.this.trackShoutcast = "";
               }

               // Artist, album and year are emptied so that onPrepareDialog hides those sections;
               // the description comes from the item.
               Audio62950.this.trackArtist = "";
               Audio62950.this.trackAlbum = "";
               Audio62950.this.trackYear = "";
               Audio62950.this.trackDescription = item.description;
               Audio62950.this.scrollY = 0;
               Audio62950.this.showingTrackInfo = true;
               Audio62950.this.showDialog(2);
               // Only a null result marks the URL as bad; an empty result does not, so isNewUrl
               // will still allow that URL another fetch.
               if (metadata == null) Audio62950.this.lastBadUrl = item.url;
            }
         });
      }

   }

   /**
    * Builds the share text for one item. With title "Song", album "Alb" and year "1999" it gives
    * "Song (Alb, 1999)"; with only an artist it gives "Song (Art)". URL items get a space and the
    * URL appended. An item without a title uses its URL alone, and the result is wrapped in
    * listening_to, or empty when there is nothing to show.
    */
   private String buildListeningText(AudioItem item) {
      String text = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbumTitle = album != null && album.length() > 0;
            boolean hasArtistName = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Details in parentheses are added only when at least one of album, artist or year is
            // present.
            if (hasAlbumTitle || hasArtistName || hasYear) {
               String details = title + " (";
               if (hasAlbumTitle) {
                  details = details + album;
                  if (hasArtistName) {
                     details = details + ", " + artist;
                  }

                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (!hasArtistName) {
                  if (hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + artist;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            if (item.isUrl()) {
               text = (title.length() > 0 ? title + " " : title) + item.url;
            } else {
               text = title;
            }
         } else {
            String url = item.url;
            if (url != null && url.length() > 0) {
               text = item.url;
            }
         }
      }

      // Nothing to say yields "", which lets callers fall back to the app-name text.
      return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
   }

   /**
    * True only when both sides exist and the service's list is the same playlist as this one. Most
    * UI updates and all receiver work depend on it.
    */
   private boolean isPlayingThisList() {
      return this.player != null && this.playlist != null && this.playlist.isSamePlaylist(this.player.getPlaylist());
   }

   /**
    * Before API 23 (M) apps did not need this runtime right, so the check passes.
    */
   private boolean canWriteSettings() {
      boolean canWrite;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }

      return canWrite;
   }

   /**
    * PHONE_TYPE_NONE marks a device without a voice radio; there setAudioAs refuses ringtones and
    * the ringtone menu entry is left out.
    */
   private boolean hasPhone() {
      TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having a phone.
      return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Compares against Environment.MEDIA_MOUNTED, whose value is "mounted", meaning external
    * storage is readable and writable.
    */
   private static boolean isStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * Receives the service's local broadcasts, and all of them are ignored while the service plays
    * another list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!Audio62950.this.isPlayingThisList()) {
            return;
         }

         String extra;
         // State changes update the controls and then redraw the rows so the current row shows the
         // new state.
         if ("com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED".equals(action)) {
            extra = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.STATE");
            intent.getIntExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlayerState.valueOf(extra)) {
               // Preparing shows the track title and the pause button and resets the progress
               // before any position arrives.
               case Preparing:
                  if (Audio62950.this.player != null) {
                     Audio62950.this.setTrackTitle(Audio62950.this.player.getNowPlayingText());
                  }

                  Audio62950.this.updatePlayButtons(true);
                  Audio62950.this.stopBlinking();
                  if (Audio62950.this.seekBar != null) {
                     Audio62950.this.seekBar.setProgress(0);
                  }

                  Audio62950.this.setCurrentTime("0:00");
                  break;
               // The seek bar may have been dropped by onStop, so it is looked up again. A real
               // title is cleared to blank, while the no_track placeholder is kept.
               case Stopped:
                  if (Audio62950.this.seekBar == null) {
                     Audio62950.this.seekBar = (SeekBar)Audio62950.this.findViewById(R.id.seekbar);
                  }

                  if (Audio62950.this.seekBar != null) {
                     Audio62950.this.seekBar.setProgress(0);
                  }

                  Audio62950.this.setCurrentTime("0:00");
                  Audio62950.this.updatePlayButtons(false);
                  Audio62950.this.stopBlinking();
                  if (Audio62950.this.statusText != null && !Audio62950.this.statusText.equals(Audio62950.this.getString(R.string.no_track))) {
                     Audio62950.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Audio62950.this.updatePlayerUi();
                  Audio62950.this.updatePlayButtons(true);
                  Audio62950.this.stopBlinking();
                  break;
               // Paused shows play and starts the blinking time label; Playing and Preparing stop
               // the blink.
               case Paused:
                  Audio62950.this.updatePlayButtons(false);
                  if (Audio62950.this.blinker != null) {
                     Audio62950.this.blinker.start();
                  }
                  break;
               default:
                  break;
            }

            // The rows are redrawn for every state change, including states without a case above.
            RecyclerView.Adapter adapter = Audio62950.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED".equals(action)) {
            if (Audio62950.this.seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev452380.app468728.extra.SEEK_POSITION", 0);
               Audio62950.this.seekBar.setProgress(position);
               Audio62950.this.setCurrentTime(TimeFormatter.format(position));
            }
         } else if ("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // An empty or missing text becomes the no_track placeholder. While the service is
            // stopped and a real title was shown, incoming text is replaced with blank so the
            // stopped screen stays empty.
            extra = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.NOW_PLAYING_TEXT");
            if (extra != null && extra.length() != 0) {
               if (Audio62950.this.player != null && Audio62950.this.player.getState() == AudioService.PlayerState.Stopped
                     && Audio62950.this.statusText != null && !Audio62950.this.statusText.equals(Audio62950.this.getString(R.string.no_track))) {
                  extra = "";
               }
            } else {
               extra = Audio62950.this.getString(R.string.no_track);
            }

            Audio62950.this.setTrackTitle(extra);
         } else if (!"com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED".equals(action)
               && "com.mivorio.dev452380.app468728.broadcast.ERROR".equals(action)) {
            // TRACK_CHANGED needs no action here. An ERROR shows its message in the title line
            // when one is present.
            String message = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.ERROR_MESSAGE");
            if (message != null) {
               Audio62950.this.setTrackTitle(message);
            }
         }

      }
   }

   /**
    * Handles the manager's replies. A loaded or expanded list replaces this screen's list and is
    * passed to the service, a missing saved list starts an expansion, and a failed expansion stops
    * the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced, so it compares the service's list with the
            // old local list. A service with no list also counts as playing this one.
            boolean playingThisList = Audio62950.this.player != null && (Audio62950.this.player.getPlaylist() == null || Audio62950.this.player.getPlaylist().isSamePlaylist(Audio62950.this.playlist));
            Playlist.RepeatMode repeatMode = Audio62950.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio62950.this.getShuffleMode();
            Playlist loaded = Audio62950_PlaylistManager.getCurrentPlaylist();
            // The stored modes are put on the loaded list before mergePlaylist, so the service
            // receives a list that already carries them.
            if (loaded != null) {
               Audio62950.this.playlist = loaded;
               Audio62950.this.playlist.repeatMode = repeatMode;
               Audio62950.this.playlist.shuffleMode = shuffleMode;
               Audio62950.this.mergePlaylist(Audio62950.this.playlist);
               Audio62950.this.refreshList();
               Audio62950.this.updateShuffleIndicator(Audio62950.this.getShuffleMode());
               Audio62950.this.updateRepeatIndicator(Audio62950.this.getRepeatMode());
               Audio62950.this.savePlaylistFile();
               // A service that had this list, or none, receives the new instance even when
               // mergePlaylist returned early.
               if (playingThisList) {
                  Audio62950.this.player.setPlaylist(Audio62950.this.playlist);
                  Audio62950.this.player.startIndex = 0;
               }

               Audio62950.this.updatePlayerUi();
               // Resumes the paused-state blink when the service is paused on the list that has
               // just been installed.
               if (Audio62950.this.player != null && Audio62950.this.isPlayingThisList()
                     && Audio62950.this.player.getState() == AudioService.PlayerState.Paused) {
                  if (Audio62950.this.blinker != null) {
                     Audio62950.this.blinker.start();
                  }
               }
            }
         } else if ("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no usable saved list, the playlist is rebuilt by expansion, which also starts
            // the spinner.
            Audio62950.this.expandPlaylist();
         } else if ("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Works like PLAYLIST_LOADED, except that the list is not saved here and the spinner
            // stops even when no list came back.
            boolean playingThisList = Audio62950.this.player != null && (Audio62950.this.player.getPlaylist() == null || Audio62950.this.player.getPlaylist().isSamePlaylist(Audio62950.this.playlist));
            Playlist.RepeatMode repeatMode = Audio62950.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio62950.this.getShuffleMode();
            Playlist expanded = Audio62950_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
               Audio62950.this.playlist = expanded;
               Audio62950.this.playlist.repeatMode = repeatMode;
               Audio62950.this.playlist.shuffleMode = shuffleMode;
               Audio62950.this.mergePlaylist(Audio62950.this.playlist);
               Audio62950.this.refreshList();
               Audio62950.this.updateShuffleIndicator(Audio62950.this.getShuffleMode());
               Audio62950.this.updateRepeatIndicator(Audio62950.this.getRepeatMode());
               if (playingThisList) {
                  Audio62950.this.player.setPlaylist(Audio62950.this.playlist);
                  Audio62950.this.player.startIndex = 0;
               }
            }

            Audio62950.this.stopRefresh();
         } else if (!"com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only an ERROR_EXPANDING status stops the spinner; a missing status extra is ignored.
            String statusName = intent.getStringExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_EXPANDING:
                     Audio62950.this.stopRefresh();
                     break;
                  default:
                     break;
               }
            }
         }

      }
   }

}
