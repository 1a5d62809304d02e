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

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   private static boolean enabled = true;
   private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   int accentColor = -1;
   int scrollY;
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   private View infoView;
   private int toolbarColor;

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      // -1 means no swatch; the controls keep their background, but applyColors still runs so the
      // text color updates.
      if (swatchColor != -1) {
         this.toolbarColor = swatchColor;
         LinearLayout var3 = (LinearLayout)this.findViewById(R.id.music_controls);
         if (var3 != null) {
            var3.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyColors(textColor);
   }

   boolean showingTrackInfo;
   AudioItem gettingTrackInfo;
   ResultTask getinfoTask;
   volatile String lastBadUrl;
   private String statusText;
   private boolean playlistExpandable;
   private boolean playFirstOnConnect;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;
   private boolean refreshSpinning;
   private boolean needRefresh;
   private Playlist playlist;
   private AudioService player;
   private boolean serviceBound = false;
   /**
    * Binding callback. The player is assigned before updatePlayerUi, since every UI path reads it.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // The service reference is read through serviceRef.get(). The code below tests player for
         // null rather than assuming a value came back.
         Audio62950.this.player = (AudioService)((ServiceBinder)binder).serviceRef.get();
         Audio62950.this.serviceBound = true;
         Audio62950.this.updatePlayerUi();
         // The paused state existed before this binding, so the blinker is started here rather
         // than waiting for a Paused broadcast.
         if (Audio62950.this.player != null && Audio62950.this.isPlayingThisList()
               && Audio62950.this.player.getState() == AudioService.PlayerState.Paused) {
            if (Audio62950.this.blinker != null) {
               Audio62950.this.blinker.start();
            }
         }

         // If the service already holds a non-empty list with the same identity, its instance is
         // adopted so screen and service share index and order. If the service's list is null or
         // empty, this screen's list is pushed instead. A different non-empty list is left alone.
         if (Audio62950.this.playlist != null && Audio62950.this.player != null) {
            Playlist var4 = Audio62950.this.player.getPlaylist();
            if (var4 != null && var4.size() != 0) {
               if (Audio62950.this.playlist.isSamePlaylist(var4)) {
                  Audio62950.this.playlist = var4;
                  // Every setPlaylist in this class is followed by seekOffset = 0, and most also
                  // turn auto-play off. Keep the pairing when adding new hand-overs.
                  Audio62950.this.player.startIndex = 0;
                  Audio62950.this.player.setAutoPlay(false);
                  AudioListAdapter var3 = (AudioListAdapter)Audio62950.this.recyclerView.getAdapter();
                  if (var3 != null) {
                     var3.setPlaylist(var4);
                  }
               }
            } else {
               Audio62950.this.player.setPlaylist(Audio62950.this.playlist);
               Audio62950.this.player.startIndex = 0;
               Audio62950.this.player.setAutoPlay(false);
            }

            // A pending autoPlayTrack from the launch intent wins over playFirstOnConnect. Both
            // are cleared so a later reconnect does not start playback again.
            if (Audio62950.this.autoPlayTrack >= 0) {
               Audio62950.this.playTrack(Audio62950.this.autoPlayTrack);
               Audio62950.this.autoPlayTrack = -1;
               Audio62950.this.playFirstOnConnect = false;
            } else if (Audio62950.this.playFirstOnConnect) {
               Audio62950.this.playTrack(0);
               Audio62950.this.playFirstOnConnect = false;
            }
         }

         // The indicators are refreshed last because the mode getters may read the playlist or
         // player chosen above.
         Audio62950.this.updateShuffleIndicator(Audio62950.this.getShuffleMode());
         Audio62950.this.updateRepeatIndicator(Audio62950.this.getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // bindRequested stays true, so onStart does not issue a second bind while the original
         // binding is still held.
         Audio62950.this.serviceBound = false;
      }
   };
   private int pendingType = -1;
   private int pendingPosition = -1;
   private int textColor = -536870913;
   private PlayerType playerType = PlayerType.STREAM;
   private boolean blinkOn = false;
   private int lastRotation = -1;
   private int autoPlayTrack = -1;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private SeekBar seekBar;
   private boolean bindRequested = false;
   private int indicatorColor = -536870913;
   private CacheSyncTask cacheSyncTask;
   private AudioCacheService cacheService;
   private LocalBroadcastManager broadcastManager;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioReceiver;
   private boolean cacheBound;
   private Toast toast = null;
   private boolean showRingtoneItem = true;
   private boolean showNotificationItem = true;
   private boolean showAlarmItem = true;
   private boolean showShareItem = true;
   private boolean showShareOption = true;
   /**
    * Created while the activity is constructed on the main thread, so posted runnables run on the
    * UI thread.
    */
   private final Handler handler = new Handler();
   private CacheController cacheController;
   /**
    * The current cache file is set before the per-screen file is merged into it and deleted.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         Audio62950.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         Audio62950.this.cacheBound = true;
         Audio62950.this.cacheService.setCurrentFile("audio_cache.dat");
         Audio62950.this.cacheService.mergeAndDelete("Audio62950_cache.dat");
         Audio62950.this.cacheSyncTask = Audio62950.this.new CacheSyncTask();
         Audio62950.this.cacheSyncTask.activity = Audio62950.this;
         Audio62950.this.cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         Audio62950.this.cacheBound = false;
         Audio62950.this.cacheController = null;
      }
   };
   // toggles the current time view to make it blink while paused
   private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
      @Override
      public final void run() {
         if (Audio62950.this.currentTimeView != null) {
            TextView var1;
            int var2;
            // blinkOn true makes the view VISIBLE (0) and false INVISIBLE (4). INVISIBLE keeps the
            // view's space, so neighbouring views do not shift on each blink.
            if (Audio62950.this.blinkOn) {
               var1 = Audio62950.this.currentTimeView;
               var2 = 0;
            } else {
               var1 = Audio62950.this.currentTimeView;
               var2 = 4;
            }

            var1.setVisibility(var2);
            Audio62950.this.blinkOn = !Audio62950.this.blinkOn;
         }

      }
   });
   /**
    * Reschedules itself every 1000 ms only while the player is playing. Position -1 means none;
    * the seek bar clamps it to its minimum and the label shows "0:00".
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (Audio62950.this.player != null) {
            if (Audio62950.this.seekBar != null) {
               int var1 = Audio62950.this.player.getPosition();
               if (var1 != -1) {
                  Audio62950.this.seekBar.setProgress(var1);
                  Audio62950.this.setCurrentTime(TimeFormatter.format(var1));
               } else {
                  Audio62950.this.seekBar.setProgress(var1);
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
    * Commands go to the service as started-service intents, so playback keeps running after this
    * screen unbinds.
    */
   @Override
   public void onClick(View var1) {
      if (var1 != null) {
         int var2 = var1.getId();
         if (var2 == R.id.play) {
            if (this.player != null) {
               // Play hands this playlist to the service, replacing what it held, and starts at
               // the list's current index, or 0 without a list.
               this.player.setPlaylist(this.playlist);
               this.player.startIndex = 0;
               Intent var6 = new Intent(this.player.getPlayAction(), (Uri)null, this, this.player.getClass());
               int var7;
               if (this.playlist != null) {
                  var7 = this.playlist.getCurrentIndex();
               } else {
                  var7 = 0;
               }

               var6.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", var7);
               var6.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
               this.startService(var6);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if (var2 == R.id.pause) {
            if (this.player != null) {
               this.startService(new Intent(this.player.getPauseAction(), (Uri)null, this, this.player.getClass()));
            }
         } else if (var2 == R.id.stop) {
            if (this.player != null) {
               this.startService(new Intent(this.player.getStopAction(), (Uri)null, this, this.player.getClass()));
            }
         } else if (var2 == R.id.prev) {
            // While the service plays this list, prev and next go to it. Otherwise only the local
            // cursor moves and the rows redraw; nothing starts.
            if (this.isPlayingThisList()) {
               this.startService(new Intent(this.player.getPrevAction(), (Uri)null, this, this.player.getClass()));
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter var5 = this.recyclerView.getAdapter();
               if (var5 != null) {
                  var5.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (var2 == R.id.next) {
            if (this.isPlayingThisList()) {
               this.startService(new Intent(this.player.getNextAction(), (Uri)null, this, this.player.getClass()));
            } else if (this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter var4 = this.recyclerView.getAdapter();
               if (var4 != null) {
                  var4.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (var2 == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (var2 == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode var9 = this.getRepeatMode();
            switch (var9) {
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
    * Exactly one of play and pause is visible. Pause shows only when the argument is true and the
    * service plays this list. Buttons are looked up once and cached.
    */
   private void updatePlayButtons(boolean var1) {
      boolean var2;
      if (var1 && this.isPlayingThisList()) {
         var2 = true;
      } else {
         var2 = false;
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (var2) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (var2) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * The seek bar is looked up on every call because onStop nulls it. It is enabled only while the
    * service plays this list.
    */
   private void updatePlayerUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.player != null && this.isPlayingThisList()) {
            this.seekBar.setEnabled(true);
            if (this.player.hasTrack()) {
               // The maximum is set before the progress, since the seek bar clamps progress to its
               // current maximum.
               this.seekBar.setMax(this.player.getDuration());
               // The now-playing text replaces the title only when there is no title view yet, no
               // status, or a no_track status, so error text set by a broadcast survives.
               if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.player.getNowPlayingText());
               }

               int var1 = this.player.getPosition();
               String var2;
               if (var1 != -1) {
                  this.seekBar.setProgress(var1);
                  var2 = TimeFormatter.format(var1);
               } else {
                  this.seekBar.setProgress(0);
                  var2 = "0:00";
               }

               this.setCurrentTime(var2);
               var1 = this.player.getDuration();
               String var3;
               if (var1 != -1) {
                  var3 = TimeFormatter.format(var1);
               } else {
                  var3 = "0:00";
               }

               this.setTotalTime(var3);
               // The progress loop runs only while playing; the Playing broadcast calls this
               // method again to restart it.
               if (this.player.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // Only user drags seek, and only when the service plays this list. The time label
            // follows the drag either way.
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
            this.updatePlayButtons(this.player.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter var6 = this.recyclerView.getAdapter();
            if (var6 != null) {
               var6.notifyDataSetChanged();
            }
         }
      }

   }

   /**
    * type must be a ringtone type: 1 ringtone, 2 notification or 4 alarm. Checks run in this
    * order: storage mounted, playlist present, valid index, not a live stream, and a phone for
    * type 1. The work itself is done by SetRingtoneService.
    */
   private void setAudioAs(int var1, int var2) {
      if (isStorageMounted()) {
         if (this.playlist != null) {
            AudioItem var3;
            if (this.playlist.isValidIndex(var1)) {
               var3 = this.playlist.getItem(var1);
            } else {
               var3 = null;
            }

            if (var3 != null) {
               if (var3.type.isLive()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneLabel(var2)), Toast.LENGTH_LONG).show();
               } else if (!this.hasPhone() && var2 == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent var4 = new Intent(this, SetRingtoneService.class);
                  var4.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_ITEM", var3);
                  var4.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  var4.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_TYPE", var2);
                  this.startService(var4);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneLabel(var2)), Toast.LENGTH_LONG).show();
      }

   }

   private void setCurrentTime(String var1) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(var1);
      }

   }

   private void setTotalTime(String var1) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(var1);
      }

   }

   /**
    * statusText is recorded even when the view is missing, because other code compares it with
    * no_track.
    */
   private void setTrackTitle(String var1) {
      this.statusText = var1;
      if (this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (this.titleView != null) {
         this.titleView.setText(var1);
      }

   }

   /**
    * Accepts only 1, 2 and 4; anything else throws IllegalArgumentException, so menu group 3 must
    * be mapped to 4 first.
    */
   private String getRingtoneLabel(int var1) {
      switch (var1) {
         case 1:
            return this.getString(R.string.ringtone);
         case 2:
            return this.getString(R.string.notification_sound);
         case 4:
            return this.getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(var1)));
      }
   }

   /**
    * A newTextColor of -1 means the color is resolved from the toolbar theme. Without that theme
    * attribute (0), textColor keeps its previous value.
    */
   private void applyColors(int newTextColor) {
      if (newTextColor == -1) {
         int var2 = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);
         if (var2 != 0) {
            newTextColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyledAttributes(this, var2));
            this.textColor = newTextColor;
         }
      } else {
         this.textColor = newTextColor;
      }

      // indicatorColor starts as textColor and becomes the theme's secondary text color when a
      // toolbar theme exists. Shuffle and repeat use it for their off state.
      this.indicatorColor = this.textColor;
      // has toolbar
      int var3 = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);
      if (var3 != 0) {
         this.indicatorColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledAttributes(this, var3), this.textColor);
      }

      ImageView var5 = (ImageView)this.findViewById(R.id.play);
      if (var5 != null) {
         var5.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView var6 = (ImageView)this.findViewById(R.id.pause);
      if (var6 != null) {
         var6.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

      TextView var7 = (TextView)this.findViewById(R.id.track_title);
      if (var7 != null) {
         var7.setTextColor(this.textColor);
      }

      TextView var8 = (TextView)this.findViewById(R.id.time_current);
      if (var8 != null) {
         var8.setTextColor(this.textColor);
      }

      ImageView var9 = (ImageView)this.findViewById(R.id.prev);
      if (var9 != null) {
         var9.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView var10 = (ImageView)this.findViewById(R.id.next);
      if (var10 != null) {
         var10.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView var11 = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (var11 != null) {
         var11.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
      }

      var5 = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (var5 != null) {
         var5.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
      }

      var8 = (TextView)this.findViewById(R.id.time_total);
      if (var8 != null) {
         var8.setTextColor(this.textColor);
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

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * OK and Cancel share one listener, which tells them apart by the button argument. The cancel
    * listener covers back and outside touches.
    */
   private void showConfirmDialog(String var1, DialogInterface.OnClickListener var2, DialogInterface.OnCancelListener var3) {
      (new AlertDialog.Builder(this)).setMessage(var1).setPositiveButton(android.R.string.ok, var2)
            .setNegativeButton(android.R.string.cancel, var2).setOnCancelListener(var3).create().show();
   }

   /**
    * Storage permission step for setting a sound. pendingType is the menu group (1 ringtone, 2
    * notification, 3 alarm), not a ringtone type. It is stored before any asynchronous prompt and
    * doubles as the permission request code.
    */
   private void requestAudioSetting(int var1, int var2) {
      this.pendingType = var1;
      this.pendingPosition = var2;
      // A non-zero result means not granted, since PERMISSION_GRANTED is 0.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         // The rationale dialog appears only when the system reports the user already refused
         // once.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int result) {
                  // -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. Any answer other than OK
                  // clears the pending request.
                  switch (result) {
                     case -2:
                        Audio62950.this.pendingType = -1;
                        Audio62950.this.pendingPosition = -1;
                        break;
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
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, var1);
         }
      } else {
         // Menu group 3 (alarm) maps to ringtone type 4; groups 1 and 2 keep their numbers. The
         // pending fields are cleared once the request is carried out.
         switch (var1) {
            case 1:
               this.setAudioAs(var2, 1);
               break;
            case 2:
               this.setAudioAs(var2, 2);
               break;
            case 3:
               this.setAudioAs(var2, 4);
               break;
            default:
               break;
         }

         this.pendingType = -1;
         this.pendingPosition = -1;
      }

   }

   /**
    * WRITE_SETTINGS cannot be granted by a runtime dialog, so the user is sent to the system
    * settings screen for this package. Request code 50 is matched in onActivityResult.
    */
   private void requestWriteSettings(int var1, int var2) {
      this.pendingType = var1;
      this.pendingPosition = var2;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int result) {
            switch (result) {
               case -2:
                  Audio62950.this.pendingType = -1;
                  Audio62950.this.pendingPosition = -1;
                  break;
               case -1:
                  Intent var3 = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  var3.setData(Uri.parse("package:com.mivorio.dev452380.app468728"));
                  Audio62950.this.startActivityForResult(var3, 50);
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

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio62950_activity_title);
      // NO_ID leaves the inflated root with the id from the music_controls layout.
      // onToolbarSwatchReady looks the controls up by R.id.music_controls and casts to
      // LinearLayout.
      ViewStub var2 = (ViewStub)this.findViewById(R.id.music_controls);
      if (var2 != null) {
         var2.setLayoutResource(R.layout.music_controls);
         var2.setInflatedId(-1);
         if (var2.inflate() == null) {
            var2.setVisibility(View.GONE);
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

      ImageButton var7 = (ImageButton)this.findViewById(R.id.prev);
      if (var7 != null) {
         var7.setOnClickListener(this);
      }

      ImageButton var8 = (ImageButton)this.findViewById(R.id.next);
      if (var8 != null) {
         var8.setOnClickListener(this);
      }

      var8 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (var8 != null) {
         var8.setOnClickListener(this);
      }

      var8 = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (var8 != null) {
         var8.setOnClickListener(this);
      }

      // The recycler view must exist, since later code calls getAdapter on it without a null
      // check.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.accentColor == -1) {
         this.accentColor = AppInfo.getId(this);
      }

      boolean var9;
      // showingTrackInfo is restored directly, while var9 also turns true when a fetch was
      // pending. Either case passes a max age of 0 to the playlist load.
      if (savedInstanceState != null) {
         var9 = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = var9;
         this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
         this.gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (this.gettingTrackInfo != null) {
            var9 = true;
         }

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
         var9 = false;
      }

      Intent var10 = this.getIntent();
      if (var10 != null) {
         // -1 means the launch intent asked for no track.
         this.autoPlayTrack = var10.getIntExtra("AutoPlayTrack", -1);
         var10.getBooleanExtra("fromNotification", false);
      }

      this.playFirstOnConnect = false;
      // If the manager is already loading or expanding, no second request is sent and this screen
      // waits for its broadcast. Saved state keeps playlistExpandable and needRefresh across
      // recreation.
      if (Audio62950_PlaylistManager.isLoadingOrExpanding(this)) {
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio62950_track_types, R.array.Audio62950_track_files);
            this.needRefresh = this.playlistExpandable;
         }

         if (Audio62950_PlaylistManager.isExpanding(this)) {
            this.startRefresh();
         }
      } else {
         // Expandable lists go through the manager and arrive by broadcast. Otherwise the playlist
         // is built synchronously from the resource arrays.
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio62950_track_types, R.array.Audio62950_track_files);
         if (this.playlistExpandable) {
            this.needRefresh = true;
            long var11;
            if (!this.showingTrackInfo && !var9) {
               // 86,400,000 ms = 24 × 60 × 60 × 1000, so a saved playlist up to one day old is
               // accepted.
               var11 = 86400000L;
            } else {
               var11 = 0L;
            }

            this.startPlaylistLoad(var11);
         } else {
            Playlist.Builder var12 = new Playlist.Builder(this);
            // Name, load mode and id match those used in expandPlaylist; keep them in step.
            var12.path = "Audio62950/playlist_5";
            var12 = var12.withResources(this, R.array.Audio62950_track_files, R.array.Audio62950_track_titles, R.array.Audio62950_track_descriptions, R.array.Audio62950_track_types);
            var12.loadMode = Playlist.LoadMode.AUTOMATIC;
            var12.shuffleMode = this.getShuffleMode();
            var12.repeatMode = this.getRepeatMode();
            var12.id = this.getClass().getName();
            this.playlist = var12.build();
            this.refreshList();
         }
      }

      // Volume keys on this screen adjust the music stream.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      WindowManager var15 = (WindowManager)this.getSystemService("window");
      Display var16 = var15.getDefaultDisplay();
      if (var16 != null) {
         this.lastRotation = var16.getRotation();
      }

      this.applyColors(-1);
   }

   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog) {
      super.onPrepareDialog(dialogId, dialog);
      if (dialogId == 2) {
         // Dialog 2 shows the fetched track info. Each optional field shows its heading, line and
         // text together only when the value is non-empty.
         if (!this.showingTrackInfo || this.infoView == null) {
            return;
         }

         TextView titleText = (TextView)this.infoView.findViewById(R.id.title_text);
         if (titleText != null) {
            if (this.trackTitle != null && this.trackTitle.length() > 0) {
               titleText.setText(this.trackTitle);
            } else {
               titleText.setText(this.getString(R.string.track_has_no_title));
            }
         }

         View var3 = this.infoView.findViewById(R.id.artist_heading);
         View var4 = this.infoView.findViewById(R.id.artist_line);
         titleText = (TextView)this.infoView.findViewById(R.id.artist_text);
         if (this.trackArtist != null && this.trackArtist.length() > 0) {
            if (var3 != null) {
               var3.setVisibility(View.VISIBLE);
            }

            if (var4 != null) {
               var4.setVisibility(View.VISIBLE);
            }

            if (titleText != null) {
               titleText.setText(this.trackArtist);
               titleText.setVisibility(View.VISIBLE);
            }
         } else {
            if (var3 != null) {
               var3.setVisibility(View.GONE);
            }

            if (var4 != null) {
               var4.setVisibility(View.GONE);
            }

            if (titleText != null) {
               titleText.setVisibility(View.GONE);
            }
         }

         var3 = this.infoView.findViewById(R.id.album_heading);
         var4 = this.infoView.findViewById(R.id.album_line);
         titleText = (TextView)this.infoView.findViewById(R.id.album_text);
         if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
            if (var3 != null) {
               var3.setVisibility(View.VISIBLE);
            }

            if (var4 != null) {
               var4.setVisibility(View.VISIBLE);
            }

            if (titleText != null) {
               titleText.setText(this.trackAlbum);
               titleText.setVisibility(View.VISIBLE);
            }
         } else {
            if (var3 != null) {
               var3.setVisibility(View.GONE);
            }

            if (var4 != null) {
               var4.setVisibility(View.GONE);
            }

            if (titleText != null) {
               titleText.setVisibility(View.GONE);
            }
         }

         var3 = this.infoView.findViewById(R.id.year_heading);
         var4 = this.infoView.findViewById(R.id.year_line);
         titleText = (TextView)this.infoView.findViewById(R.id.year_text);
         if (this.trackYear != null && this.trackYear.length() > 0) {
            if (var3 != null) {
               var3.setVisibility(View.VISIBLE);
            }

            if (var4 != null) {
               var4.setVisibility(View.VISIBLE);
            }

            if (titleText != null) {
               titleText.setText(this.trackYear);
               titleText.setVisibility(View.VISIBLE);
            }
         } else {
            if (var3 != null) {
               var3.setVisibility(View.GONE);
            }

            if (var4 != null) {
               var4.setVisibility(View.GONE);
            }

            if (titleText != null) {
               titleText.setVisibility(View.GONE);
            }
         }

         var3 = this.infoView.findViewById(R.id.shoutcast_heading);
         var4 = this.infoView.findViewById(R.id.shoutcast_line);
         titleText = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
         if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
            if (var3 != null) {
               var3.setVisibility(View.VISIBLE);
            }

            if (var4 != null) {
               var4.setVisibility(View.VISIBLE);
            }

            if (titleText != null) {
               titleText.setText(this.trackShoutcast);
               titleText.setVisibility(View.VISIBLE);
            }
         } else {
            if (var3 != null) {
               var3.setVisibility(View.GONE);
            }

            if (var4 != null) {
               var4.setVisibility(View.GONE);
            }

            if (titleText != null) {
               titleText.setVisibility(View.GONE);
            }
         }

         var3 = this.infoView.findViewById(R.id.description_heading);
         var4 = this.infoView.findViewById(R.id.description_line);
         titleText = (TextView)this.infoView.findViewById(R.id.description_text);
         if (this.trackDescription != null && this.trackDescription.length() > 0) {
            if (var3 != null) {
               var3.setVisibility(View.VISIBLE);
            }

            if (var4 != null) {
               var4.setVisibility(View.VISIBLE);
            }

            if (titleText != null) {
               titleText.setText(this.trackDescription);
               titleText.setVisibility(View.VISIBLE);
               final ScrollView var8 = (ScrollView)this.infoView.findViewById(R.id.scrollview);
               if (var8 != null) {
                  // The scroll is restored in a post because the description has not been laid out
                  // yet. scrollTo before layout has no content height to move within.
                  var8.post(new Runnable() {
                     @Override
                     public final void run() {
                        var8.scrollTo(0, Audio62950.this.scrollY);
                     }
                  });
               }
            }
         } else {
            if (var3 != null) {
               var3.setVisibility(View.GONE);
            }

            if (var4 != null) {
               var4.setVisibility(View.GONE);
            }

            if (titleText != null) {
               titleText.setVisibility(View.GONE);
            }
         }
      } else if (dialogId == 3) {
         // Dialog 3 starts the metadata fetch for gettingTrackInfo. A live stream whose URI equals
         // lastBadUrl skips the fetch and shows empty metadata at once.
         final AudioItem var5 = this.gettingTrackInfo;
         if (var5 != null) {
            if (var5.type.isLive()) {
               if (this.isNewUrl(var5.url)) {
                  this.gettingTrackInfo = var5;
                  ResultTask.Listener var6 = new ResultTask.Listener() {
                     @Override
                     public void onResult(TrackMetadata metadata) {
                        Audio62950.this.showTrackInfo(var5, metadata);
                     }
                  };
                  MetadataFetchTask var7 = new MetadataFetchTask(var6);
                  this.getinfoTask = var7;
                  var7.execute(new String[]{var5.url});
                  return;
               }

               this.showTrackInfo(var5, TrackMetadata.empty());
               return;
            }

            this.gettingTrackInfo = var5;
            ResultTask.Listener var6 = new ResultTask.Listener() {
               @Override
               public void onResult(TrackMetadata metadata) {
                  Audio62950.this.showTrackInfo(var5, TrackMetadata.empty());
               }
            };
            if (var5.isAsset()) {
               AssetInfoTask var9 = new AssetInfoTask(var6);
               this.getinfoTask = var9;

               try {
                  String var7 = var5.url;
                  String var10 = this.playlist != null ? this.playlist.folder : null;
                  // Assets are opened relative to the playlist folder. For example, folder "audio"
                  // and uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses the uri alone.
                  String var11 = var10 != null && !"".equals(var10) ? var10 + "/" + var7 : var7;
                  var9.execute(new AssetFileDescriptor[]{this.getAssets().openFd(var11)});
                  return;
               } catch (IOException var4) {
                  var4.printStackTrace();
                  this.getinfoTask = null;
                  this.gettingTrackInfo = null;
                  if (this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio62950.this.showTrackInfo(var5, TrackMetadata.empty());
                        }
                     });
                  }

                  return;
               }
            }

            AudioFileTask var12 = new AudioFileTask(var6);
            this.getinfoTask = var12;
            var12.execute(new String[]{var5.url});
            return;
         }

         // With no item to fetch, the progress dialog is removed through a post rather than during
         // its own prepare call.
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
    * infoView is kept so onPrepareDialog and onSaveInstanceState can reach it. OK and cancel clear
    * showingTrackInfo so the dialog is not restored later.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId) {
      Dialog var2;
      switch (dialogId) {
         case 2:
            this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            var2 = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.infoView)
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
            ProgressDialog var6 = new ProgressDialog(this);
            var2 = var6;
            var6.setMessage(this.getString(R.string.getting_track_info));
            var6.setIndeterminate(true);
            var6.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Cancelling the progress dialog interrupts the fetch. removeDialog makes the
                  // next showDialog(3) build a fresh dialog and start a new fetch.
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
            var2 = super.onCreateDialog(dialogId);
            break;
      }

      return var2;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * The refresh item exists only when needRefresh is set. A spin requested before the menu
    * existed is started here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater var2 = this.getMenuInflater();
      var2.inflate(R.menu.audio_list_options_menu, menu);
      if (!this.showShareOption) {
         menu.removeItem(R.id.share);
      } else {
         MenuItem var3 = menu.findItem(R.id.share);
         if (var3 != null) {
            var3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (var3 != null) {
               var3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               var3.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }

      if (!this.needRefresh) {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      } else {
         this.refreshItem = menu.findItem(R.id.refresh);
         if (this.refreshSpinning) {
            this.startRefresh();
         }
      }

      return super.onCreateOptionsMenu(var2, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            // The scroll position is saved first so the list returns there after expanding.
            this.saveListPosition();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.repeat_mode_all:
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
            String var5 = "";
            // Share text comes from the now-playing text, unless it is no_track, plus the URL for
            // URL items. Otherwise the playlist's current item is used, and empty text falls back
            // to the app label.
            if (this.player != null && this.player.hasTrack()) {
               String var11 = this.player.getNowPlayingText();
               if (var11 != null && var11.length() > 0 && !var11.equals(this.getString(R.string.no_track))) {
                  var5 = this.getString(R.string.listening_to, var11);
               }

               AudioItem var6 = this.player.getCurrentItem();
               if (var6 != null && var6.isUrl()) {
                  if (var5.length() > 0) {
                     var5 = var5 + " ";
                  }

                  var5 = var5 + var6.url;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               var5 = this.buildListeningText(this.playlist.getCurrentItem());
            }

            String var10 = var5.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getName(this, this.accentColor)) : var5;
            Intent var14 = new Intent("android.intent.action.SEND");
            var14.setType("text/plain");
            var14.putExtra("android.intent.extra.TEXT", var10);
            this.startActivity(var14);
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

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem var2 = menu.findItem(R.id.shuffle_mode);
      if (var2 != null) {
         SubMenu var3 = var2.getSubMenu();
         if (var3 != null) {
            MenuItem var4 = var3.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (var4 != null) {
               var4.setChecked(true);
            }
         }
      }

      MenuItem var5 = menu.findItem(R.id.repeat_mode);
      if (var5 != null) {
         SubMenu var6 = var5.getSubMenu();
         if (var6 != null) {
            Playlist.RepeatMode var7 = this.getRepeatMode();
            int var8 = R.id.repeat_mode_off;
            switch (var7) {
               case ONE_TRACK:
                  var8 = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  var8 = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem var9 = var6.findItem(var8);
            if (var9 != null) {
               var9.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Registers a playlist shell without tracks but with the same name, load mode and id, then asks
    * the manager to fill it from the resource arrays. The result arrives as PLAYLIST_EXPANDED.
    */
   private void expandPlaylist() {
      Intent var1 = new Intent("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio62950_PlaylistManager.class);
      Playlist.Builder var2 = new Playlist.Builder(this);
      var2.path = "Audio62950/playlist_5";
      var2.loadMode = Playlist.LoadMode.AUTOMATIC;
      var2.shuffleMode = this.getShuffleMode();
      var2.repeatMode = this.getRepeatMode();
      var2.id = this.getClass().getName();
      Audio62950_PlaylistManager.setCurrentPlaylist(var2.build());
      var1.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILES_RES_ID", R.array.Audio62950_track_files);
      var1.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio62950_track_titles);
      var1.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio62950_track_descriptions);
      var1.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio62950_track_types);
      var1.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62950_playlist.json");
      var1.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(var1);
      this.startRefresh();
   }

   private void startPlaylistLoad(long maxAge) {
      Intent var3 = new Intent("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.action.LOAD", (Uri)null, this, Audio62950_PlaylistManager.class);
      var3.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62950_playlist.json");
      var3.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(var3);
   }

   /**
    * Mode 0 is MODE_PRIVATE. Any screen opening this file name shares the repeat and shuffle
    * modes.
    */
   private SharedPreferences getAppPrefs() {
      return this.getSharedPreferences("com.mivorio.dev452380.app468728.AudioActivity", 0);
   }

   /**
    * The stored mode wins whenever preferences are available. The playlist, the player, then OFF
    * are used only when getAppPrefs returns null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode var1 = this.getStoredRepeatMode();
      Playlist.RepeatMode var2 = var1;
      if (var1 == null) {
         if (this.playlist != null) {
            var2 = this.playlist.repeatMode;
         } else if (this.player != null) {
            var2 = this.player.getRepeatMode();
         } else {
            var2 = Playlist.RepeatMode.OFF;
         }
      }

      return var2;
   }

   private Playlist.RepeatMode getStoredRepeatMode() {
      SharedPreferences var1 = this.getAppPrefs();
      Playlist.RepeatMode var2;
      if (var1 != null) {
         // A stored string that is not a RepeatMode name makes valueOf throw, so renaming enum
         // constants invalidates saved preferences.
         var2 = Playlist.RepeatMode.valueOf(var1.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         var2 = null;
      }

      return var2;
   }

   /**
    * The mode is applied to the service, the local list and the indicator, then saved with commit,
    * which writes synchronously. Menu paths pass null text, so no toast is shown.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      if (this.player != null) {
         this.player.setRepeatMode(repeatMode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences var4 = this.getAppPrefs();
      if (var4 != null) {
         SharedPreferences.Editor var5 = var4.edit();
         if (var5 != null) {
            var5.putString("REPEAT_MODE", repeatMode.name());
            var5.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   /**
    * OFF uses the dimmer indicatorColor; ONE_TRACK and ALL_TRACKS use textColor, and ONE_TRACK
    * also switches to the repeat-one icon.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView var2 = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (var2 != null) {
         switch (repeatMode) {
            case OFF:
               var2.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               var2.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               var2.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               var2.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               var2.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               int var3 = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
               var2.setColorFilter(var3);
               var2.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               var2.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               var2.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode var1 = this.getStoredShuffleMode();
      Playlist.ShuffleMode var2 = var1;
      if (var1 == null) {
         if (this.playlist != null) {
            var2 = this.playlist.shuffleMode;
         } else if (this.player != null) {
            var2 = this.player.getShuffleMode();
         } else {
            var2 = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return var2;
   }

   private Playlist.ShuffleMode getStoredShuffleMode() {
      SharedPreferences var1 = this.getAppPrefs();
      return var1 != null ? Playlist.ShuffleMode.valueOf(var1.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * The local list is shuffled when SHUFFLE is chosen. The service's list is shuffled too unless
    * sharesOrder reports it matches the local list; with no local list, it is always shuffled.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist var3;
      if (this.player != null) {
         var3 = this.player.getPlaylist();
      } else {
         var3 = null;
      }

      if (var3 != null) {
         var3.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !var3.hasSameOrder(this.playlist) : true)) {
            var3.shuffle();
         }
      }

      this.updateShuffleIndicator(shuffleMode);
      SharedPreferences var6 = this.getAppPrefs();
      if (var6 != null) {
         SharedPreferences.Editor var8 = var6.edit();
         if (var8 != null) {
            var8.putString("PLAYLIST_MODE", shuffleMode.name());
            var8.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   /**
    * SHUFFLE keeps the current drawable and only changes the tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton var2 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (var2 != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               var2.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               var2.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               var2.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               var2.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               var2.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Returns false with no cache service or a null or empty path. Otherwise it checks the disk,
    * which is why it runs from CacheSyncTask.
    */
   private boolean hasCachedFile(String localPath) {
      return this.cacheService != null && localPath != null && localPath.length() > 0
            && new File(this.cacheService.getCachedPath(localPath)).exists();
   }

   /**
    * Returns false for null and for the URI last recorded as bad.
    */
   private boolean isNewUrl(String uriString) {
      boolean var2;
      if (uriString != null && !uriString.equals(this.lastBadUrl)) {
         var2 = true;
      } else {
         var2 = false;
      }

      return var2;
   }

   /**
    * resultCode is not consulted; the settings permission is read again instead. If it was granted
    * and a request is pending, the flow continues to the storage permission step.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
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
    * The item id carries the playlist position given in menu.add. Groups: 1 ringtone, 2
    * notification, 3 alarm, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel
    * download, 14–15 play, 16 pause, 17 stop, 18 rewind, 19 delete cached file.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      if (itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }

      int groupId = menuItem.getGroupId();
      switch (groupId) {
         case 1:
            // The settings screen comes first when needed; the storage permission is checked after
            // it returns.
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
         case 4:
            if (this.showShareItem) {
               Intent var7 = null;
               if (this.playlist != null) {
                  AudioItem var8 = this.playlist.getItem(itemId);
                  if (var8 != null) {
                     String var5 = this.buildListeningText(var8);
                     String var4 = var5.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getName(this, this.accentColor)) : var5;
                     var7 = new Intent("android.intent.action.SEND");
                     var7.setType("text/plain");
                     var7.putExtra("android.intent.extra.TEXT", var4);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (var7 != null) {
                  this.startActivity(var7);
               }
            }
            break;
         case 6:
            if (this.playlist != null) {
               AudioItem var1 = this.playlist.getItem(itemId);
               if (var1 != null) {
                  this.gettingTrackInfo = var1;
                  this.showDialog(3);
               }
            }
            break;
         case 11:
            if (this.playlist != null) {
               AudioItem var9 = this.playlist.getItem(itemId);
               if (var9 != null && var9.isCacheable() && !var9.type.isLive()) {
                  // Two separate request codes keep the play and playlist-load PendingIntents
                  // distinct. With flags 0, a PendingIntent with the same code and matching intent
                  // would be reused.
                  int var3 = IdGenerator.nextId();
                  Playlist var17 = this.playlist;
                  String var18 = var9.title;
                  // The play intent names AudioService directly because the player may not be
                  // bound. It carries the playlist id, manager prefix and a load intent so the
                  // service can load the list on its own.
                  Intent var12 = new Intent("com.mivorio.dev452380.app468728.audio.action.PLAY", (Uri)null, this, AudioService.class);
                  var12.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", itemId);
                  var12.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
                  if (var17 != null) {
                     var12.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_ID", var17.id);
                  }

                  var12.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_MANAGER_PREFIX", Audio62950_PlaylistManager.getActionPrefix());
                  if (var18 != null && !var18.isEmpty()) {
                     var12.putExtra("com.mivorio.dev452380.app468728.extra.TITLE", var18);
                  }

                  Intent var11 = Audio62950_PlaylistManager.createLoadIntent(this, "Audio62950_playlist.json");
                  var12.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), var11, 0));
                  PendingIntent var22 = PendingIntent.getService(this, var3, var12, 0);
                  if (var22 != null) {
                     // A bound cache service is called directly. Otherwise the DOWNLOAD intent
                     // carries AUTOPLAY and the play PendingIntent.
                     if (this.cacheService != null) {
                        this.cacheService.startDownload(var9.url, false, true, var22);
                     } else {
                        Intent var20 = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        var20.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", var9.url);
                        var20.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", true);
                        var20.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY_INTENT", var22);
                        this.startService(var20);
                     }

                     getEventName();
                     this.getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         case 12:
            if (this.playlist != null) {
               AudioItem var13 = this.playlist.getItem(itemId);
               if (var13 != null && var13.isCacheable() && !var13.type.isLive()) {
                  if (this.cacheService == null) {
                     Intent var14 = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     var14.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", var13.url);
                     var14.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", false);
                     this.startService(var14);
                  } else {
                     this.cacheService.downloadIfNeeded(var13.url);
                  }
               }
            }
            break;
         case 13:
            if (this.playlist != null && this.cacheService != null) {
               AudioItem var16 = this.playlist.getItem(itemId);
               if (var16 != null) {
                  this.cacheService.cancelDownload(var16.url);
               }
            }
            break;
         case 14:
         case 15:
            this.playTrack(itemId);
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 16:
            // Pause and stop from a row apply only when the service plays this list and the row is
            // its current track.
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
         case 18:
            if (this.player != null && this.playlist != null) {
               boolean var10 = false;
               // For the current track, the player seeks to 0 and the saved position is reset.
               // Other tracks only lose their saved position, which needs the cache service. Rows
               // redraw only if something changed.
               if (this.playlist.isSamePlaylist(this.player.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.player.startIndex = 0;
                  this.player.setAutoPlay(false);
                  this.player.seekTo(0);
                  if (this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.urlAt(itemId), 0);
                  }

                  var10 = true;
               } else if (this.cacheService != null) {
                  this.cacheService.setProgress(this.playlist.urlAt(itemId), 0);
                  var10 = true;
               }

               if (var10) {
                  RecyclerView.Adapter var21 = this.recyclerView.getAdapter();
                  if (var21 != null) {
                     var21.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            if (this.playlist != null) {
               AudioItem var23 = this.playlist.getItem(itemId);
               if (var23 != null) {
                  if (this.cacheService == null) {
                     Intent var24 = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     var24.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", var23.url);
                     this.startService(var24);
                  } else {
                     this.cacheService.deleteCached(var23.url);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(menuItem);
      }

      return true;
   }

   @Override
   public void onPause() {
      super.onPause();
      this.saveListPosition();
      this.retainingInstance = false;
   }

   /**
    * -1 means no row is fully visible, as with an empty list, and 0 is stored instead.
    * getPreferences(0) is this activity's private file.
    */
   private void saveListPosition() {
      if (this.layoutManager != null) {
         int var1 = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (var1 == -1) {
            var1 = 0;
         }

         SharedPreferences var2 = this.getPreferences(0);
         if (var2 != null) {
            SharedPreferences.Editor var3 = var2.edit();
            if (var3 != null) {
               var3.putInt("listIndex", var1);
               if (this.playlist != null) {
                  var3.putString("playerState", this.playlist.playerState.name());
                  var3.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               var3.commit();
            }
         }

      }
   }

   private void restoreListPosition() {
      SharedPreferences var1 = this.getPreferences(0);
      if (var1 != null) {
         int var2 = var1.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(var2);
         }

      }
   }

   /**
    * The request code is the pending menu group: 1 maps to type 1, 2 to 2 and 3 to 4. grantResults
    * may be empty when the request is interrupted, and 0 means granted.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setAudioAs(this.pendingPosition, 1);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setAudioAs(this.pendingPosition, 2);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setAudioAs(this.pendingPosition, 4);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // The pending request is cleared on every result, including ones passed to super.
      this.pendingType = -1;
      this.pendingPosition = -1;
   }

   /**
    * When coming back to an expandable list, an EXPANDED list is expanded again and a SAVED one is
    * reloaded with the one-day maximum age.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus var1 = Audio62950_PlaylistManager.getStatus(this);
         if (var1 == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (var1 == PlaylistStatus.SAVED) {
            this.startPlaylistLoad(86400000L);
         }
      }

   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * The player type is re-read on every start. The bind uses flag 1 (BIND_AUTO_CREATE) and
    * happens at most once until onStop resets bindRequested.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent var1 = new Intent("com.mivorio.dev452380.app468728.audio.action.START", (Uri)null, this, AudioService.class);
         var1.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
         this.bindService(var1, this.audioConnection, 1);
         this.bindService(new Intent("com.mivorio.dev452380.app468728.AudioCache.action.START", (Uri)null, this, AudioCacheService.class), this.cacheConnection, 1);
      }

      // Receivers are local to this process. The null guards keep repeated onStart calls from
      // registering twice.
      if (this.audioReceiver == null) {
         IntentFilter var2 = new IntentFilter("com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED");
         var2.addAction("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED");
         var2.addAction("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED");
         var2.addAction("com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED");
         var2.addAction("com.mivorio.dev452380.app468728.broadcast.ERROR");
         var2.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if (this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, var2);
         }
      }

      if (this.ringtoneReceiver == null) {
         IntentFilter var3 = new IntentFilter("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_SET");
         var3.addAction("com.mivorio.dev452380.app468728.SetRingtoneService.ERROR");
         var3.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, var3);
         }
      }

      if (this.playlistReceiver == null) {
         IntentFilter var6 = new IntentFilter("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.PLAYLIST_LOADED");
         var6.addAction("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         var6.addAction("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.PLAYLIST_SAVED");
         var6.addAction("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         var6.addAction("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.ERROR");
         var6.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, var6);
         }
      }

      // The UI is refreshed last; before the bind completes, player is null and the controls show
      // their idle state.
      this.updatePlayerUi();
   }

   /**
    * Mirrors onStart. The playlist file is written unless the manager is already saving or
    * expanding.
    */
   @Override
   public void onStop() {
      super.onStop();
      // The paused blink rests while the screen is away; onServiceConnected starts it again.
      this.stopBlinking();
      if (this.playlistExpandable && !Audio62950_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylistFile();
      }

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

      // The cached views are dropped, so setTrackTitle, updatePlayerUi and the Stopped handler
      // look them up again.
      this.titleView = null;
      this.seekBar = null;
      this.stopRefresh();
   }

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

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Keys written here must match those read in onCreate. The scroll offset is saved only while
      // the info dialog is up; otherwise onCreate reads the default 0.
      if (this.gettingTrackInfo != null) {
         outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
      }

      // "LastBad7Html" is the bundle key for lastBadUrl in both places and must stay identical.
      outState.putString("LastBad7Html", this.lastBadUrl);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.infoView != null) {
         View var2 = this.infoView.findViewById(R.id.scrollview);
         if (var2 != null) {
            this.scrollY = var2.getScrollY();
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
    * Negative positions, such as RecyclerView's -1 for no position, are ignored.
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
    * Group ids added here must match the cases in onContextItemSelected, and the item id is the
    * row position. The ringtone entry appears only on devices with a phone.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem var4 = this.playlist.getItem(position);
         if (var4 != null) {
            menu.setHeaderTitle(var4.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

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
    * The list's current index moves even when playback is not started. Playback needs an adapter
    * item at the position and a bound player.
    */
   private void playTrack(int position) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      AudioListAdapter var6 = (AudioListAdapter)this.recyclerView.getAdapter();
      if ((var6 != null ? (AudioItem)var6.getItem(position) : null) != null && this.player != null) {
         this.player.setPlaylist(this.playlist);
         this.player.startIndex = 0;
         this.player.setAutoPlay(false);
         Intent var9 = new Intent(this.player.getPlayAction(), (Uri)null, this, this.player.getClass());
         var9.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", position);
         this.startService(var9);
         // Clearing titleView makes the next updatePlayerUi replace the title with the service's
         // now-playing text.
         this.titleView = null;
         // When not bound, the play intent is also used to bind, and onServiceConnected refreshes
         // the UI.
         if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(var9, this.audioConnection, 1);
         } else {
            this.updatePlayerUi();
         }
      }

   }

   // hands the loaded playlist to the service, keeping the current track if the service is playing an equivalent list
   private void mergePlaylist(Playlist newPlaylist) {
      if (this.player != null && newPlaylist != null) {
         Playlist var2 = this.player.getPlaylist();
         if (var2 != null) {
            Playlist.checkState();
            if (!var2.matches(this.playlist)) {
               // The service is busy with a different playlist, so it keeps it and nothing is
               // handed over.
               if (!var2.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int var3 = var2.getCurrentIndex();
               // The service list's own current index is trusted only while it still points at the
               // item being played. Otherwise the playing item is looked up in the new list, first
               // as an item and then by URI.
               if (var3 == -1 || !AudioItem.areSame(var2.getItem(var3), this.player.getCurrentItem())) {
                  AudioItem var4 = this.player.getCurrentItem();
                  if (var4 != null) {
                     var3 = newPlaylist.indexOf(var4);
                     if (var3 == -1) {
                        var3 = newPlaylist.indexOf(var4.url);
                     }
                  } else {
                     var3 = -1;
                  }
               }

               // When no match is found (-1), the new list keeps the current index it was loaded
               // with.
               if (newPlaylist.isValidIndex(var3)) {
                  newPlaylist.setCurrentIndex(var3);
               }
            }

            // The player's state is copied even when no index was merged, so the list's
            // playerState reflects the service.
            newPlaylist.playerState = this.player.getState();
         }

         this.player.setPlaylist(newPlaylist);
         this.player.startIndex = 0;
      }
   }

   /**
    * Reconciles cache records with the files on storage and with the player state for every track,
    * off the UI thread. Returns true when any record changed so the rows are redrawn. The activity
    * field must be assigned before execute, since it is dereferenced without a check.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio62950 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist var2 = this.activity.playlist;
         boolean var3 = false;
         if (var2 != null && this.activity.cacheService != null) {
            boolean var5 = NetworkChecker.isCacheEnabled();
            boolean var6 = NetworkChecker.isDownloadAllowed();
            if (this.activity.player != null) {
               boolean var10 = this.activity.playlist.isSamePlaylist(this.activity.player.getPlaylist());
               // If the service plays another list, each item is compared with AudioItem.empty()
               // instead of the service's current item.
               AudioItem var19 = var10 ? this.activity.player.getCurrentItem() : AudioItem.empty();
               int var11 = this.activity.playlist.size();
               var3 = false;

               // The loop stops early once onStop cancels the task.
               for(int var12 = 0; var12 < var11 && !this.isCancelled(); ++var12) {
                  AudioItem var13 = this.activity.playlist.getItem(var12);
                  if (var13 != null) {
                     String var14 = var13.url;
                     boolean var15 = var13.isSame(var19);
                     if (this.activity.cacheService.isReady(var14)) {
                        CacheItem var16 = this.activity.cacheService.getCacheItem(var14);
                        if (var16.keep) {
                           // A record flagged downloaded loses the flag when storage is
                           // unavailable or its file is gone.
                           if (!(var5 && this.activity.hasCachedFile(var16.fileName))) {
                              this.activity.cacheService.setKeep(var14, false);
                              var3 = true;
                           }
                        } else if (var16.state == CacheItem.CacheState.DOWNLOADED) {
                           if (var5 && this.activity.hasCachedFile(var16.fileName)) {
                              this.activity.cacheService.setKeep(var14, true);
                           } else {
                              this.activity.cacheService.setStatus(var14, CacheItem.CacheState.NONE);
                           }

                           var3 = true;
                        }

                        CacheItem.CacheState var21 = var16.state;
                        // Queued downloads resume only when downloading is possible and the item
                        // is cacheable and not live. A PLAYING or STREAMING mark on any track
                        // other than the one playing becomes STOPPED.
                        if (var6 && var21 == CacheItem.CacheState.QUEUED) {
                           if (var13.isCacheable() && !var13.type.isLive()) {
                              this.activity.cacheService.downloadIfNeeded(var13.url);
                           }
                        } else if ((var21 == CacheItem.CacheState.PLAYING || var21 == CacheItem.CacheState.STREAMING) && (!var10 || !var15)) {
                           this.activity.cacheService.setStatus(var14, CacheItem.CacheState.STOPPED);
                           var3 = true;
                        }
                     }

                     // The playing track's record mirrors the player: STREAMING, PLAYING or
                     // PAUSED. A player that is neither playing nor paused leaves the record
                     // untouched.
                     if (var10 && var15) {
                        CacheItem.CacheState var24;
                        if (this.activity.player.isPlaying()) {
                           if (this.activity.player.isStreaming()) {
                              var24 = CacheItem.CacheState.STREAMING;
                           } else {
                              var24 = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!this.activity.player.isPaused()) {
                              continue;
                           }

                           var24 = CacheItem.CacheState.PAUSED;
                        }

                        this.activity.cacheService.setStatus(var14, var24);
                        var3 = true;
                     }
                  }
               }
            } else {
               // With no bound player, only the file-versus-record checks run.
               int var38 = this.activity.playlist.size();
               var3 = false;

               for(int var39 = 0; var39 < var38 && !this.isCancelled(); ++var39) {
                  AudioItem var40 = this.activity.playlist.getItem(var39);
                  if (var40 != null) {
                     String var41 = var40.url;
                     if (this.activity.cacheService.isReady(var41)) {
                        CacheItem var42 = this.activity.cacheService.getCacheItem(var41);
                        if (var42.keep) {
                           if (var5 && this.activity.hasCachedFile(var42.fileName)) {
                              continue;
                           }

                           this.activity.cacheService.setKeep(var41, false);
                        } else {
                           if (var42.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if (var5 && this.activity.hasCachedFile(var42.fileName)) {
                              this.activity.cacheService.setKeep(var41, true);
                           } else {
                              this.activity.cacheService.setStatus(var41, CacheItem.CacheState.NONE);
                           }
                        }

                        var3 = true;
                     }
                  }
               }
            }
         } else if (this.activity.playlist != null) {
            AudioCacheService var4 = this.activity.cacheService;
         }

         return var3;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object var1) {
         // doInBackground always returns a Boolean, so the unboxing here cannot meet null.
         Boolean var2 = (Boolean)var1;
         if (!this.isCancelled() && var2 && this.activity.recyclerView != null) {
            RecyclerView.Adapter var5 = this.activity.recyclerView.getAdapter();
            if (var5 != null) {
               var5.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * The playlist is registered before the SAVE intent is sent; startService returns at once and
    * the manager handles the intent later.
    */
   private void savePlaylistFile() {
      Intent var1 = new Intent("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.action.SAVE", (Uri)null, this, Audio62950_PlaylistManager.class);
      var1.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62950_playlist.json");
      Audio62950_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(var1);
   }

   /**
    * Without a menu item, the request is remembered in refreshSpinning and replayed by
    * onCreateOptionsMenu.
    */
   private void startRefresh() {
      boolean var1;
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         var1 = false;
      } else {
         var1 = true;
      }

      this.refreshSpinning = var1;
   }

   private void stopRefresh() {
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.refreshSpinning = false;
   }

   /**
    * Creates the adapter on first use; later calls swap in the current playlist. The saved scroll
    * position is restored either way.
    */
   private void refreshList() {
      if (this.recyclerView == null) {
         return;
      }

      if (this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio62950));
      } else {
         AudioListAdapter var1 = (AudioListAdapter)this.recyclerView.getAdapter();
         if (var1 != null) {
            var1.setPlaylist(this.playlist);
         }
      }

      this.restoreListPosition();
      if (this.playlist != null && this.player != null) {
         if (this.autoPlayTrack >= 0) {
            boolean var2 = this.playlist.isSamePlaylist(this.player.getPlaylist());
            // Auto-play runs only when the player is stopped, or paused on another list, so a
            // paused track of this list is not replaced. autoPlayTrack is cleared whether or not
            // it played.
            if (this.player.isStopped() || this.player.isPaused() && !var2) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            if (!this.playFirstOnConnect) {
               return;
            }

            boolean var3 = this.playlist.isSamePlaylist(this.player.getPlaylist());
            if (this.player.isStopped() || this.player.isPaused() && !var3) {
               this.playTrack(0);
            }
         }

         this.playFirstOnConnect = false;
      }

   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context var1, Intent var2) {
         String var3 = var2.getAction();
         if (!"com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_SET".equals(var3)) {
            "com.mivorio.dev452380.app468728.SetRingtoneService.ERROR".equals(var3);
         }

      }
   }

   /**
    * One Toast is reused, so rapid mode changes replace its text instead of queueing.
    */
   private void showToast(String var1) {
      if (var1 != null && var1.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(var1);
            this.toast.show();
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context var1, Intent var2) {
      }
   }

   /**
    * The view is forced visible because the blinker may stop during its hidden phase.
    */
   private void stopBlinking() {
      if (this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Fetch state is cleared right away from whatever thread delivers the result; all view work is
    * posted to the UI handler.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      this.getinfoTask = null;
      this.gettingTrackInfo = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio62950.this.removeDialog(3);
               String var1;
               // Only the instance returned by TrackMetadata.empty() counts as empty, since the
               // comparison is by reference.
               if (metadata != null && metadata != TrackMetadata.empty()) {
                  var1 = System.getProperty("line.separator");
                  if (metadata.getSongTitle().length() > 0) {
                     // The title becomes the item title, a blank line, then the song title, for
                     // example "Station", blank line, "Song".
                     Audio62950.this.trackTitle = item.title + var1 + var1 + metadata.getSongTitle();
                  } else {
                     Audio62950.this.trackTitle = item.title;
                  }

                  String var2;
                  // A status of 0 shows as offline and any other value as online. Each listener
                  // figure and the bitrate get a line of their own.
                  if (metadata.status != 0) {
                     var2 = Audio62950.this.getString(R.string.metadata_status_online);
                  } else {
                     var2 = Audio62950.this.getString(R.string.metadata_status_offline);
                  }

                  String var3 = var2 + var1 + Audio62950.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + var1 + Audio62950.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + var1 + Audio62950.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + var1 + Audio62950.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                  Audio62950.this.trackShoutcast = var3;
               } else {
                  Audio62950.this.trackTitle = item.title;
                  Audio62950.this.trackShoutcast = "";
               }

               var1 = "";
               Audio62950.this.trackArtist = var1;
               Audio62950.this.trackAlbum = var1;
               Audio62950.this.trackYear = var1;
               Audio62950.this.trackDescription = item.description;
               // Each new info dialog opens scrolled to the top with artist, album and year blank.
               Audio62950.this.scrollY = 0;
               Audio62950.this.showingTrackInfo = true;
               Audio62950.this.showDialog(2);
               if (metadata == null) Audio62950.this.lastBadUrl = item.url;
            }
         });
      }

   }

   /**
    * Builds the share text. Title "Song" with album "Album", artist "Artist" and year "Year" gives
    * "Song (Album, Artist, Year)". Artist and year alone give "Song (Artist, Year)"; year alone
    * gives "Song (Year)".
    */
   private String buildListeningText(AudioItem item) {
      String var3 = "";
      if (item != null) {
         String var4 = item.title;
         if (var4 != null && var4.length() > 0) {
            String var5 = item.album;
            String var6 = item.artist;
            String year = item.year;
            boolean hasAlbumTitle = var5 != null && var5.length() > 0;
            boolean hasArtistName = var6 != null && var6.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbumTitle || hasArtistName || hasYear) {
               String var8 = var4 + " (";
               if (hasAlbumTitle) {
                  var8 = var8 + var5;
                  if (hasArtistName) {
                     var8 = var8 + ", " + var6;
                  }

                  if (hasYear) {
                     var8 = var8 + ", " + year;
                  }
               } else if (!hasArtistName) {
                  if (hasYear) {
                     var8 = var8 + year;
                  }
               } else {
                  var8 = var8 + var6;
                  if (hasYear) {
                     var8 = var8 + ", " + year;
                  }
               }

               var4 = var8 + ")";
            }

            // URL items append a space and the URI. Without a title, the URI alone is used.
            if (item.isUrl()) {
               var3 = (var4.length() > 0 ? var4 + " " : var4) + item.url;
            } else {
               var3 = var4;
            }
         } else {
            String var9 = item.url;
            if (var9 != null && var9.length() > 0) {
               var3 = item.url;
            }
         }
      }

      return var3.length() > 0 ? this.getString(R.string.listening_to, var3) : "";
   }

   /**
    * The gate for most player actions; it stays false until the service is bound.
    */
   private boolean isPlayingThisList() {
      return this.player != null && this.playlist != null && this.playlist.isSamePlaylist(this.player.getPlaylist());
   }

   private boolean canWriteSettings() {
      boolean var1;
      // Before API 23, WRITE_SETTINGS was granted at install, so it counts as allowed.
      if (Build.VERSION.SDK_INT >= 23) {
         var1 = Settings.System.canWrite(this);
      } else {
         var1 = true;
      }

      return var1;
   }

   private boolean hasPhone() {
      TelephonyManager var2 = (TelephonyManager)this.getSystemService("phone");
      // 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having a phone.
      return var2 == null || var2.getPhoneType() != 0;
   }

   private static boolean isStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * Broadcasts are ignored unless the service plays this list, so playback started from another
    * screen does not move these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context var1, Intent var2) {
         String var3 = var2.getAction();
         if (!Audio62950.this.isPlayingThisList()) {
            return;
         }

         String var4;
         if ("com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED".equals(var3)) {
            var4 = var2.getStringExtra("com.mivorio.dev452380.app468728.extra.STATE");
            var2.getIntExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
            // The STATE extra must carry a PlaybackState name, or valueOf throws.
            switch (AudioService.PlayerState.valueOf(var4)) {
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
               case Stopped:
                  // seekBar may have been nulled in onStop, so it is looked up again.
                  if (Audio62950.this.seekBar == null) {
                     Audio62950.this.seekBar = (SeekBar)Audio62950.this.findViewById(R.id.seekbar);
                  }

                  if (Audio62950.this.seekBar != null) {
                     Audio62950.this.seekBar.setProgress(0);
                  }

                  Audio62950.this.setCurrentTime("0:00");
                  Audio62950.this.updatePlayButtons(false);
                  Audio62950.this.stopBlinking();
                  // On stop the title is blanked unless it already shows no_track.
                  if (Audio62950.this.statusText != null && !Audio62950.this.statusText.equals(Audio62950.this.getString(R.string.no_track))) {
                     Audio62950.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Audio62950.this.updatePlayerUi();
                  Audio62950.this.updatePlayButtons(true);
                  Audio62950.this.stopBlinking();
                  break;
               case Paused:
                  Audio62950.this.updatePlayButtons(false);
                  if (Audio62950.this.blinker != null) {
                     Audio62950.this.blinker.start();
                  }
                  break;
               default:
                  break;
            }

            // Every state change redraws the rows so per-track indicators follow the player.
            RecyclerView.Adapter var7 = Audio62950.this.recyclerView.getAdapter();
            if (var7 != null) {
               var7.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED".equals(var3)) {
            if (Audio62950.this.seekBar != null) {
               int var11 = var2.getIntExtra("com.mivorio.dev452380.app468728.extra.SEEK_POSITION", 0);
               Audio62950.this.seekBar.setProgress(var11);
               Audio62950.this.setCurrentTime(TimeFormatter.format(var11));
            }
         } else if ("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(var3)) {
            var4 = var2.getStringExtra("com.mivorio.dev452380.app468728.extra.NOW_PLAYING_TEXT");
            if (var4 != null && var4.length() != 0) {
               // While the player is stopped, incoming text is blanked unless the status is
               // no_track, matching the Stopped branch. Null or empty text shows no_track.
               if (Audio62950.this.player != null && Audio62950.this.player.getState() == AudioService.PlayerState.Stopped
                     && Audio62950.this.statusText != null && !Audio62950.this.statusText.equals(Audio62950.this.getString(R.string.no_track))) {
                  var4 = "";
               }
            } else {
               var4 = Audio62950.this.getString(R.string.no_track);
            }

            Audio62950.this.setTrackTitle(var4);
         } else if (!"com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED".equals(var3)
               && "com.mivorio.dev452380.app468728.broadcast.ERROR".equals(var3)) {
            String var8 = var2.getStringExtra("com.mivorio.dev452380.app468728.extra.ERROR_MESSAGE");
            if (var8 != null) {
               Audio62950.this.setTrackTitle(var8);
            }
         }

      }
   }

   /**
    * Handles playlist manager results. Both the LOADED and EXPANDED branches decide whether to
    * hand the list to the service before this.playlist is replaced. Done afterwards, the
    * isSamePlaylist test would compare the service's list against the new list instead of the one
    * the screen was showing.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context var1, Intent var2) {
         String var3 = var2.getAction();
         if ("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(var3)) {
            boolean var5 = Audio62950.this.player != null && (Audio62950.this.player.getPlaylist() == null || Audio62950.this.player.getPlaylist().isSamePlaylist(Audio62950.this.playlist));
            // Modes are read before the swap because getRepeatMode and getShuffleMode can fall
            // back to the outgoing playlist. The new list then inherits the modes the user had.
            Playlist.RepeatMode repeatMode = Audio62950.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio62950.this.getShuffleMode();
            Playlist var8 = Audio62950_PlaylistManager.getCurrentPlaylist();
            if (var8 != null) {
               Audio62950.this.playlist = var8;
               Audio62950.this.playlist.repeatMode = repeatMode;
               Audio62950.this.playlist.shuffleMode = shuffleMode;
               Audio62950.this.mergePlaylist(Audio62950.this.playlist);
               Audio62950.this.refreshList();
               Audio62950.this.updateShuffleIndicator(Audio62950.this.getShuffleMode());
               Audio62950.this.updateRepeatIndicator(Audio62950.this.getRepeatMode());
               // A freshly loaded list is saved back at once. After an expand, the save is
               // requested through SAVE_AFTER_EXPANDING instead.
               Audio62950.this.savePlaylistFile();
               if (var5) {
                  Audio62950.this.player.setPlaylist(Audio62950.this.playlist);
                  Audio62950.this.player.startIndex = 0;
               }

               Audio62950.this.updatePlayerUi();
               if (Audio62950.this.player != null && Audio62950.this.isPlayingThisList()
                     && Audio62950.this.player.getState() == AudioService.PlayerState.Paused) {
                  if (Audio62950.this.blinker != null) {
                     Audio62950.this.blinker.start();
                  }
               }
            }
         } else if ("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(var3)) {
            // The manager had nothing to load, so the list is rebuilt from the resource arrays.
            // That result arrives later as PLAYLIST_EXPANDED.
            Audio62950.this.expandPlaylist();
         } else if ("com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(var3)) {
            boolean var14 = Audio62950.this.player != null && (Audio62950.this.player.getPlaylist() == null || Audio62950.this.player.getPlaylist().isSamePlaylist(Audio62950.this.playlist));
            Playlist.RepeatMode repeatMode = Audio62950.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio62950.this.getShuffleMode();
            Playlist var11 = Audio62950_PlaylistManager.getCurrentPlaylist();
            if (var11 != null) {
               Audio62950.this.playlist = var11;
               Audio62950.this.playlist.repeatMode = repeatMode;
               Audio62950.this.playlist.shuffleMode = shuffleMode;
               Audio62950.this.mergePlaylist(Audio62950.this.playlist);
               Audio62950.this.refreshList();
               Audio62950.this.updateShuffleIndicator(Audio62950.this.getShuffleMode());
               Audio62950.this.updateRepeatIndicator(Audio62950.this.getRepeatMode());
               if (var14) {
                  Audio62950.this.player.setPlaylist(Audio62950.this.playlist);
                  Audio62950.this.player.startIndex = 0;
               }
            }

            // The spinner stops even when the manager handed back no playlist, so a failed expand
            // does not leave it turning.
            Audio62950.this.stopRefresh();
         } else if (!"com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(var3)
               && "com.mivorio.dev452380.app468728.Audio62950.PlaylistManager.broadcast.ERROR".equals(var3)) {
            String var12 = var2.getStringExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.STATUS");
            if (var12 != null) {
               // STATUS must hold a PlaylistStatus name, or valueOf throws. Only ERROR_EXPANDING
               // changes the UI; PLAYLIST_SAVED is ignored.
               PlaylistStatus var7 = PlaylistStatus.valueOf(var12);
               switch (var7) {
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
