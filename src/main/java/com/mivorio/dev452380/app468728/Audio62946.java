/*
 * Shows a list of audio tracks and a control bar that drives a separately running playback
 * service, with a second bound service that caches track files. onCreate either builds the
 * playlist straight from resource arrays or asks the playlist manager service to load or expand
 * it; results come back as local broadcasts that PlaylistManagerReceiver installs, pushes to the
 * playback service and shows through the adapter. onStart binds both services and registers three
 * local receivers, and onStop unbinds and unregisters them, so receivers and service references
 * are only live between those two calls. AudioServiceReceiver mirrors playback state into the seek
 * bar, buttons and title. Context menu actions set ringtones through a permission chain, share,
 * show track info through async tasks and dialogs, and edit cache entries.
 */
package com.mivorio.dev452380.app468728;

import android.Manifest;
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

/**
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu callback, so row taps arrive in onItemClick and long presses in
 * onCreateContextMenu.
 */
public class Audio62946 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable passes it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker compatChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getId, and the share actions pass it to
     * AppInfo.getName for their fallback text.
     */
    int themeColor = -1;

    // request codes used when asking for permission to save to external storage
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These three codes are stored in pendingRequestCode and mapped to a RingtoneManager type both
     * in requestRingtonePermission and in onRequestPermissionsResult, so each must stay distinct
     * from the others and from REQUEST_PERMISSION, which onActivityResult matches.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    // request code of the write settings screen
    private static final int REQUEST_PERMISSION = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog is shown while a metadata task runs, then showTrackInfo removes it and shows
     * the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    // for handling permission requests
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, -1 means no ringtone action is waiting; onActivityResult
     * resumes an action only when both hold real values, and every path that ends or declines a
     * request resets both.
     */
    private int pendingTrackIndex = -1;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onCreate; onStart and onStop register and unregister all three receivers through it,
     * so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated by onCreateDialog and kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;
    /**
     * showTrackInfo resets it to 0 for each new dialog; onPrepareDialog applies it with a posted
     * scrollTo once the description is laid out.
     */
    int trackInfoScrollY; // used to restore scroll position on rotation
    // results of getting the metadata, shown by the track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line status text built from stream metadata; an empty value hides that section of the
     * dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    // when getting track info, some of these will be non-null
    AudioItem pendingItem;
    /**
     * Cancelled when the progress dialog is cancelled and in onDestroy; showTrackInfo clears it
     * once a result is shown.
     */
    ResultTask pendingTask;
    // track last bad result, to avoid creating metadata task over and over
    volatile String lastBadHtml;

    /**
     * True from the moment showTrackInfo shows the dialog until it is confirmed or cancelled; it
     * is saved with the instance state and, when set at onCreate, forces a maxAge of 0 on the
     * playlist load.
     */
    boolean showingTrackInfo;

    // playlist is built by the playlist manager service
    private boolean playlistExpandable;
    // play the first track once playlist and service are ready
    private boolean autoPlayPending;
    /**
     * Set in onCreate; playTrack, updateSeekBar, the receivers and onClick call getAdapter on it
     * directly, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up in onCreateOptionsMenu only when needRefreshAction is set and null otherwise;
     * showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before the menu existed, so onCreateOptionsMenu can
     * replay showRefreshAction; it is also saved and restored with the instance state.
     */
    private boolean progressStartPending;
    private boolean needRefreshAction; // need action bar item to refresh
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // colors of the music control buttons
    private int activeColor = -536870913;
    /**
     * Both are recomputed by applyToolbarColors; the shuffle and repeat indicators pick between
     * them to show whether a mode is on.
     */
    private int inactiveColor = -536870913;

    /**
     * Stored by onToolbarSwatchReady only when the swatch is not -1 and painted behind the music
     * controls.
     */
    private int toolbarColor;

    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called and stays set until onStop, which stops onStart from binding a second
     * time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * This activity's copy of the track list; it can be replaced by the playback service's
     * instance when both describe the same playlist, or by the manager's current playlist when a
     * load or expand broadcast arrives.
     */
    private Playlist playlist;
    /**
     * Taken from the binder on connection and dropped in onDestroy; almost every method checks it
     * for null before use.
     */
    private AudioService audioService;

    /**
     * These flags gate both the context menu entries offered in onCreateContextMenu and the
     * actions taken in onContextItemSelected; shareActionEnabled instead controls the toolbar
     * share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons; exactly one of the pair is visible
     * at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One toast is reused so a new message replaces the text of the one showing instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Flipped on each blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posts run on the thread that built it;
     * showTrackInfo posts here because task callbacks may call it from elsewhere.
     */
    private final Handler handler = new Handler();

    private CacheController trackLoader;

    /**
     * A fresh task is started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Views found lazily by the setters below; onStop nulls seekBar and titleView so they are
     * looked up again afterwards.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * The last text given to setTrackTitle; several paths compare it with the no_track string to
     * decide whether to overwrite or blank the title, and it survives recreation through the saved
     * state.
     */
    private String statusText;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Display rotation recorded at onCreate.
     */
    private int lastRotation = -1;

    /**
     * Index taken from the launching intent's "AutoPlayTrack" extra, -1 meaning none; the first of
     * onServiceConnected or refreshPlaylistAdapter that has both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs each time the playback service binds: it refreshes the controls, reconciles this
     * activity's playlist with the one the service holds, then starts any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the service object comes from its
            // serviceRef, and later code checks the result for null before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Called first so the seek bar, time labels and buttons reflect whatever the service
            // is already doing.
            updateSeekBar();

            // if paused, then start blinking
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                // Restarts the paused blink that onStop turned off, but only when the service is
                // paused on this playlist.
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // update the audio service with the most recent playlist
            if (playlist != null && audioService != null) {
                // A service that already holds a non-empty copy of the same playlist keeps playing
                // it, and the activity adopts the service's instance so both share one current
                // index and state; a service holding a different non-empty playlist is left as it
                // is.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex is zeroed and auto-play disabled here, as in every other
                        // place that hands the service a playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // if no playlist, or it is empty, then set it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over the generic pending flag; for
                // example AutoPlayTrack=3 plays index 3, then both fields are cleared so it
                // happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // set current play mode
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // serviceBinding stays set, so onStart does not bind again until onStop has unbound.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // On connection the cache service is pointed at its current data file, the
            // activity-specific file is merged into it and deleted, and a CacheSyncTask then
            // reconciles cache entries with the playlist.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio62946_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The activity is set before execute because doInBackground reads every field through
            // it.
            cacheSyncTask.activity = Audio62946.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Clears trackLoader along with the bound flag when the cache service goes away.
            trackLoader = null;
        }
    };

    /**
     * Toggles the current-time label each tick while playback is paused; stopBlinking stops it and
     * forces the label visible again.
     */
    private BlinkRunnable progressBlinker = new BlinkRunnable(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once the seek bar is visible and reschedules itself every second
     * only while the service reports playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the bar gets -1, which a SeekBar
                // clamps to its minimum of 0, and the label reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);

                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Use the track's title, artist, etc. to build a nice string to use for
     * share menu item, or other times we need a single string.
     *
     * @param item info about a single track
     * @return a single string
     */
    private String buildTrackText(AudioItem item) {
        // Builds "title (album, artist, year)" from whichever parts are non-empty; for example
        // title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". The text
        // is then wrapped by the listening_to format string.
        String trackText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Without album, artist or year the title stands alone, with no brackets.
                if (haveAlbum || haveArtist || haveYear) {
                    trackText = title + " (";
                    if (haveAlbum) {
                        trackText += album;
                        if (haveArtist) {
                            trackText += ", " + artist;
                        }
                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    } else if (haveArtist) {
                        trackText += artist;
                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    } else if (haveYear) {
                        trackText += year;
                    }

                    trackText += ")";
                } else {
                    trackText = title;
                }

                // remote tracks get their address appended
                if (item.isUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.url;
                }
            } else {
                // Without a title the item's URL is used alone; a null item or one with neither
                // leaves the text empty before formatting.
                String fileName = item.url;
                if (fileName != null && fileName.length() > 0) {
                    trackText = item.url;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Records the action and track first, so the permission result can finish it later. Without
     * WRITE_EXTERNAL_STORAGE it either explains why in a dialog and then asks, or asks directly;
     * onRequestPermissionsResult then calls setRingtone with pendingTrackIndex. With the
     * permission already granted it sets the sound at once and clears the pending values.
     */
    private void requestRingtonePermission(int requestType, int track) {
        pendingRequestCode = requestType;
        pendingTrackIndex = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestCode rather than a captured
                                // parameter; both hold the same value, set at the top of this
                                // method.
                                ActivityCompat.requestPermissions(Audio62946.this,
                                        new String []{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            }
                            // The negative button shares this listener, so any button other than
                            // OK abandons the pending action.
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String []{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        } else {
            // Maps the request code to a RingtoneManager type; an unknown code sets nothing but
            // still clears the pending values below.
            switch (requestType) {
                case REQUEST_RINGTONE: {
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION: {
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM: {
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Save the playlist to an external file.
     */
    private void savePlaylist() {
        // The playlist itself is handed to the manager through a static setter rather than the
        // intent; only the action and target file name travel in the intent, and the
        // PLAYLIST_SAVED reply is ignored by the receiver.
        Intent intent = new Intent(
                "com.mivorio.dev452380.app468728.Audio62946.PlaylistManager.action.SAVE", // action
                null, // URI
                this, // context
                Audio62946_PlaylistManager.class); // target service class
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62946_playlist.json");
        Audio62946_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAge milliseconds;
     * the answer arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
     * which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev452380.app468728.Audio62946.PlaylistManager.action.LOAD",
                null,
                this, // context
                Audio62946_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62946_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sends the manager a template playlist with path, modes and id, plus the ids of the four
     * resource arrays, and asks it to expand them and save the result to the same file used for
     * loading. Progress is shown on the refresh item until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev452380.app468728.Audio62946.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio62946_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio62946/playlist_1";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name is also used as the id in onCreate, so playlists built on either path
        // carry the same id.
        expander.id = getClass().getName();
        Playlist templatePlaylist = expander.build();
        Audio62946_PlaylistManager.setCurrentPlaylist(templatePlaylist);

        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio62946_track_files);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio62946_track_titles);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio62946_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio62946_track_types);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62946_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * May be called from a task's listener, so it clears the pending task and item right away and
     * defers all dialog work to the handler, which removes the progress dialog, fills the
     * track-info fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata result) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    // A result identical to TrackMetadata.empty() is treated like no result,
                    // leaving only the item's title and no stream status.
                    if (result != null && result != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title is placed under the item title after a blank
                        // line, e.g. "Radio X", blank line, "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status = "";
                        // Any non-zero status counts as online.
                        if (result.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        String listeners = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        String peak =
                                getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String max =
                                getString(R.string.metadata_max_listeners, result.maxListeners);

                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

                        // The stream section is five lines: status, listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = status + lineSeparator + listeners
                                + lineSeparator + peak + lineSeparator + max + lineSeparator
                                + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Nothing here supplies artist, album or year, so they are emptied each time
                    // and onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // Starts each new dialog at the top; only a restored instance state brings
                    // back a non-zero offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's, shuffling each when the
     * mode is SHUFFLE, then updates the indicator, persists the choice and shows the optional
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;

            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;

            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When both references point at one instance, as after onServiceConnected adopts
                // the service's copy, hasSameOrder holds and the list is not shuffled a second
                // time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffleMode);

        // Stored by enum name under PLAYLIST_MODE; getSavedShuffleMode turns it back with valueOf.
        // commit writes synchronously before the method returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on the local playlist directly,
     * then updates the indicator and stores the mode name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only recolours the icon with the active colour; SEQUENTIAL and any other value reset
     * the icon and use the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each repeat mode picks an icon and colour: OFF and unknown values use the plain icon in the
     * inactive colour, ONE_TRACK the single-track icon and ALL_TRACKS the plain icon, both in the
     * active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Returns OFF when nothing is stored and null only when getPrefs gives no preferences; a
     * stored string that names no RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode ret = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            ret = Playlist.RepeatMode.valueOf(value);
        }

        return ret;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored and null only when getPrefs gives no preferences;
     * valueOf throws on a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode ret = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            ret = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        return ret;
    }

    /**
     * The saved preference wins; the playlist, then the service, then OFF are consulted only when
     * no saved value could be read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * Creates the adapter on the first call and only swaps its playlist afterwards, restores the
     * saved scroll position, then consumes any pending auto-play. Playback starts only if the
     * service is stopped, or paused on a different playlist, so paused playback of this list is
     * not restarted; the pending values are cleared either way.
     */
    private void refreshPlaylistAdapter() {
        final RecyclerView listView = recyclerView;

        if (listView == null) {
            return;
        }

        AudioListAdapter audioListAdapter = null;

        if (listView.getAdapter() == null) {
            audioListAdapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio62946);
            listView.setAdapter(audioListAdapter);
        } else {
            audioListAdapter = (AudioListAdapter) listView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistLoaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistLoaded)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Marks the index as current, then needs both an adapter item at that index and a connected
     * service before doing anything more. It installs the playlist in the service, starts the play
     * action with the index, and binds if the service is not yet bound.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Clearing the cached title view makes updateSeekBar's title check pass, so the new
            // track's now-playing text replaces the old title.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // Binds with the same play intent; the connection callback then refreshes the
                // controls.
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Pause is shown only when asked for and the service is playing this activity's playlist;
     * otherwise play is shown, so exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again on each call. With no service, or a service playing another
     * playlist, everything resets to a disabled bar, 0:00 times and the no_track title; otherwise
     * the bar is enabled and synced to the service's duration and position, and the one-second
     * polling starts while playing.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService == null || !isPlayingPlaylist()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text is set, or the
                    // text is no_track, so an error message or a title set by a broadcast is not
                    // overwritten on each refresh.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 means unknown and shows as 0:00.
                    String text = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(text);

                    // Starts the one-second position polling; progressRunnable keeps it going only
                    // while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; a user drag seeks only when
                // the service plays this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String text = TimeFormatter.format(progress);
                            setCurrentTimeText(text);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                        // do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                        // do nothing
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so the comparisons with
     * no_track elsewhere still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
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
     * Acts only once the current-time view has been found; forcing it visible keeps a stopped
     * blink from leaving the label hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Save the current list position to a Shared Preference, so we can
     * return to same place.
     */
    private void saveListPosition() {

        // Stores the first fully visible row, with -1 (no fully visible row, e.g. an empty list)
        // becoming 0, in this activity's own getPreferences file, separate from the getPrefs file
        // used for modes. restoreListPosition reads back listIndex.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", index);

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
     * Scrolls to the stored row, defaulting to the top when nothing was saved.
     */
    private void restoreListPosition() {

        // get last position from shared preferences and scroll to it
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * True only when a service is connected and holds the same playlist as this activity, as
     * judged by Playlist.isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        boolean ret = false;

        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())) {
            ret = true;
        }

        return ret;
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks that the cached path exists on
     * disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping playback on the right track. A
     * service playing a different playlist is left alone. Otherwise the current index is carried
     * over: the service playlist's index is kept when it still points at the playing item, else
     * the playing item is looked up in the new list by item and then by URL. For example, if the
     * playing item moved from index 4 to 2, indexOf finds 2.
     */
    private void updateAudioServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist matches this activity's, the index step is skipped
                // and the new list keeps its own current index.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int curTrack = servicePlaylist.getCurrentIndex();
                    if (curTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(curTrack),
                            audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            curTrack = newPlaylist.indexOf(curItem);
                            if (curTrack == -1) {
                                curTrack = newPlaylist.indexOf(curItem.url);
                            }
                        } else {
                            curTrack = -1;
                        }
                    }

                    // A -1 or out-of-range result leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(curTrack)) {
                        newPlaylist.setCurrentIndex(curTrack);
                    }
                }

                // Copies the live player state so the adapter can show the current row as playing
                // or paused.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service had no playlist, in which case the new one is simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button argument; the
     * cancel listener covers back or outside taps.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int titleResId = R.string.ringtone;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                titleResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                titleResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                titleResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(titleResId);
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index, a non-live item and,
     * for the ringtone type only, a phone. It reports the first that fails in a long toast,
     * otherwise starts SetRingtoneService with the item, playlist folder and type, whose outcome
     * comes back to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {

                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M the write-settings permission is granted at install, so only newer systems
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the action and track, then, after confirmation, opens the system write-settings
     * screen for this package; onActivityResult with REQUEST_PERMISSION later resumes the
     * storage-permission step with the stored values.
     */
    private void requestWriteSettingsPermission(final int requestType, final int track) {

        pendingRequestCode = requestType;
        pendingTrackIndex = track;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app so the settings screen opens on its
                        // own entry.
                        i.setData(Uri.parse("package:com.mivorio.dev452380.app468728"));
                        startActivityForResult(i, REQUEST_PERMISSION);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Menu items are added with the action as group id and the track position as item id, so the
     * position comes from getItemId and the action from getGroupId. Handled groups return true;
     * unknown groups and a -1 position go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = false;

        final int position = item.getItemId();

        if (position != -1) {

            switch (item.getGroupId()) {
                case 1: { // ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting any sound needs write-settings permission first and storage
                        // permission second; each step resumes the next.
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                }

                case 2: { // notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                }

                case 3: { // alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, position);
                        }
                    }
                    break;
                }

                case 4: { // share
                    if (shareMenuEnabled) {
                        String shareText = null;
                        Intent intent = null;

                        // Share builds a text/plain send intent from the selected track, falling
                        // back to the app name when the text is empty.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                shareText = buildTrackText(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        AppInfo.getName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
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
                }

                // The progress dialog's onPrepareDialog reads pendingItem and starts the matching
                // metadata task, so the item must be stored before showDialog.
                case 6: { // track info

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }

                    break;
                }

                // Downloads a cacheable, non-live track and plays it once cached. The play request
                // is wrapped in a PendingIntent with its own request code, since PendingIntents
                // that differ only in extras would otherwise be merged, and carries a second
                // PendingIntent that reloads the playlist file.
                case 11: { // auto-cache + play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            int requestCode = IdGenerator.nextId();

                            // Shadows the field with the same reference, so the play extras use
                            // the playlist as it was when the menu item was chosen.
                            Playlist playlist = this.playlist;

                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.mivorio.dev452380.app468728.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio62946_PlaylistManager.getKeyPrefix());

                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev452380.app468728.extra.TITLE", title);
                            }

                            Intent playlistLoadIntent = Audio62946_PlaylistManager.createLoadIntent(this,
                                    "Audio62946_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode,
                                    autoPlayIntent, 0);
                            if (pendingPlayIntent != null) {
                                // A bound cache service starts the download directly; otherwise a
                                // DOWNLOAD intent carries the URL and the auto-play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true,
                                            pendingPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI",
                                            audioItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);

                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Queues a cacheable, non-live track for download without playing it, through the
                // bound service or a DOWNLOAD intent with AUTOPLAY false.
                case 12: { // auto-cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfNeeded(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }

                    break;
                }

                // Calls cancelDownload for the item's URL; unlike the other cache actions it does
                // nothing when the cache service is not bound.
                case 13: { // add to manual-cache
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                // Both groups play the chosen row, exactly as a tap on the row does.
                case 14:
                case 15: { // play selected track
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pauses only when the service plays this playlist and the row is its current
                // track; other rows are ignored.
                case 16: { // pause track, if playing

                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;
                }

                case 17: { // stop track, if playing

                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }

                    break;
                }

                // For the current track of the playing playlist, seeks to 0 and clears the cached
                // progress; for any other row only the cached progress is cleared, which needs the
                // cache service. The list redraws only when something changed.
                case 18: { // restart selected track from the beginning

                    if (audioService != null && playlist != null) {
                        boolean didUpdate = false;
                        boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaylistLoaded && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(position), 0);
                            }

                            didUpdate = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(position), 0);
                                didUpdate = true;
                            }
                        }

                        if (didUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletes the cached file, through the bound service or a DELETE intent when it is
                // not bound.
                case 19: { // remove from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev452380.app468728.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI",
                                        audioItem.url);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCached(audioItem.url);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            ret = true;

        } else {
            ret = super.onContextItemSelected(item);
        }

        return ret;
    }

    /**
     * True when the URL is non-null and differs from the last URL whose metadata fetch failed; for
     * example with lastBadHtml set to u1, isNewHtml(u1) is false and the dialog shows without
     * fetching again.
     */
    private boolean isNewHtml(String fileName) {
        boolean ret = false;

        String url = fileName;
        if (url != null && !url.equals(lastBadHtml)) {
            ret = true;
        }

        return ret;
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Holds the shuffle and repeat modes; this file is separate from the getPreferences file that
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev452380.app468728.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Ignores null or empty text; otherwise updates and shows the single reused toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a reported phone type of NONE
     * returns false.
     */
    private boolean hasPhone() {
        boolean ret = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        ret = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return ret;
    }

    /**
     * Checks whether external storage is available for write access.
     * @return true if we can write to the external storage
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * so onCreateOptionsMenu shows progress once the item is found.
     */
    private void showRefreshAction() {
        MenuItem menuItem = refreshMenuItem;
        boolean shouldShowProgress = true;

        if (menuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(menuItem);
            shouldShowProgress = false;
        }

        // need to show it even if item not retrieved yet
        progressStartPending = shouldShowProgress;
    }

    /**
     * Clears the pending flag too, so a later onCreateOptionsMenu does not show progress again.
     */
    private void hideRefreshAction() {
        MenuItem menuItem = refreshMenuItem;
        if (menuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(menuItem);
        }

        progressStartPending = false;
    }

    /**
     * A negative index, such as a row without a position, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries are offered only for a valid row; group ids 1 to 4 and 6 match the cases in
     * onContextItemSelected, and the ringtone entry also requires a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * When the user returns from the write-settings screen, a granted permission resumes the
     * stored action at the storage-permission step; a refusal drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_PERMISSION) {
            // Check if the Pending request can be taken care of
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio62946_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared checker with the "material" key.
        return compatChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs: the info dialog's view is kept in trackInfoView, and both its OK and cancel
     * paths clear showingTrackInfo. The progress dialog's cancel stops a running metadata task.
     * showTrackInfo uses removeDialog, so each showing is built anew here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {

                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                ret = new AlertDialog.Builder(this)
                              .setTitle(R.string.track_info_dialog_title)
                              .setView(trackInfoView)
                              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }

                        })
                              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                              .create();

                break;
            }

            case DIALOG_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task running a cancel only closes the dialog; with one running
                        // the task is cancelled, the pending values cleared and the dialog removed
                        // so it is rebuilt next time.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });

                ret = progressDialog;
                break;
            }

            default: {
                ret = super.onCreateDialog(id);
                break;
            }
        }

        return ret;
    }

    /**
     * For the info dialog, each of artist, album, year, stream status and description shows its
     * heading, divider and text only when the value is non-empty. For the progress dialog it
     * starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the newly visible description
                            // has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {

            // Live streams get a network metadata fetch unless their URL failed before; assets and
            // other files get a local info task. Each path ends in showTrackInfo, which swaps the
            // progress dialog for the info dialog.
            final AudioItem item = pendingItem;
            if (item != null) {

                if (item.type.isLive()) { // it is a radio stream
                    if (isNewHtml(item.url)) {

                        pendingItem = item;

                        ResultTask.Listener metadataListener = new ResultTask.Listener() {
                            @Override
                            public void onResult(TrackMetadata result) {
                                // A null or non-metadata result marks the URL as failed, so
                                // reopening the dialog for it skips the fetch.
                                if (result instanceof TrackMetadata) {
                                    showTrackInfo(item, (TrackMetadata) result);
                                } else {
                                    // remember the failed address, so it is not fetched again
                                    lastBadHtml = item.url;
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(metadataListener);
                        pendingTask = task;
                        task.execute(new String [] { item.url });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }

                } else {
                    pendingItem = item;

                    // For file tracks the listener hands showTrackInfo the empty metadata whatever
                    // arrives, so those dialogs show the item title and description.
                    ResultTask.Listener fileListener = new ResultTask.Listener() {
                        @Override
                        public void onResult(TrackMetadata result) {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(fileListener);
                        pendingTask = task;
                        try {
                            String assetPath = item.url;
                            // A non-empty playlist folder prefixes the asset path, e.g. folder
                            // "audio" and URL "a.mp3" open "audio/a.mp3".
                            String audioBase = playlist != null ? playlist.folder : null;
                            if (audioBase != null && !("".equals(audioBase))) {
                                assetPath = audioBase + "/" + assetPath;
                            }

                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened the pending values are cleared and
                            // the dialog still resolves, with empty metadata, through the handler.
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        AudioFileTask task = new AudioFileTask(fileListener);
                        pendingTask = task;
                        task.execute(new String [] { item.url });
                    }
                }
            } else {
                // With no pending item, e.g. after recreation without one, the progress dialog is
                // removed on a later turn of the handler rather than during this prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Sets up the controls and list, restores saved dialog and title state, reads the auto-play
     * request, then obtains the playlist either directly or through the manager. Service binding
     * and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio62946_activity_title);

        // Replaces the stub with the music controls; NO_ID lets the inflated root keep the id from
        // its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getId(this);
        }

        boolean isServiceBound = false;
        // Restores the dialog fields, title and refresh-action flags saved in onSaveInstanceState,
        // under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem item = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingItem = item;

            // A saved pending track-info item sets the local flag, which keeps maxAge at 0 for the
            // load below.
            if (item != null) {
                isServiceBound = true;
            }

            // if necessary, redisplay dialog
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file through
        // the manager, while a fixed one is built straight from the resource arrays and shown.
        // When the manager is already busy, its broadcast will arrive after onStart registers the
        // receiver, so only the refresh-action flags and any expanding progress are set here.
        if (!Audio62946_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio62946_track_types,
                    R.array.Audio62946_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // check saved copy and load it if not too old.
                // if we are returning from track info, assume very recent
                long maxAge = 0;
                if (!showingTrackInfo && !isServiceBound) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                    maxAge = 24 * 60 * 60 * 1000; // older than 1 day
                }
                loadPlaylist(maxAge);

            } else {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.path = "Audio62946/playlist_1";

                expander = expander.withResources(this,
                        R.array.Audio62946_track_files,
                        R.array.Audio62946_track_titles,
                        R.array.Audio62946_track_descriptions,
                        R.array.Audio62946_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // The built playlist uses the same id and path as expandPlaylist's template.
                playlist = expander.build();

                refreshPlaylistAdapter();
            }

        } else {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio62946_track_types, R.array.Audio62946_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio62946_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // control audio with hardware volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        // Records the display rotation at creation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for colours taken from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarColors(-1);
    }

    /**
     * Keeps the share item as an always-shown icon when enabled, and keeps the refresh item only
     * when the playlist can be refreshed, replaying any progress requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu radio items that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem radioItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Modes without their own item, including OFF, check repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }

                MenuItem radioItem = subMenu.findItem(itemId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that leave ret false, including the shuffle entries, also reach the superclass
     * handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved first so the rebuilt adapter can scroll back to it.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                ret = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes are ignored while no playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;

            // Prefers the service's now-playing text, unless it is no_track, plus the URL of a
            // remote current item; otherwise builds text from the playlist's current item, and
            // falls back to the app name when nothing is found.
            case R.id.share:
                String shareText = "";
                Intent intent = null;

                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {

                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildTrackText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getName(this, themeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                ret = true;
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                ret = true;
                break;
        }

        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Cancels any metadata task so its callback does not touch a destroyed activity.
     */
    @Override
    public void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * A granted permission finishes the stored action with pendingTrackIndex; a denial or empty
     * result does nothing, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Keys here must match those read in onCreate exactly, including "LastBad7Html". The scroll
     * offset is saved only while the info dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        AudioItem item = pendingItem;
        if (item != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressStartPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dispatches the control bar buttons. Play installs this playlist in the service and plays its
     * current index, or 0 without a playlist. Prev and next go to the service only when it plays
     * this playlist; otherwise they move the local index and redraw the list without starting
     * playback.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            Intent intent;

            final int viewId = v.getId();

            if (viewId == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {

                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {

                if (isPlayingPlaylist()) {

                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {

                if (isPlayingPlaylist()) {

                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and announces the new one in a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * On return from a stop, an expandable playlist is refreshed according to the manager's last
     * status: EXPANDED re-expands from resources, SAVED reloads the file if under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio62946_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A swatch of -1 leaves the control-bar background unchanged; the app colour is still applied
     * to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int appColor) {

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(appColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts into the control bar, but drops every broadcast while the
     * service plays a playlist other than this activity's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED".equals(action)) {

                String mode = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlayerState constant, since valueOf throws
                // on anything else, including a missing extra.
                switch (AudioService.PlayerState.valueOf(mode)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    // On stop the position resets and a real title is blanked, while a no_track
                    // title is left as it is.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing: {
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // While paused the time label blinks until a Playing or Preparing state stops
                    // it.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the list so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    int position = intent.getIntExtra("com.mivorio.dev452380.app468728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }

            } else if ("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text shows no_track; non-empty text while the service is stopped blanks a
                // title that is showing, matching the Stopped state handling above.
                String text = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED".equals(action)) {

                // nothing to do, the title is updated by NOW_PLAYING_TEXT_CHANGED

            } else if ("com.mivorio.dev452380.app468728.broadcast.ERROR".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs a loaded or expanded playlist into the
     * activity, the service and the adapter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Playlist playlist;

            if ("com.mivorio.dev452380.app468728.Audio62946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced, so it compares the service with the
                // previous playlist: true when the service has none or holds that same playlist.
                boolean isOnline = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(Audio62946.this.playlist));

                // The modes are read before the swap, so the user's preferences carry over onto
                // the new playlist instance.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlist = Audio62946_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    Audio62946.this.playlist = playlist;
                    Audio62946.this.playlist.repeatMode = repeatMode;
                    Audio62946.this.playlist.shuffleMode = shuffleMode;

                    updateAudioServicePlaylist(Audio62946.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is written back to the file.
                    savePlaylist();

                    if (isOnline) {
                        audioService.setPlaylist(Audio62946.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // if paused, then start blinking
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev452380.app468728.Audio62946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // No usable saved copy, so the list is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev452380.app468728.Audio62946.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean isOnline = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(Audio62946.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlist = Audio62946_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio62946.this.playlist = playlist;
                    Audio62946.this.playlist.repeatMode = repeatMode;
                    Audio62946.this.playlist.shuffleMode = shuffleMode;

                    updateAudioServicePlaylist(Audio62946.this.playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isOnline) {
                        audioService.setPlaylist(Audio62946.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden even if the manager returned no playlist.
                hideRefreshAction();

            } else if ("com.mivorio.dev452380.app468728.Audio62946.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

                // nothing to do

            } else if ("com.mivorio.dev452380.app468728.Audio62946.PlaylistManager.broadcast.ERROR".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI, by hiding the refresh progress.
                    PlaylistStatus error = PlaylistStatus.valueOf(text);
                    switch (error) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binds the playback and cache services once per start, registers the three local receivers if
     * onStop removed them, and syncs the control bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under the same flags, so the cache service is bound again only
        // when the playback binding is.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev452380.app468728.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev452380.app468728.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // if we have been stopped, recreate the broadcast receivers
        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app468728.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev452380.app468728.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev452380.app468728.Audio62946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev452380.app468728.Audio62946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev452380.app468728.Audio62946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev452380.app468728.Audio62946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev452380.app468728.Audio62946.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache syncing,
     * unbinds both services, unregisters all receivers and forgets cached views so the next
     * onStart starts clean.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The paused blink rests while the screen is away; onServiceConnected starts it again.
        stopBlinking();

        if (playlistExpandable && !Audio62946_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind audio service
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // serviceBinding is cleared only here, after both unbinds, so the next onStart binds
        // again.
        if (cacheServiceBound || serviceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            serviceBinding = false;
        }

        // remove broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * With appColor -1 the active colour is the primary colour of the toolbar theme, if one is
     * set; any other value is used as given. The inactive colour is the theme's secondary colour,
     * defaulting to the active one, and both are then applied to the controls.
     */
    private void applyToolbarColors(int appColor) {

        // -1 means: take the color from the toolbar theme
        if (appColor == -1) {
            int themeResId = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                appColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyledAttributes(this, themeResId));
                activeColor = appColor;
            }
        } else {
            activeColor = appColor;
        }

        // Without a toolbar theme both colours end up equal.
        inactiveColor = activeColor;

        int themeResId = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledAttributes(this, themeResId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Runs off the main thread and reconciles each playlist item's cache entry with network
     * settings, file presence and playback; it returns whether anything changed so the list can
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio62946 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // Reads the activity's fields from the background thread through the reference set
            // before execute.
            Playlist playlist = activity.playlist;
            boolean didUpdate = false;

            if (playlist != null && activity.audioCacheService != null) {

                // Cache keeping depends on the first flag, new downloads on the second.
                boolean onWifi = NetworkChecker.isCacheEnabled();
                boolean canDownload = NetworkChecker.isDownloadAllowed();

                if (activity.audioService != null) {

                    boolean servicePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used as the
                    // current item, and servicePlaying being false keeps any row from being marked
                    // as playing below.
                    AudioItem currentItem = servicePlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fileName = item.url;
                        boolean isCurrent = item.isSame(currentItem);

                        if (activity.audioCacheService.isReady(fileName)) {

                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            // A kept entry loses its keep flag unless caching is enabled and the
                            // cached file is present on disk.
                            if (cacheItem.keep) {
                                if (!(onWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setKeep(fileName, false);
                                    didUpdate = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry is kept when caching is enabled and the file
                                // exists, otherwise reset to NONE; either way the list needs a
                                // redraw.
                                if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setKeep(fileName, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                }

                                didUpdate = true;
                            }

                            // The status comes from the cacheItem read before the updates above,
                            // so it reflects the entry as it was.
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries start downloading only when downloads are allowed and
                            // the item is cacheable and not live.
                            if (canDownload && status == CacheItem.CacheState.QUEUED) {

                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.audioCacheService.downloadIfNeeded(item.url);
                                }

                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING) && (!servicePlaying || !isCurrent)) {

                                // An entry still marked playing or streaming that is not the
                                // service's current item is set to STOPPED.
                                activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                didUpdate = true;
                            }
                        }

                        // The current item's entry follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (servicePlaying && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                }
                                didUpdate = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                didUpdate = true;
                            }
                        }
                    }

                } else { // audio service not connected

                    // Without a playback service only the keep and downloaded reconciliation runs;
                    // play states are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fileName = item.url;

                        if (activity.audioCacheService.isReady(fileName)) {

                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            // A kept entry stays kept, with no redraw, when caching is enabled and
                            // the file exists.
                            if (cacheItem.keep) {

                                if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setKeep(fileName, false);

                            } else {
                                // Entries that are neither kept nor downloaded need no change.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setKeep(fileName, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                }
                            }

                            didUpdate = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return didUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the list
            // alone.
            Boolean didUpdate = (Boolean) result;

            if (!isCancelled() && didUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both ringtone-service outcomes are matched, but neither changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev452380.app468728.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}
