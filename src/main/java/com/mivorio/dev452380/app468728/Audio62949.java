/*
 * Shows a playlist of audio tracks in a RecyclerView under a player control bar, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. onCreate
 * either builds the playlist straight from resource arrays or asks Audio62949_PlaylistManager to
 * load it, and the loaded result comes back as a local broadcast. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it. Player state flows back
 * through AudioServiceReceiver broadcasts and the self-rescheduling progressUpdater, which keep
 * the seek bar, time labels, title and play/pause buttons in step. Shuffle and repeat modes
 * persist in SharedPreferences and are pushed into both the activity's playlist and the service's.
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
import android.media.RingtoneManager;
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

/**
 * The activity is its own click, list-item-click and context-menu listener, so the buttons and the
 * AudioListAdapter are all handed `this`, and their callbacks land in onClick, onItemClick and
 * onCreateContextMenu below.
 */
public class Audio62949 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent is
     * reachable, passing the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures it only
     * while that dialog is showing, onCreate reads it back with a default of 0, and each newly
     * shown track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Created fresh on every cache-service connection; onStop cancels it and drops the reference,
     * so at most one sync run belongs to a start/stop cycle.
     */
    private AudioCacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    /**
     * True from cacheConnection's onServiceConnected until it disconnects or onStop unbinds;
     * onStop also unbinds when only serviceBinding is set.
     */
    private boolean cacheServiceBound;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Url of the last stream whose metadata came back null. isNewMetadataUrl refuses to fetch
     * again for that url, and the value survives recreation under the "LastBad7Html" key that
     * onCreate reads.
     */
    volatile String lastBadHtml;
    private CacheController metadataRequest;
    /**
     * The metadata fetch currently running for the track-info dialog, or null. Cancelling the
     * progress dialog and onDestroy both cancel it; result handlers clear it before touching the
     * UI.
     */
    ResultTask metadataTask;
    /**
     * Refreshed on each onStart from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * The item whose track info is being fetched; non-null means a fetch is outstanding. It is
     * saved as a parcelable so a recreated activity knows a fetch was in flight and
     * onPrepareDialog can start it again.
     */
    AudioItem pendingItem;
    /**
     * These six strings hold what the track-info dialog displays; they are filled before
     * showDialog(DIALOG_TRACK_INFO) and saved in onSaveInstanceState so the dialog content
     * survives recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * True from the moment track info is shown until the dialog's OK button or cancel clears it;
     * onCreate also uses it to ask the playlist manager for a fresh load.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once per dialog creation in onCreateDialog; onPrepareDialog writes the track-info
     * fields into it each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; almost every caller
     * checks it for null because it is absent until the first connection arrives.
     */
    private AudioService audioService;
    /**
     * serviceBound flips on connection and off on disconnect; serviceBinding marks a bindService
     * call in flight and is only reset in onStop, which unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on a chosen entry; the share flag also decides if the share
     * toolbar action stays in the menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The list the activity shows. It is built directly from resources in onCreate for
     * non-expandable lists, or replaced by the manager's shared playlist when a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast arrives.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection or list refresh with a service present plays track 0
     * and clears the flag.
     */
    private boolean startFromFirst;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, by whichever of onServiceConnected or refreshPlaylistView runs first with a
     * service and a playlist.
     */
    private int autoPlayTrack = -1;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu honours it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; it is set when the playlist is expandable
     * and restored from saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * True when the resource arrays describe a list the playlist manager can load, expand and
     * save; it gates saving in onStop and the reload logic in onRestart.
     */
    private boolean playlistExpandable;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Last text given to the title view, kept even when the view is missing. Comparing it with the
     * no_track string tells refreshPlayerUi and the receivers whether a real title is present, and
     * it is saved across recreation.
     */
    private String statusText;
    private TextView currentTimeView;
    /**
     * Toggled on every blink tick; the current state decides whether the next tick shows or hides
     * the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is built, so posted work runs on
     * that thread's looper, the main thread, which is where the metadata callbacks send their UI
     * updates.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and the elapsed-time label from the service, then reposts itself after
     * 1000 ms while the service is playing, so the updates stop on their own once playback stops
     * or pauses.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();

                // A position of -1 means the service has none; the bar receives the -1, which it
                // clamps to its range, while the label shows 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // Only a playing service keeps the loop alive; refreshPlayerUi starts it again
                // after a Playing broadcast or a reconnect.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private TextView totalTimeView;
    /**
     * Each tick shows or hides the elapsed-time label in turn, which makes the time flash while
     * playback is paused; stopBlink halts it and leaves the label visible.
     */
    private BlinkRunnable blinkTimer = new BlinkRunnable(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Receives the AudioService instance, refreshes the player UI, then reconciles the activity's
     * playlist with the one the service already holds before any pending auto-play is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is read through the binder's serviceRef, so the cast relies on this
            // connection being bound only to AudioService; later code still checks the result for
            // null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the playlist reconciliation, so it first reflects
            // whatever the service was already playing.
            refreshPlayerUi();

            // A service that is paused on this playlist restarts the time-label blink, which
            // onStop had stopped.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service without a playlist receives this one but is told not to auto-play,
                    // so binding alone never starts audio.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds the same logical list, the activity
                        // adopts the service's instance and hands it to the adapter, so the rows
                        // show the service's current index and state; a different list is left
                        // playing untouched.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());

                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // An explicit track from the intent wins over startFromFirst; both are cleared
                    // after use so a later reconnect does not restart playback.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startFromFirst = false;
                    } else if (startFromFirst) {
                        playTrack(0);
                        startFromFirst = false;
                    }
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connection, configures the cache service's file names and starts an AudioCacheSyncTask to
     * reconcile cache records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Both file-name calls happen before the sync task starts, so the task works against
            // the service as configured here.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio62949_cache.dat");
            // The task reads the activity's fields from its background thread, so the activity
            // reference must be set before execute.
            cacheTask = new AudioCacheSyncTask();
            cacheTask.activity = Audio62949.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            metadataRequest = null;
        }
    };
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Builds the share text for an item. Album, artist and year are joined inside parentheses
     * after the title, a url item's url is appended, and an item without a title falls back to its
     * url alone. The result is always formatted into the listening_to string, including the empty
     * description produced for a null item.
     */
    private String describeItem(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumAvailable = album != null && album.length() > 0;
                boolean artistAvailable = artist != null && artist.length() > 0;
                boolean yearAvailable = year != null && year.length() > 0;

                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with only a year it gives "Song (1999)"; with none of the three no
                // parentheses are added.
                if (albumAvailable || artistAvailable || yearAvailable) {
                    trackTitle += " (";

                    if (albumAvailable) {
                        trackTitle += album;

                        if (artistAvailable) {
                            trackTitle += ", " + artist;
                        }

                        if (yearAvailable) {
                            trackTitle += ", " + year;
                        }
                    } else if (artistAvailable) {
                        trackTitle += artist;

                        if (yearAvailable) {
                            trackTitle += ", " + year;
                        }
                    } else if (yearAvailable) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if (item.isUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.url;
                }

                trackDescription = trackTitle;
            } else {
                // Without a title, the url alone becomes the description, or the empty string when
                // the url is missing too.
                String url;
                url = item.url;

                if (url != null && url.length() > 0) {
                    trackDescription = item.url;
                }
            }
        }

        trackDescription = getString(R.string.listening_to, trackDescription);
        return trackDescription;
    }

    /**
     * Derives baseTint and accentTint and paints the player controls. A baseColor of -1 means take
     * the primary color of the toolbar theme; any other value is used as is. accentTint starts
     * equal to baseTint and is replaced by the theme's secondary color, with baseTint as its
     * fallback.
     */
    private void applyToolbarColors(int baseColor) {
        // With -1 and no toolbar theme attribute, baseTint keeps its previous value, which is the
        // field default on first use.
        if (baseColor == -1) {
            int tbThemeResId = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);

            if (tbThemeResId != 0) {
                baseColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyledAttributes(this, tbThemeResId));
                baseTint = baseColor;
            }
        } else {
            baseTint = baseColor;
        }

        accentTint = baseTint;

        int themeResId = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentTint = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledAttributes(this, themeResId), baseTint);
        }

        // Play, pause, prev, next, the title and both time labels take baseTint; only the shuffle
        // and repeat indicators take accentTint, their inactive look, which updateShuffleIcon and
        // updateRepeatIcon later switch to baseTint when a mode is on.
        ImageView iv;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(baseTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(baseTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(baseTint);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(baseTint);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(baseTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(baseTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(baseTint);
        }
    }

    /**
     * Paints the control bar with the toolbar swatch when one was found (-1 means none) and
     * re-tints the controls from the text color, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream and, for the ringtone type only, that the device has
     * telephony; each failure shows a long toast. On success SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void startSetRingtone(int pos, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(pos)) {
                    selectedItem = playlist.getItem(pos);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // can still be set on a device without a phone.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names used in toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(result);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved
     * scroll position. With a service present it consumes any pending auto-play request, starting
     * the track only when the service is stopped or is paused on a different playlist, so ongoing
     * playback of this list is not interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                                    R.layout.audio_list_row_audio62949));
        } else {
            AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // autoPlayTrack is reset after the check even when nothing was played, so the request is
        // tried only once.
        if (autoPlayTrack >= 0) {
            boolean playingSamePlaylist = playlist.isSamePlaylist(audioService
                                          .getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused()
                                     && !playingSamePlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (startFromFirst) {
            boolean playingSamePlaylist = playlist.isSamePlaylist(audioService
                                          .getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused()
                                     && !playingSamePlaylist)) {
                playTrack(0);
            }
        } else {
            // Nothing was pending, so startFromFirst is left as it is.
            return;
        }

        startFromFirst = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio62949_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Private preferences file holding the persisted shuffle and repeat modes; it is separate from
     * getPreferences, which stores the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev452380.app468728.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Persisted mode first; the playlist, the service and SEQUENTIAL are consulted only if no
     * preferences object is returned, because loadShuffleMode already yields SEQUENTIAL when
     * nothing was saved.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same fallback chain as getShuffleMode, ending in RepeatMode.OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException for an unknown stored name; setShuffleMode writes
     * only enum names, so stored values come from there.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                               Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return null;
    }

    /**
     * Reads the REPEAT_MODE key with OFF as default; the same valueOf rule as loadShuffleMode
     * applies.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                               Playlist.RepeatMode.OFF.name()));
        }

        return null;
    }

    /**
     * Scrolls to the index saved by saveListPosition in the activity's own preferences, or to 0
     * when none was saved.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row along with the playlist's player state and current track.
     * -1, returned when no row is completely visible, for example on an empty list, is stored as
     * 0. commit writes synchronously before onPause or a refresh continues.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstListIndex == -1) {
                firstListIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstListIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both service and playlist exist and the service holds the same logical
     * playlist; most UI updates and every AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }

        return false;
    }

    /**
     * Below Android 6.0 this is always true; from that version it asks Settings.System.canWrite
     * whether the app may change system settings.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Marks the track current in the playlist, looks it up through the adapter, and gives up if
     * there is no such track or no service. Otherwise it hands the service the playlist, sends the
     * play action with the index, and either refreshes the UI or binds if not yet bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem track = null;
        // Relies on onCreate having assigned recyclerView.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }

        // The playlist's current index was already moved above, so the highlight changes even when
        // playback cannot start.
        if (track == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent playerService = new Intent(audioService.getPlayAction(),
                                          null, this, audioService.getClass());
        playerService.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX",
                               trackIndex);

        startService(playerService);

        // Dropping the cached title view makes refreshPlayerUi take the title from the service's
        // now-playing text.
        titleView = null;

        // If the connection is not up yet, the play intent is also used to bind;
        // onServiceConnected then does the refresh.
        if (serviceBound) {
            refreshPlayerUi();
        } else {
            serviceBinding = true;
            bindService(playerService, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private static boolean isExternalStorageMounted() {
        boolean result = false;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            result = true;
        }

        return result;
    }

    /**
     * Stores the text in statusText even when the view cannot be found, and caches the view after
     * the first lookup.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks up the seek bar each time, since onStop drops it. If the service is playing this
     * playlist, it shows the track's duration, position, title and play/pause state and restarts
     * the progress loop; otherwise it resets the bar, labels and title to the no-track state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no view is cached, no text was set, or the text
                // is the no_track placeholder, so an error message set by a broadcast stays
                // visible.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                String timeText;

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    timeText = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);

                // A duration of -1 means the service does not know it, and the total label then
                // shows 0:00.
                int totalTime = audioService.getDuration();
                timeText = "0:00";

                if (totalTime != -1) {
                    timeText = TimeFormatter.format(totalTime);
                }

                setTotalTimeText(timeText);

                // The progress loop is started only while playing; a paused track shows a fixed
                // position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on every refresh. Only user touches seek, and only while
            // the service still plays this playlist; the elapsed-time label follows the thumb in
            // either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int value, boolean fromTouch) {
                    if (fromTouch && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(value);
                        }

                        setCurrentTimeText(TimeFormatter.format(value));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlink();

            // The rows are redrawn so they no longer reflect a playing track from this list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of the two buttons ends up visible: pause only when playing and the service
     * holds this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until the time view has been found; otherwise it stops the blink and forces the
     * label visible so it cannot stay hidden mid-blink.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The new playlist is
     * configured like the one in onCreate, with the same path, modes and id, and is passed through
     * the manager's static setter; the request asks for a save after expanding, and the result
     * comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent playlistManagerService = new Intent(
            "com.mivorio.dev452380.app468728.Audio62949.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio62949_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio62949/playlist_4";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The playlist travels through Audio62949_PlaylistManager's static setter, not inside the
        // intent; only resource ids and the file name go into the extras.
        Audio62949_PlaylistManager.setSharedPlaylist(expander.build());

        playlistManagerService.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILES_RES_ID",
                                        R.array.Audio62949_track_files);
        playlistManagerService.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TITLES_RES_ID",
                                        R.array.Audio62949_track_titles);
        playlistManagerService
        .putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                  R.array.Audio62949_track_descriptions);
        playlistManagerService
        .putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                  R.array.Audio62949_track_types);
        playlistManagerService
        .putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME",
                  "Audio62949_playlist.json");
        playlistManagerService
        .putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  true);

        startService(playlistManagerService);

        // The refresh spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and cancels any deferred request to show it.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Inflates the player controls, wires their clicks, sets up the list, restores saved state and
     * reads the launch intent, then obtains the playlist either directly from resources or through
     * the playlist manager, whose broadcast is received after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio62949_activity_title);

        // The controls come from a ViewStub; setInflatedId(-1), View.NO_ID, keeps the inflated
        // root's own id instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // play, pause, prev, next, shuffle and repeat all route to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView and layoutManager must exist before refreshPlaylistView, playTrack and the
        // list-position helpers run.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet set; the resulting value is later passed to AppInfo.getName for the
        // fallback share text.
        if (themeColor == -1) {
            themeColor = AppInfo.getId(this);
        }

        boolean showTrackInfo = false;
        boolean gettingTrackInfo = false;

        // Restores the track-info dialog state, any interrupted fetch, the last title text and the
        // refresh-action flags.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a fetch was interrupted by recreation; it makes the
            // manager reload without accepting a cached playlist.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launch intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is made.
        if (!Audio62949_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio62949_track_types,
                                 R.array.Audio62949_track_files);

            // Expandable lists are loaded from the saved JSON file by the manager; PLAYLIST_LOADED
            // supplies the playlist, while PLAYLIST_NOT_LOADED makes the receiver fall back to
            // expanding it.
            if (playlistExpandable) {
                needRefreshAction = true;

                Intent playlistManagerService = new Intent(
                    "com.mivorio.dev452380.app468728.Audio62949.PlaylistManager.action.LOAD",
                    null, this, Audio62949_PlaylistManager.class);

                playlistManagerService.putExtra(
                    "com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME",
                    "Audio62949_playlist.json");

                // Reload right away while track info is shown or pending, otherwise accept a day-old playlist
                long cacheTime = showTrackInfo || gettingTrackInfo ? 0 : 60 * 60 * 24 * 1000L;

                playlistManagerService.putExtra(
                    "com.mivorio.dev452380.app468728.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    cacheTime);

                startService(playlistManagerService);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown immediately, with no manager round trip.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.path = "Audio62949/playlist_4";
                Playlist.Builder resourceExpander = expander.withResources(this,
                           R.array.Audio62949_track_files, R.array.Audio62949_track_titles,
                           R.array.Audio62949_track_descriptions, R.array.Audio62949_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // A fresh start recomputes expandability, while a recreated activity keeps the flags
            // it restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                     R.array.Audio62949_track_types,
                                     R.array.Audio62949_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Keeps the refresh spinner visible when an expansion started before this activity
            // instance existed.
            if (Audio62949_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                          .getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies swatch-based ones.
        applyToolbarColors(-1);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();

            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int choiceId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                               : R.id.shuffle_mode_on;
                MenuItem choiceItem = shuffleModeSubMenu.findItem(choiceId);

                if (choiceItem != null) {
                    choiceItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();

            if (repeatModeSubMenu != null) {
                int choiceId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        choiceId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        choiceId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem choiceItem = repeatModeSubMenu.findItem(choiceId);

                if (choiceItem != null) {
                    choiceItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu; entries that leave handled false fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // No lookup is done; this entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopService = new Intent(audioService
                                                    .getStopAction(), null, this,
                                                    audioService.getClass());
                    startService(stopService);
                }

                handled = true;
                break;

            // Share text comes from the service's now-playing text when it has a track, else from
            // the playlist's current item, else from the app name.
            case R.id.share: {
                String shareText = "";

                // Example: now-playing "Song" for a url item gives the listening_to text for
                // "Song", then a space and the url; the no_track placeholder is not used as a
                // title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                                          AppInfo.getName(this, themeColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }

            break;

            // The repeat entries act only with a playlist; without one they fall through to the
            // base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            // The shuffle entries act even without a playlist but leave handled false, so the base
            // class also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The list position is saved first so refreshPlaylistView can restore it when the
            // expanded playlist arrives.
            case R.id.refresh: {
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
        }

        boolean result = false;

        if (handled) {
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it when turning shuffle on, and then
     * to the service's playlist, which is shuffled only when there is no activity playlist or
     * hasSameOrder reports a different order. The icon is updated, the mode persisted and the
     * optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode through the service's setter and on the activity's playlist, then updates the
     * icon, persists the mode and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with baseTint to mark it active; SEQUENTIAL
     * and any other mode restore the shuffle drawable in accentTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                                                R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(baseTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                                                R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF shows the plain repeat drawable in accentTint; ONE_TRACK switches to the repeat-one
     * drawable and ALL_TRACKS to the plain one, both in baseTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(
                                              R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(
                                              R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(baseTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next call sets a new color filter, so the baseTint filter is the one
                    // that remains.
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(baseTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Syncs both indicator icons with the effective modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onStop() {
        super.onStop();
        // The paused blink rests while the screen is away; onServiceConnected starts it again.
        stopBlink();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio62949_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling makes onPostExecute skip its redraw and ends the background loop at its next
        // isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding covers a bind still in flight, so connections requested in onStart are
        // released even before they connect; serviceBinding is cleared only here.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);

            serviceBound = false;
        }
        if (cacheServiceBound || serviceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            serviceBinding = false;
        }

        // Receivers are unregistered and nulled so the next onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped; refreshPlayerUi and setTitleText look them up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Publishes the current playlist through the manager's static setter and asks it to save to
     * the JSON file; PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent playlistManagerService = new Intent(
            "com.mivorio.dev452380.app468728.Audio62949.PlaylistManager.action.SAVE", null, this,
            Audio62949_PlaylistManager.class);

        playlistManagerService.putExtra(
            "com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME",
            "Audio62949_playlist.json");

        Audio62949_PlaylistManager.setSharedPlaylist(playlist);

        startService(playlistManagerService);
    }

    /**
     * Binds both services once per start/stop cycle, registers the three local receivers, and
     * refreshes the UI; before the first connection the refresh shows the no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Both bindings happen under the same guard, so the cache service is bound only alongside
        // the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent(
                "com.mivorio.dev452380.app468728.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra(
                "com.mivorio.dev452380.app468728.extra.PLAYER_TYPE",
                0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev452380.app468728.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track change and error broadcasts from
        // the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.mivorio.dev452380.app468728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app468728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev452380.app468728.Audio62949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.mivorio.dev452380.app468728.Audio62949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.mivorio.dev452380.app468728.Audio62949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.mivorio.dev452380.app468728.Audio62949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.mivorio.dev452380.app468728.Audio62949.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Routes the player buttons. Play hands the service this playlist and starts its current
     * index, or index 0 without a playlist. Prev and next go through the service when it plays
     * this list and otherwise just move the playlist's current index and redraw. Shuffle toggles
     * between two modes and repeat cycles through three.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playerService = new Intent(audioService.getPlayAction(),
                                                  null, this,
                                                  audioService.getClass());
                playerService.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX",
                                       playlist != null ? playlist.getCurrentIndex() : 0);
                playerService.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE",
                                       0);

                startService(playerService);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseService = new Intent(
                    audioService.getPauseAction(), null, this,
                    audioService.getClass());

                startService(pauseService);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopService = new Intent(audioService
                                                .getStopAction(), null, this,
                                                audioService.getClass());
                startService(stopService);
            }
        } else if (id == R.id.prev) {
            // When the service plays another list, or none, the local playlist's selection moves
            // instead, so nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                Intent prevService = new Intent(audioService
                                                .getPrevAction(), null, this,
                                                audioService.getClass());

                startService(prevService);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextService = new Intent(audioService
                                                .getNextAction(), null, this,
                                                audioService.getClass());

                startService(nextService);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the track position as its item id and the action as its group id, which
     * onContextItemSelected decodes. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            contextMenu.add(SET_RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            contextMenu.add(SET_NOTIFICATION_MENU_GROUP_ID, position, 0,
                            R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            contextMenu.add(SET_ALARM_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            contextMenu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The second argument receives the track position, not a ringtone type: callers pass
     * trackPosition, it is stored in pendingRingtoneType, and later becomes startSetRingtone's
     * position. The group id both selects the ringtone type and serves as the permission request
     * code, so onRequestPermissionsResult can map the answer back.
     */
    private void requestRingtonePermission(int setRingtoneGroupId, int ringtoneType) {
        permissionRequestCode = setRingtoneGroupId;
        pendingRingtoneType = ringtoneType;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                              android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission, a rationale dialog or a direct request follows; with it, the
        // ringtone is set immediately and the pending state cleared.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio62949.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, abandons the pending request so a
                                // later callback cannot act on stale values.
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), l,
                                  cl);
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  setRingtoneGroupId);
            }
        } else {
            switch (setRingtoneGroupId) {
                case SET_ALARM_MENU_GROUP_ID:
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                case SET_NOTIFICATION_MENU_GROUP_ID:
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_RINGTONE_MENU_GROUP_ID:
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the user to allow changing system settings; OK opens the system write-settings screen
     * for this package, and onActivityResult then continues into requestRingtonePermission. The
     * second argument is again the track position.
     */
    private void requestWriteSettingsPermission(int setRingtoneGroupId, int ringtoneType) {
        permissionRequestCode = setRingtoneGroupId;
        pendingRingtoneType = ringtoneType;

        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev452380.app468728"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                } else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), l,
                          cl);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or outside taps reach the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener l,
                                   DialogInterface.OnCancelListener cl) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, l);
        builder.setNegativeButton(android.R.string.cancel, l);
        builder.setOnCancelListener(cl);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 are the ringtone group ids. An empty results array, from an interrupted
     * request, sets nothing. The pending state is cleared in every case, including codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
        switch (requestCode) {
            case SET_ALARM_MENU_GROUP_ID:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;

            case SET_NOTIFICATION_MENU_GROUP_ID:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case SET_RINGTONE_MENU_GROUP_ID:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On return from the settings screen, write access is checked again; if granted and a request
     * is pending, the chain continues to the storage permission step, otherwise the pending state
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                        requestRingtonePermission(permissionRequestCode, pendingRingtoneType);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id carries the track position and the group id the action; -1 is passed to the base
     * class. The ringtone, notification and alarm entries run the write-settings check first and
     * then the storage permission. Every group handled here returns true, even when its checks
     * stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackPosition = item.getItemId();

        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case SET_RINGTONE_MENU_GROUP_ID:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(SET_RINGTONE_MENU_GROUP_ID, trackPosition);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_MENU_GROUP_ID, trackPosition);
                    }
                }

                break;

            case SET_NOTIFICATION_MENU_GROUP_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(SET_NOTIFICATION_MENU_GROUP_ID, trackPosition);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_MENU_GROUP_ID, trackPosition);
                    }
                }

                break;

            case SET_ALARM_MENU_GROUP_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(SET_ALARM_MENU_GROUP_ID, trackPosition);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_MENU_GROUP_ID, trackPosition);
                    }
                }

                break;

            case SHARE_MENU_GROUP_ID:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackPosition);

                        if (item2 != null) {
                            String shareText = describeItem(item2);

                            // describeItem wraps its text in listening_to, so this app-name
                            // fallback is used only if that formatted text is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getName(this,
                                                      themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            case TRACK_INFO_MENU_GROUP_ID:
                AudioItem item2 = null;

                if (playlist != null) {
                    item2 = playlist.getItem(trackPosition);

                    if (item2 != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to choose and start the fetch.
                        pendingItem = item2;
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                break;

            // Only cacheable, non-live items are downloaded. A play intent carries the index,
            // player type, playlist id, the manager's action prefix, the title and a PendingIntent
            // that reloads the playlist; it is wrapped in a PendingIntent that the download fires
            // for auto-play.
            case DOWNLOAD_AND_PLAY_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);

                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (!audioItem.type.isLive()) {
                                // Fresh request codes keep these PendingIntents distinct: with
                                // flags 0, getService returns an existing PendingIntent when
                                // request code and intent match, and that match ignores extras.
                                int cacheRequestCode = IdGenerator.nextId();
                                Playlist playlist2 = playlist;
                                String trackTitle = audioItem.title;

                                Intent playIntent = new Intent(
                                    "com.mivorio.dev452380.app468728.audio.action.PLAY",
                                    null, this, AudioService.class);
                                playIntent.putExtra(
                                    "com.mivorio.dev452380.app468728.extra.TRACK_INDEX", trackPosition);
                                playIntent.putExtra(
                                    "com.mivorio.dev452380.app468728.extra.PLAYER_TYPE",
                                    0);

                                if (playlist2 != null) {
                                    playIntent.putExtra(
                                        "com.mivorio.dev452380.app468728.extra.PLAYLIST_ID",
                                        playlist2.id);
                                }

                                playIntent.putExtra(
                                    "com.mivorio.dev452380.app468728.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio62949_PlaylistManager
                                    .getActionPrefix());

                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra(
                                        "com.mivorio.dev452380.app468728.extra.TITLE",
                                        trackTitle);
                                }

                                Intent loadIntent = Audio62949_PlaylistManager.buildLoadIntent(this,
                                                    "Audio62949_playlist.json");

                                playIntent.putExtra(
                                    "com.mivorio.dev452380.app468728.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(),
                                                             loadIntent, 0));

                                PendingIntent cachePendingIntent = PendingIntent.getService(this,
                                                                   cacheRequestCode, playIntent,
                                                                   0);

                                // A bound cache service starts the download directly; otherwise a
                                // DOWNLOAD intent carries the url and the auto-play PendingIntent.
                                if (cachePendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.url, false,
                                                       true, cachePendingIntent);
                                    } else {
                                        Intent downloadService = new Intent(
                                            "com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                        downloadService.putExtra(
                                            "com.mivorio.dev452380.app468728.extra.FROM_URI",
                                            audioItem.url);
                                        downloadService.putExtra(
                                            "com.mivorio.dev452380.app468728.extra.AUTOPLAY",
                                            true);
                                        downloadService.putExtra(
                                            "com.mivorio.dev452380.app468728.extra.AUTOPLAY_INTENT",
                                            cachePendingIntent);

                                        startService(downloadService);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(
                                        this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }

                break;

            // Same item checks as download-and-play, but without auto-play.
            case DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);

                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (!audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.downloadIfNeeded(audioItem.url);
                                } else {
                                    Intent downloadService = new Intent(
                                        "com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                    downloadService.putExtra(
                                        "com.mivorio.dev452380.app468728.extra.FROM_URI",
                                        audioItem.url);
                                    downloadService.putExtra(
                                        "com.mivorio.dev452380.app468728.extra.AUTOPLAY",
                                        false);

                                    startService(downloadService);
                                }
                            }
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case CANCEL_DOWNLOAD_GROUP_ID:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }

                break;

            // both groups play the selected track
            case 14:
            case 15:
                // playTrack marks the track current and starts it, binding first if needed.
                playTrack(trackPosition);

                getEventName();
                getActivityTitleForAnalytics();

                break;

            // Pausing acts only on the row that is the current track of the playlist the service
            // holds; other rows are ignored.
            case PAUSE_GROUP_ID: {
                if (audioService != null && playlist != null) {
                    boolean isLoadedPlaylist = playlist
                    .isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isLoadedPlaylist && playlist.isCurrentIndex(trackPosition);

                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseService = new Intent(audioService
                                                        .getPauseAction(), null, this,
                                                        audioService.getClass());
                        startService(pauseService);
                    }
                }

                break;
            }

            // Same current-track check as pause, sending the stop action instead.
            case STOP_GROUP_ID: {
                if (audioService != null && playlist != null) {
                    boolean isLoadedPlaylist = playlist
                    .isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isLoadedPlaylist && playlist.isCurrentIndex(trackPosition);

                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopService = new Intent(audioService
                                                        .getStopAction(), null, this,
                                                        audioService.getClass());
                        startService(stopService);
                    }
                }

                break;
            }

            // For the current track, playback seeks to 0 and the cached progress is zeroed; for
            // any other track only the cached progress is zeroed, which needs the cache service.
            // The list is redrawn only if something changed.
            case RESET_GROUP_ID: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrent = playlist.isSamePlaylist(audioService
                                           .getPlaylist()) && playlist.isCurrentIndex(trackPosition);

                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(trackPosition),
                                           0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.urlAt(trackPosition),
                                       0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the cached file through the bound service, or with a DELETE intent when it
            // is not bound.
            case DELETE_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);

                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteService = new Intent(
                                "com.mivorio.dev452380.app468728.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                            deleteService.putExtra(
                                "com.mivorio.dev452380.app468728.extra.FROM_URI",
                                audioItem.url);

                            startService(deleteService);
                        } else {
                            cacheService.deleteCached(audioItem.url);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The progress dialog starts the fetch for pendingItem. Live items use MetadataFetchTask
     * unless their url is the last failed one, in which case empty metadata is shown at once;
     * assets use AssetInfoTask, and other files use AudioFileTask. With no pending item, the
     * dialog is just removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_PROGRESS: {
                final AudioItem requestedItem = pendingItem;

                if (requestedItem != null) {
                    if (requestedItem.type.isLive()) {
                        if (isNewMetadataUrl(requestedItem.url)) {
                            pendingItem = requestedItem;

                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new ResultTask.Listener() {

                                @Override
                                public void onResult(TrackMetadata result) {
                                    // Results go through showTrackInfo, which posts the UI work to
                                    // the handler.
                                    showTrackInfo(requestedItem, (TrackMetadata) result);
                                }
                            });
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { requestedItem.url });
                        } else {
                            showTrackInfo(requestedItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = requestedItem;

                        ResultTask.Listener fileCallback = new ResultTask.Listener() {

                            @Override
                            public void onResult(TrackMetadata result) {
                                // Tag values override the item's fields only when present.
                                // Example: tags with a null title and an item titled "Intro" give
                                // "Intro". The stream-details field is cleared, since it applies
                                // only to live streams.
                                final TrackMetadata tags = result;
                                final AudioItem loadedItem = requestedItem;

                                metadataTask = null;
                                pendingItem = null;

                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);

                                        trackInfoTitle = tags != null && tags.title != null ? tags.title : loadedItem.title;
                                        trackInfoAlbum = tags != null && tags.album != null ? tags.album : loadedItem.album;
                                        trackInfoArtist = tags != null && tags.artist != null ? tags.artist : loadedItem.artist;
                                        trackInfoYear = tags != null && tags.year != null ? tags.year : loadedItem.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = requestedItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        };

                        if (requestedItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                            metadataTask = assetTask;

                            try {
                                String fileName = requestedItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor.
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                // A failure clears the fetch state and only removes the progress
                                // dialog; no track-info dialog follows.
                                e.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            AudioFileTask urlTask = new AudioFileTask(fileCallback);
                            metadataTask = urlTask;
                            urlTask.execute(new String[] { requestedItem.url });
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }

                break;
            }

            // Fills the inflated view. The title falls back to a placeholder; artist, album, year,
            // stream details and description each show their heading, divider and text together
            // only when non-empty, and hide all three otherwise.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (tv != null) {
                        String title = "";

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        tv.setText(title);
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv2 = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (tv2 != null) {
                            tv2.setText(trackInfoArtist);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }

                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }

                    View view3 = trackInfoView.findViewById(R.id.album_heading);
                    View view4 = trackInfoView.findViewById(R.id.album_line);
                    TextView tv3 = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view3 != null) {
                            view3.setVisibility(View.VISIBLE);
                        }

                        if (view4 != null) {
                            view4.setVisibility(View.VISIBLE);
                        }

                        if (tv3 != null) {
                            tv3.setText(trackInfoAlbum);
                            tv3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view3 != null) {
                            view3.setVisibility(View.GONE);
                        }

                        if (view4 != null) {
                            view4.setVisibility(View.GONE);
                        }

                        if (tv3 != null) {
                            tv3.setVisibility(View.GONE);
                        }
                    }

                    View view5 = trackInfoView.findViewById(R.id.year_heading);
                    View view6 = trackInfoView.findViewById(R.id.year_line);
                    TextView tv4 = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view5 != null) {
                            view5.setVisibility(View.VISIBLE);
                        }

                        if (view6 != null) {
                            view6.setVisibility(View.VISIBLE);
                        }

                        if (tv4 != null) {
                            tv4.setText(trackInfoYear);
                            tv4.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view5 != null) {
                            view5.setVisibility(View.GONE);
                        }

                        if (view6 != null) {
                            view6.setVisibility(View.GONE);
                        }

                        if (tv4 != null) {
                            tv4.setVisibility(View.GONE);
                        }
                    }

                    View view7 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View view8 = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView tv5 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view7 != null) {
                            view7.setVisibility(View.VISIBLE);
                        }

                        if (view8 != null) {
                            view8.setVisibility(View.VISIBLE);
                        }

                        if (tv5 != null) {
                            tv5.setText(trackInfoShoutcast);
                            tv5.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view7 != null) {
                            view7.setVisibility(View.GONE);
                        }

                        if (view8 != null) {
                            view8.setVisibility(View.GONE);
                        }

                        if (tv5 != null) {
                            tv5.setVisibility(View.GONE);
                        }
                    }

                    View view9 = trackInfoView.findViewById(R.id.description_heading);
                    View view10 = trackInfoView.findViewById(R.id.description_line);
                    TextView tv6 = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view9 != null) {
                            view9.setVisibility(View.VISIBLE);
                        }

                        if (view10 != null) {
                            view10.setVisibility(View.VISIBLE);
                        }

                        if (tv6 != null) {
                            tv6.setText(trackInfoDescription);
                            tv6.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                                              R.id.scrollview);

                            if (scrollView != null) {
                                // Posting defers the scroll until after layout, so the restored
                                // offset is applied to a measured view.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view9 != null) {
                            view9.setVisibility(View.GONE);
                        }

                        if (view10 != null) {
                            view10.setVisibility(View.GONE);
                        }

                        if (tv6 != null) {
                            tv6.setVisibility(View.GONE);
                        }
                    }
                }

                break;
        }
    }

    /**
     * False for a null url or for the stream that last returned no metadata, which prevents
     * another fetch for it.
     */
    private boolean isNewMetadataUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once and posts the dialog switch to the handler. A null result
     * still shows the dialog with the item's title, and records the url in lastBadHtml so the next
     * request for that stream skips fetching.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (metadata == null) lastBadHtml = item.url;
                }
            });
        }
    }

    // Stream details only come with real metadata; the empty instance shows just the title
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Example: station "Radio One" playing "Live Set" gives the title "Radio One", two line
        // separators, then "Live Set". A nonzero status picks the online string, and the listener
        // counts and bitrate each follow on their own line. Artist, album and year are always
        // cleared; the description comes from the item.
        String shoutcastText;

        // The empty instance is compared by reference.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Resolves a cache file name through the cache service and checks that the file exists; false
     * without a service or with a null or empty name. AudioCacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service. When the service's list differs from the
     * activity's field, which the receivers have already set to newPlaylist, but is the same
     * logical list, the service's current track is carried over. A service list that is a
     * different list returns early and is left alone.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only while it still points at the item
                    // the service is playing.
                    int index = servicePlaylist.getCurrentIndex();

                    // Find the service's current track in the new playlist
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Lookup by item first, then by url. Example: an item whose fields
                            // changed in the reload but whose url is unchanged is still found by
                            // url. -1 leaves the new list's index untouched.
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist inherits the service's player state, so its rows show the right
                // playing or paused status.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The progress dialog is indeterminate, and cancelling it cancels a running fetch. The
     * track-info dialog wraps the inflated audio_track_info view, and both its OK button and
     * cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case DIALOG_PROGRESS: {
                ProgressDialog d = new ProgressDialog(this);
                result = d;

                String message = getString(R.string.getting_track_info);

                d.setMessage(message);
                d.setIndeterminate(true);

                d.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingItem = null;

                            // removeDialog discards the managed dialog, so the next showDialog
                            // builds it again through onCreateDialog.
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            }

            break;

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
                result = b.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(
                             android.R.string.ok,
                             new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            break;

            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the keys onCreate reads back: the pending fetch, the last failed stream url, the
     * track-info content and scroll position, the refresh-action flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Set when the framework asks to retain an instance across a configuration change, and cleared
     * in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the options menu. Share, when enabled, is shown as an always-visible action with
     * the share icon; refresh is kept only when needRefreshAction is set, and a deferred spinner
     * request is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends with the base class's three-argument overload instead of the standard one-argument
        // call.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list position on every pause, so a return or a refresh restores the scroll.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For an expandable list, checks what the manager last recorded: EXPANDED triggers a new
     * expansion, SAVED a reload accepting a file up to one day old (86,400,000 ms), and any other
     * status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio62949_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                Intent playlistManagerService = new Intent(
                    "com.mivorio.dev452380.app468728.Audio62949.PlaylistManager.action.LOAD",
                    null, this, Audio62949_PlaylistManager.class);
                playlistManagerService.putExtra(
                    "com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME",
                    "Audio62949_playlist.json");

                long cacheTime = 60 * 60 * 24 * 1000L;

                playlistManagerService.putExtra(
                    "com.mivorio.dev452380.app468728.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    cacheTime);

                startService(playlistManagerService);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running metadata fetch and drops the service reference, so later callbacks see no
     * service.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Empty override: nothing runs on the user-leave hint, and the base implementation is not
     * called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Passed to startActivityForResult for the write-settings screen and matched in
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * The ringtone group ids 1 to 3 also serve as permission request codes, so they must stay
     * distinct from other codes reaching onRequestPermissionsResult. Groups 14 and 15 appear only
     * as literals in onContextItemSelected.
     */
    private static final int SET_ALARM_MENU_GROUP_ID = 3;
    private static final int SET_NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int SET_RINGTONE_MENU_GROUP_ID = 1;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESET_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;

    int themeColor = -1;

    /**
     * -1 in both fields means no ringtone request is pending; each exit from the permission chain
     * resets them.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    private Toast toast = null;

    /**
     * Initial tints, used until applyToolbarColors derives colors from the theme or the swatch.
     */
    private int baseTint = 0xdfffffff;
    private int accentTint = 0xdfffffff;
    private int swatchColor;
    /**
     * Managed-dialog ids; they must differ because onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Reconciles each playlist item's cache record with reality off the main thread, reading the
     * activity's fields directly. Kept records lose keep when caching is off or the file is gone,
     * downloaded records gain keep or reset to NONE, queued items start downloading when allowed,
     * and playback states follow the service. It returns whether anything changed.
     */
    final class AudioCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio62949 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // Both NetworkChecker flags are read once per run and apply to every item.
                boolean cacheAvailable = NetworkChecker.isCacheEnabled();
                boolean isQueueingAllowed = NetworkChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() becomes the current
                    // item; playingSameList is false in that case, so no playback state is
                    // written.
                    AudioItem currentItem = playingSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // isCancelled is checked on every item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSame(currentItem);

                            if (activity.cacheService.isReady(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // Example: a kept item with caching disabled loses keep; a
                                // downloaded, unkept item whose file exists gains keep, and one
                                // whose file is missing drops to NONE.
                                if (cacheItem.keep) {
                                    if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setKeep(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setKeep(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // This is the state as read at the start of this item, before the
                                // updates above.
                                CacheItem.CacheState state = cacheItem.state;

                                if (isQueueingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.downloadIfNeeded(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingSameList || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED to match the
                            // service; a stopped service skips it and leaves its record as it is.
                            if (playingSameList && isCurrentItem) {
                                AudioCacheService targetService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        targetService = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        targetService = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    targetService = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                targetService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the keep and downloaded reconciliation runs;
                    // there is no queueing and no playback states are written.
                    int count = activity.playlist.size();
                    int i = 0;

                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            if (activity.cacheService.isReady(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.keep) {
                                    if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setKeep(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setKeep(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }

                        i++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        /**
         * A cancelled run does nothing; otherwise any change triggers a full redraw of the list.
         */
        @Override
        protected final void onPostExecute(Boolean changedResult) {
            if (!isCancelled()) {
                boolean changed = changedResult.booleanValue();

                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's shared playlist with the persisted modes and
     * hand it to the service. LOADED also saves the list and refreshes the player, NOT_LOADED
     * starts an expansion, EXPANDED and an ERROR_EXPANDING status hide the spinner, and SAVED is
     * ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist expandedPlaylist;
            String statusString;
            PlaylistStatus status;
            if ("com.mivorio.dev452380.app468728.Audio62949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it says whether the service
                // held nothing or the old list, in which case it follows the new one.
                syncPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                expandedPlaylist = Audio62949_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // The persisted modes override whatever the loaded file carried, so the user's
                    // choice survives reloads.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    // Mirrors onServiceConnected: a service paused on this list resumes the time
                    // blink after the list is replaced.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev452380.app468728.Audio62949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app468728.Audio62949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                syncPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                expandedPlaylist = Audio62949_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even if the manager supplied no playlist.
                hideRefreshAction();
            } else if (!"com.mivorio.dev452380.app468728.Audio62949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev452380.app468728.Audio62949.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusString = intent.getStringExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Matches both ringtone-service actions but takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_SET").equals(
                    action)) {
            } else if (
                ("com.mivorio.dev452380.app468728.SetRingtoneService.ERROR")
                .equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player UI from audio service broadcasts, but ignores all of them while the
     * service is playing a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (("com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED")
                    .equals(action)) {
                String stateString = intent.getStringExtra(
                                         "com.mivorio.dev452380.app468728.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the state extra is missing, and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // Preparing shows pause, stops the blink and resets the bar and elapsed time
                    // to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped looks up the seek bar again, resets the time and buttons, and blanks
                    // a real title while leaving the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;

                    // Paused shows the play button and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    // Playing goes through refreshPlayerUi, which also restarts the progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change so their status matches the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED")
                       .equals(action)) {
                // The bar moves to the broadcast position, 0 if the extra is missing, and the
                // label follows.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                                           "com.mivorio.dev452380.app468728.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED")
                       .equals(action)) {
                String text = intent.getStringExtra(
                                  "com.mivorio.dev452380.app468728.extra.NOW_PLAYING_TEXT");

                // Example: an empty text becomes the no_track placeholder; a non-empty text
                // arriving while the service is stopped and a real title is shown becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTitleText(text);
            } else if (("com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED")
                       .equals(action)) {

            } else if (("com.mivorio.dev452380.app468728.broadcast.ERROR")
                       .equals(action)) {
                String message = intent.getStringExtra(
                                     "com.mivorio.dev452380.app468728.extra.ERROR_MESSAGE");

                // The error message replaces the title; refreshPlayerUi does not overwrite it
                // later because it is not the no_track placeholder.
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }
}
