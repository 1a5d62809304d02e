/*
 * Runs a screen that lists a playlist's tracks and drives playback through a bound AudioService,
 * with a second bound AudioCacheService for downloads. The playlist is either built directly from
 * resource arrays or loaded and expanded by the Audio62948_PlaylistManager service, whose results
 * come back as local broadcasts; the shared playlist field is then handed to the audio service and
 * the list adapter. onStart binds both services and registers three receivers, onServiceConnected
 * pushes the playlist and starts any pending auto-play, and onStop saves, unbinds and unregisters.
 * Context-menu actions set ringtones through a permission chain, manage cached files and fetch
 * track info in background tasks shown through managed dialogs.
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

public class Audio62948 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Source identifier passed to AppInfo.getName for the fallback share text; it stays -1 until
     * onCreate fills it from AppInfo.getId.
     */
    int mediaSourceId;
    private static boolean defaultFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager.
     * It decides between loading and direct building in onCreate, the save in onStop and the
     * reload in onRestart, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point at which both the audio service and the playlist exist (service
     * connection or refreshList) plays row 0 and clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private static final String LAST_BAD_7HTML = "LastBad7Html";
    boolean showingTrackInfo;
    /**
     * Main tint for the play controls, title and time labels; applyToolbarColors replaces this
     * starting value from the toolbar theme or the palette swatch.
     */
    private int themeColor = -536870913;
    /**
     * Dark swatch colour painted behind the music controls once onToolbarSwatchReady delivers one.
     */
    private int toolbarColor;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Service instance taken from the binder; read by most playback paths and set to null in
     * onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested marks that bindService has been called and not yet matched by unbindService,
     * so onStart does not bind a second time and onStop knows to unbind.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    /**
     * True between the cache connection's onServiceConnected and its disconnection or onStop.
     */
    private boolean cacheBound;
    private CacheController pendingCacheItem;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. Several paths
     * compare it with the no_track string to decide whether to overwrite the title, and it is
     * saved across recreation.
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * Reconciliation task started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Refresh item of the options menu; null until the menu is built, and null again when
     * needRefreshAction is false.
     */
    private MenuItem refreshAction;
    /**
     * Records that showRefreshAction ran before the menu existed, so onCreateOptionsMenu can
     * expand the refresh item once it is created.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_3SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Values shown by the track info dialog. They live in fields rather than in the dialog so
     * showTrackInfo can set them from a posted runnable, onPrepareDialog can copy them into the
     * views and onSaveInstanceState can carry them across recreation; a null or empty value hides
     * that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the progress dialog shows, read by
     * onPrepareDialog to start the fetch, cleared when the fetch ends, and saved as a parcelable
     * so a recreated activity knows a fetch was running.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and every
     * completion path sets it back to null.
     */
    ResultTask pendingTask;
    /**
     * Compared with a live item's URL by hasNewHtml; when the two are equal the metadata fetch is
     * skipped and the dialog opens with empty metadata. It is restored from the saved state.
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Phase of the blink: the next tick shows the current-time label when true and hides it when
     * false, then flips.
     */
    private boolean titleBlinkOn;
    private BlinkRunnable titleBlinker;
    /**
     * Playlist shown in the list. It may be the very object the audio service holds, adopted on
     * connection, so changes to its index or modes then reach the service directly.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    /**
     * Permission step waiting to finish: 1, 2 or 3 for ringtone, notification sound or alarm, and
     * -1 for none. pendingRingtoneType holds the list row chosen in the context menu, because
     * callers pass the row in that argument; both return to -1 when the chain ends or is declined.
     */
    private int pendingRequestCode = -1;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    private int pendingRingtoneType = -1;
    /**
     * Feature switches for the options-menu share item and the context-menu entries; each starts
     * true and is not reassigned in this class.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyToolbarColors derives it
     * from the toolbar theme.
     */
    private int accentColor = -536870913;
    /**
     * Keys in the getPrefs file; this one stores the ShuffleMode enum name and the next the
     * RepeatMode name, read back with valueOf.
     */
    private static final String SORT_ORDER_PREFERENCE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    /**
     * Keys in the activity's own getPreferences file, written by saveListPosition; LIST_INDEX is
     * read back by restoreListPosition.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * Launch-intent extra naming a row to play when the screen opens.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE_NAME = "playerState";
    /**
     * Row to play once both the service and the playlist are ready, -1 for none; consumed by
     * onServiceConnected or refreshList, whichever sees both first.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Bound to the Looper of the thread that constructs the activity; showTrackInfo and the task
     * listeners post their dialog work through it.
     */
    private final Handler handler;
    private Runnable progressUpdater;
    /**
     * Managed-dialog ids for showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int SHOW_GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Builds the service connections, blinker and progress loop in the constructor so they exist
     * before onStart binds; each closes over the activity's fields rather than holding state of
     * its own.
     */
    public Audio62948() {
        mediaSourceId = -1;
        serviceBound = false;
        bindRequested = false;
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // serviceRef is read with get(), which can yield null; the checks that follow
                // guard the calls that need the service.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // The UI is refreshed first, against whatever playlist the service already holds,
                // before the playlist hand-off below.
                refreshPlaybackUi();
                // A service paused on this playlist restarts the blink that onStop ended.
                if (audioService != null && isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service receives this playlist but is told not to auto-play, so
                    // binding by itself never starts sound.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    // The launch extra wins over pendingRefresh, and both clear so a reconnection
                    // does not play again. Example: autoPlayTrack 3 plays row 3 and becomes -1.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingRefresh = false;
                    } else if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
                // The indicators follow the stored preferences, which getShuffleMode and
                // getRepeatMode read ahead of the playlist or service.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag drops; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The cache file is named before mergeAndDelete runs on the per-activity file, and
                // the sync task starts only after both, so it reads the merged records.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio62948_cache.dat");
                // A fresh task each connection, because an AsyncTask can be executed only once;
                // its activity field must be set before execute.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio62948.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // An item waiting on the cache service is dropped when the service goes away.
                pendingCacheItem = null;
            }
        };
        titleBlinkOn = false;
        // The blinker toggles the current-time label, not the title, while playback is paused.
        // INVISIBLE keeps the label's space, unlike GONE, so the controls don't shift while it
        // blinks.
        titleBlinker = new BlinkRunnable(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (titleBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
        handler = new Handler();
        // Polls the service once a second and reschedules itself only while isPlaying is true, so
        // pausing or stopping ends the loop without removing the callback. Posting through the
        // seek bar ties the callback to that view's message queue.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPos = audioService.getPosition();

                        // A position of -1 means the service has none; the label then reads 0:00.
                        if (seekPos != -1) {
                            seekBar.setProgress(seekPos);
                            setCurrentTimeText(TimeFormatter.format(seekPos));
                        } else {
                            seekBar.setProgress(seekPos);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share line for one item and wraps it in the listening_to string. With a title,
     * the non-empty artist, album and year are joined in that order inside parentheses: title
     * Song, artist A and year 1999 give "Song (A, 1999)"; a title with none of them stays bare.
     * Without a title the URL alone is used, and a null item passes an empty argument to the
     * template.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        int templateResId = R.string.listening_to;

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                // URL items end with their address after a space, even when the title part was
                // built above.
                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.url;
                }
            } else {
                String url = item.url;

                if ((url != null) && (url.length() > 0)) {
                    text = item.url;
                }
            }
        }

        return getString(templateResId, text);
    }

    /**
     * Second step of the ringtone chain, after write-settings access. The pending fields are
     * stored first because the rationale dialog and the permission callback finish later. With
     * storage already granted, request codes 1, 2 and 3 go straight to setAsRingtoneOrSound as
     * sound types 1, 2 and 4 with the row from ringtoneType; otherwise the system request is made,
     * preceded by a rationale dialog when the platform asks for one.
     */
    private void requestStoragePermissionAndSet(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // which is -1 for the positive button and -2 for the negative one,
                                // as DialogInterface defines them; the negative button, any other
                                // value or a cancel abandons the pending step.
                                switch (i) {
                                    case -2:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;

                                    case -1:
                                        // The stored request code is reused so
                                        // onRequestPermissionsResult can map it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio62948.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(ringtoneType, 1);
                    break;

                case 2:
                    setAsRingtoneOrSound(ringtoneType, 2);
                    break;

                case 3:
                    setAsRingtoneOrSound(ringtoneType, 4);
                    break;

                default:
                    break;
            }

            // Cleared after a direct call so onActivityResult cannot repeat the action later.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON file, passing maxAge as its age
     * limit in milliseconds. onCreate passes 0 when a track info dialog is open or pending and
     * 86400000 (24 hours) otherwise; onRestart passes 86400000. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand
     * the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.action.LOAD", null,
                this, Audio62948_PlaylistManager.class);

        playlistIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62948_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Called from a task listener, so the fields that mark the fetch are cleared at once and the
     * dialog work is posted to the handler. The progress dialog is removed, the text fields are
     * filled and showDialog then lets onPrepareDialog copy them into the views; null or empty
     * metadata leaves only the item title and description.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata textObj) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(SHOW_GETTING_TRACK_INFO_DIALOG);

                    // The comparison is by reference with the shared empty value, which the
                    // non-live and skipped-fetch paths pass.
                    if ((textObj != null) && (textObj != TrackMetadata.empty())) {
                        String newline = System.getProperty("line.separator");

                        // A non-empty stream song title goes under the item title after a blank
                        // line.
                        if (textObj.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + textObj.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int textId;

                        // Any non-zero status picks the online string.
                        if (textObj.status != 0) {
                            textId = R.string.metadata_status_online;
                        } else {
                            textId = R.string.metadata_status_offline;
                        }

                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, joined with the platform line separator.
                        trackInfoShoutcast = getString(textId) + newline +
                                getString(R.string.metadata_current_listeners, textObj.currentListeners, textObj.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, textObj.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, textObj.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, textObj.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections for fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset resets so a new dialog opens at the top, and
                    // showingTrackInfo lets onSaveInstanceState keep the dialog's text across
                    // recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Looks the indicator up on each call. SEQUENTIAL shows the shuffle icon tinted accentColor;
     * SHUFFLE keeps the current drawable and tints it themeColor; any other value takes the accent
     * path and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = themeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the
     * indicator, stores the enum name with a synchronous commit, and toasts msg when it is
     * non-empty. The options-menu calls pass null and so stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's playlist is shuffled only when it does not already have this
            // playlist's order, so a shared object is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(SORT_ORDER_PREFERENCE, mode.name());
                ed.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted accentColor, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending tinted themeColor by the filter after the switch;
     * other values take the accent path.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(color);
                    color = themeColor;
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, redraws the indicator and stores the enum
     * name for getRepeatMode to read back. The indicator click passes a toast message; the
     * options-menu items pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(REPEAT_MODE_PREFERENCE, mode.name());
                ed.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button value; dismissing with
     * back reaches only the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Shows exactly one of play and pause. A playing service counts only when it holds this
     * playlist, so playback started elsewhere leaves play visible here. Both buttons are looked up
     * lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            ImageButton button = playButton;

            if (isPlaying) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            ImageButton button = pauseButton;

            if (isPlaying) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null every
     * non-null value passes.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * First step of the ringtone chain when canWriteSettings is false. The pending fields are
     * stored, and the positive button opens the system write-settings screen for this package with
     * request code 50, which onActivityResult uses to continue with the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;

                            case -1:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");

                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app468728"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and the new playlist exist. If the service holds
        // a playlist that no longer matches the old one and is not the same playlist as the new
        // one, the service keeps its own and the method returns.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is used only when its item is the one playing; otherwise
                    // the playing item is searched in the new playlist, first as an item and then
                    // by URL. Example: index -1 with the playing item found at row 4 makes row 4
                    // current.
                    int find = servicePlaylist.getCurrentIndex();

                    if ((find == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(find), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            find = newPlaylist.indexOf(currentItem);

                            if (find == -1) {
                                find = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            find = -1;
                        }
                    }

                    // An index still -1 or out of range leaves the new playlist's own current
                    // index alone.
                    if (newPlaylist.isValidIndex(find)) {
                        newPlaylist.setCurrentIndex(find);
                    }
                }

                // The new playlist takes the service's player state, which saveListPosition later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, so an idle service always receives
            // the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the Toast is created once with empty text and then
     * retargeted.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                Toast toast = this.toast;

                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Lazily finds and caches the total-time label; a layout without it makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A swatch of -1 means none: themeColor then comes from the toolbar theme's primary colour, or
     * keeps its value when no toolbar theme attribute is set. accentColor starts equal to
     * themeColor and is replaced by the theme's secondary colour when a toolbar theme exists.
     * Play, pause, previous, next, title and time views take themeColor; shuffle and repeat take
     * accentColor.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                themeColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyledAttributes(this, toolbarTheme));
            }
        } else {
            themeColor = swatchColor;
        }

        accentColor = themeColor;

        int toolbarTheme = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            accentColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledAttributes(this, toolbarTheme), themeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);

        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);

        if (totalText != null) {
            totalText.setTextColor(themeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
     * the item is not live, and, for type 1 only, that the device has telephony. Each failure
     * shows a long toast and returns. On success SetRingtoneService receives the item, the
     * playlist folder and the type; position is the row and ringtoneType one of 1, 2 or 4.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null) {
                    if (!selectedItem.type.isLive()) {
                        if (!hasTelephony() && (ringtoneType == 1)) {
                            Toast unableDueToWifiToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);

                            unableDueToWifiToast.show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }

                    Toast liveToast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);

                    liveToast.show();
                    return;
                }

                Toast noItemToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);

                noItemToast.show();
                return;
            }

            Toast noPlaylistToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);

            noPlaylistToast.show();
            return;
        }

        Toast unableToast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);

        unableToast.show();
    }

    /**
     * Cached like the total-time label; the blinker, the progress loop and the receivers all write
     * through this view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the row current, takes the item at the same index from the adapter and, when the
     * service is known, hands it the playlist without auto-play and sends a play intent with that
     * index. startService keeps the service running past unbinding, and bindService is added only
     * when not yet bound. Without a service reference only the playlist's current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());

                intent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Lowercases the type name, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification sound and alarm labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeId;

        switch (ringtoneType) {
            case 1:
                typeId = R.string.ringtone;
                break;

            case 2:
                typeId = R.string.notification_sound;
                break;

            case 4:
                typeId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(typeId);
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons see the latest
     * text.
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

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save the
     * result to the JSON file. A shell playlist with this screen's path, modes and class-name id
     * is registered first, so the manager holds its target before the asynchronous intent is
     * handled. The refresh action shows progress until a PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio62948_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);

        expander.path = "Audio62948/playlist_3";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio62948_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILES_RES_ID", R.array.Audio62948_track_files);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio62948_track_titles);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio62948_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio62948_track_types);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62948_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the playlist, then scrolls to the saved
     * row. A pending auto-play or pendingRefresh plays only when the service is stopped, or paused
     * on another playlist, so a paused session of this playlist is not restarted; both flags clear
     * either way. Without a service they stay for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio62948));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes, apart from the activity's own
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev452380.app468728.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference comes first; because loadRepeatMode returns OFF whenever the file
     * opens, the playlist and service fallbacks apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Same pattern for shuffle, stored under SORT_ORDER_PREFERENCE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(SORT_ORDER_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved at the last pause, or to row 0 when none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, returned when no row is fully visible, is stored as
     * 0. The playlist's player state and current index go into the same file.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt(LIST_INDEX, position);

                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_NAME, playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist matches with this one; most
     * controls act on the service only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime grant for system settings, so writing is treated as
     * allowed.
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
     * Assumes telephony when no TelephonyManager is available; otherwise any phone type other than
     * NONE counts.
     */
    private boolean hasTelephony() {
        boolean telephonyExists = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int type = tm.getPhoneType();

            telephonyExists = (type != TelephonyManager.PHONE_TYPE_NONE);
        }

        return telephonyExists;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress; when the menu is not built yet the
     * request is recorded for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pendingProgress = true;

        if (refreshAction != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshAction);
            pendingProgress = false;
        }

        startProgressWhenActionReady = pendingProgress;
    }

    /**
     * Also clears the deferred request, so a later menu build shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshAction != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshAction);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Looks the seek bar up each time because onStop clears it. When this playlist is in the
     * service the bar is enabled, its range, position and labels come from the service, play or
     * pause is chosen, and progressUpdater is scheduled while playing. Otherwise every control
     * resets to 0:00 and no_track, the blink stops and the list redraws.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title is shown yet or it
                    // reads no_track, so a message set by the receiver stays while the title view
                    // is cached.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getPosition();
                    String text;

                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        text = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    // A duration of -1 shows 0:00, as a missing position does.
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }

                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags act: they seek the service when this playlist is playing and
                // update the time label either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent, which
     * names the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.action.SAVE", null,
                this, Audio62948_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62948_playlist.json");
        Audio62948_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Forces the label visible, since the blink may stop in its invisible phase.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row, which
     * onContextItemSelected reads back. The track info entry needs a non-null item; the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio62948_activity_title);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted and a step
     * is pending, the storage step resumes with the saved request code and row; otherwise the
     * pending step is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play gives the service this playlist and sends a play intent for
     * the current row (0 with no playlist) and player type 0; pause and stop send their actions.
     * Previous and next go to the service only while it plays this playlist; otherwise they move
     * this playlist's cursor and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());

                    intent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this,
                            audioService.getClass());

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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass());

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
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the next click returns to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the list row set in onCreateContextMenu; -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set a ringtone, notification or alarm sound. Without write-settings access
        // the chain starts at the system screen, with it directly at the storage permission; the
        // row travels in the second argument.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;

            case 4:
                if (shareEnabled) {
                    // Share builds text for the chosen row, falling back to the app name when the
                    // text is empty; with no playlist or no item a toast replaces the share sheet.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String msg = buildNowPlayingText(audioItem);

                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        AppInfo.getName(this, mediaSourceId));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            // Stores the item and shows the progress dialog; onPrepareDialog starts the fetch that
            // pendingTrackItem names.
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null) {
                        pendingTrackItem = item1;
                        showDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
                    }
                }

                break;

            // Download and play: a play intent for this row, carrying the playlist id, the manager
            // prefix, an optional title and a pending intent that reloads the saved playlist, is
            // wrapped as a PendingIntent and passed to the cache service as its autoplay intent.
            // Live or non-cacheable items are ignored.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);

                    if ((item1 != null) && item1.isCacheable()) {
                        AudioItem audioItem = item1;

                        if (!item1.type.isLive()) {
                            int id = IdGenerator.nextId();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            PendingIntent startPlayingIntent;
                            Intent intent = new Intent("com.mivorio.dev452380.app468728.audio.action.PLAY",
                                    null, this, AudioService.class);

                            intent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio62948_PlaylistManager.getActionPrefix());

                            if ((title != null) && (!title.isEmpty())) {
                                intent.putExtra("com.mivorio.dev452380.app468728.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Audio62948_PlaylistManager.createLoadIntent(this,
                                    "Audio62948_playlist.json");

                            intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                            startPlayingIntent = PendingIntent.getService(this, id, intent, 0);

                            if (startPlayingIntent != null) {

                                // A bound cache service gets a direct call; otherwise the download
                                // goes through a DOWNLOAD intent with AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.url, false, true,
                                            startPlayingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    serviceIntent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", audioItem.url);
                                    serviceIntent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY_INTENT", startPlayingIntent);
                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                break;

            // Download only: a bound service downloads if needed, an unbound one is started with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);

                    if ((item1 != null) && item1.isCacheable()) {
                        if (!item1.type.isLive()) {
                            Intent serviceIntent;

                            if (cacheService == null) {
                                serviceIntent = new Intent(
                                        "com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", item1.url);
                                serviceIntent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                cacheService.downloadIfNeeded(item1.url);
                            }
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; unbound, the choice does nothing.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null) {
                            cacheService.cancelDownload(item1.url);
                        }
                    }
                }

                break;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when the row is the current track of this playlist in the service.
            case 16:
                if (audioService != null) {
                    boolean doPause = false;

                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                doPause = true;
                            }
                        }
                    }

                    if (doPause) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());

                        startService(intent);
                    }
                }

                break;

            // Stop follows the same rule as pause.
            case 17:
                if (audioService != null) {
                    boolean doStop = false;

                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                doStop = true;
                            }
                        }
                    }

                    if (doStop) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this,
                                audioService.getClass());

                        startService(intent);
                    }
                }

                break;

            // Resets saved progress. For the current row of this playlist the service also seeks
            // to 0 and the cached progress is cleared when the cache service is bound; for any
            // other row the cached progress is cleared only with the cache service bound. The list
            // redraws when something changed.
            case 18:
                if (audioService != null) {
                    boolean clearProgress = false;

                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                clearProgress = true;
                            }
                        }

                        if (clearProgress) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(position), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(position), 0);
                                clearProgress = true;
                            }
                        }

                        if (clearProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                break;

            // Deletes the cached file, directly when the cache service is bound or through a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null) {
                        Intent serviceIntent;

                        if (cacheService == null) {
                            serviceIntent = new Intent(
                                    "com.mivorio.dev452380.app468728.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", item1.url);
                        } else {
                            serviceIntent = null;
                            cacheService.deleteCached(item1.url);
                        }

                        if (serviceIntent != null) {
                            startService(serviceIntent);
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
     * Wires the controls and list, restores saved state, then obtains the playlist; binding waits
     * for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio62948_activity_title);

        // The controls layout is inflated into the stub; an inflated id of -1, View.NO_ID, keeps
        // the id of the layout's own root.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            if (stub.inflate() == null) {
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring the list itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (mediaSourceId == -1) {
            mediaSourceId = AppInfo.getId(this);
        }

        boolean getTrackInfo = false;

        // Restores the track info state, refresh flags and title. A saved pendingTrackItem means a
        // fetch was running, so getTrackInfo makes the playlist load below use a zero max age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            getTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_3SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // A launch intent can name a row to play once the service and playlist are ready.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        pendingRefresh = false;

        // When the manager is not loading, an expandable playlist is requested from its saved file
        // and a fixed one is built from the resource arrays and shown at once. When it is loading,
        // the result arrives by broadcast; on a fresh start the expandable flag is recomputed, and
        // progress shows if the manager is expanding.
        if (!Audio62948_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio62948_track_types,
                    R.array.Audio62948_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Zero max age when a track info dialog is involved, 86400000 ms (24 hours)
                // otherwise.
                loadPlaylist((showingTrackInfo || getTrackInfo) ? 0 :
                        86400000L);
            } else {
                Playlist.Builder expander = new Playlist.Builder(this);

                expander.path = "Audio62948/playlist_3";
                expander = expander.withResources(this, R.array.Audio62948_track_files,
                        R.array.Audio62948_track_titles, R.array.Audio62948_track_descriptions,
                        R.array.Audio62948_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio62948_track_types,
                        R.array.Audio62948_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio62948_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control stream 3, the platform's music stream.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours apply now; onToolbarSwatchReady repaints when a palette swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: each id is built once and reused until removeDialog, with contents filled
     * in onPrepareDialog. The info dialog clears showingTrackInfo on OK or cancel; cancelling the
     * progress dialog cancels the running fetch and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                android.support.v7.app.AlertDialog alert = builder.create();
                dialog = alert;
                break;

            case SHOW_GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) with its icon when enabled
     * and removed otherwise. The refresh item is kept only with needRefreshAction, and a progress
     * request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(2);

                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshAction = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshAction = null;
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
     * Cancels any running fetch and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; the shuffle items leave handled false, so the superclass
     * also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            // The scroll position is saved before rebuilding so refreshList can return to it.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Repeat items are applied and counted as handled only when a playlist exists;
            // otherwise the superclass gets them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                break;

            // The text prefers the service's now-playing text unless it reads no_track, with a URL
            // item's address appended; without a service track it uses this playlist's current
            // row; with nothing it names the app.
            case R.id.share:
                handled = true;

                String msg = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();

                    if ((audioTitle != null) && (audioTitle.length() > 0) &&
                            (!audioTitle.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isUrl()) {
                            if (msg.length() > 0) {
                                msg += " ";
                            }

                            msg += currentItem.url;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = buildNowPlayingText(currentItem);
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppInfo.getName(this, mediaSourceId));
                }

                Intent intent = new Intent("android.intent.action.SEND");

                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", msg);
                startActivity(intent);

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());

                    startService(stopIntent);
                }

                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The list position is saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, hiding each heading, divider and text whose
     * value is empty. For the progress dialog it starts the fetch for pendingTrackItem: stream
     * metadata for live items, asset or file details otherwise; each failure removes the dialog
     * and shows a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }

                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }

                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }

                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }

                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }

                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }

                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }

                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)
                        trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }

                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the description text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }

                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == SHOW_GETTING_TRACK_INFO_DIALOG) {
            // A live item whose URL passes hasNewHtml gets a MetadataFetchTask; one that equals
            // lastBadHtml opens the info dialog with empty metadata at once.
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    if (hasNewHtml(trackItem.url)) {
                        pendingTrackItem = trackItem;
                        pendingTask = new MetadataFetchTask(
                                new ResultTask.Listener() {
                                    @Override
                                    public final void onResult(TrackMetadata textObj) {
                                        // A null result, or no handler, counts as failure; the
                                        // pending fields clear first so the cancel listener has
                                        // nothing left to cancel.
                                        if ((handler == null) || (textObj == null)) {
                                            pendingTask = null;
                                            pendingTrackItem = null;
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        removeDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
                                                        Toast.makeText(Audio62948.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        } else {
                                            pendingTask = null;
                                            pendingTrackItem = null;
                                            showTrackInfo(trackItem, textObj);
                                        }
                                    }
                                });

                        ((MetadataFetchTask) pendingTask).execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    // For non-live items the listener reports success with empty metadata, so only
                    // the title and description are shown.
                    pendingTrackItem = trackItem;

                    ResultTask.Listener listener = new ResultTask.Listener() {
                        @Override
                        public final void onResult(TrackMetadata textObj) {
                            if (handler == null || textObj == null) {
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
                                            Toast.makeText(Audio62948.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } else {
                                pendingTask = null;
                                pendingTrackItem = null;
                                showTrackInfo(trackItem, TrackMetadata.empty());
                            }
                        }
                    };

                    // Assets are opened relative to the playlist folder when it is set: folder
                    // music and file a.mp3 give music/a.mp3. An IOException from openFd ends the
                    // fetch with a toast.
                    if (trackItem.isAsset()) {
                        pendingTask = new AssetInfoTask(listener);
                        String url = trackItem.url;
                        String folder = playlist != null ? playlist.folder : null;

                        try {
                            if ((folder != null) && (!"".equals(folder))) {
                                url = folder + "/" + url;
                            }

                            AssetFileDescriptor assetDescriptor = this.getAssets().openFd(url);
                            ((AssetInfoTask) pendingTask).execute(new AssetFileDescriptor[]{assetDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
                                        Toast.makeText(Audio62948.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        pendingTask = new AudioFileTask(listener);
                        ((AudioFileTask) pendingTask).execute(new String[]{trackItem.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
                        Toast.makeText(Audio62948.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        int checkedItem;

        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = R.id.shuffle_mode_off;
                } else {
                    checkedItem = R.id.shuffle_mode_on;
                }

                mi = subMenu.findItem(checkedItem);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);

        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        checkedItem = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedItem = R.id.repeat_mode_off;
                        break;
                }

                mi = subMenu.findItem(checkedItem);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 become sound types 1, 2 and 4, with pendingRingtoneType as the row; a
     * denial does nothing. The pending step clears in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRingtoneType, 1);
                }

                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRingtoneType, 2);
                }

                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRingtoneType, 4);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * An expandable playlist may have changed while stopped: an EXPANDED status from the manager
     * expands again, SAVED reloads with a 24 hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio62948_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch item, info dialog text, refresh flags and title. The description scroll is
     * read from the live view only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_3SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services once per start, registers the audio, ringtone and
     * playlist receivers on the local broadcast manager, and refreshes the controls. A receiver
     * field is non-null only while registered, because onStop nulls each one as it unregisters.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev452380.app468728.audio.action.START",
                    null, this, AudioService.class);

            // Player type 0 goes with the START action used for binding.
            intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev452380.app468728.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the sync task, unbinds,
     * unregisters the receivers and drops the cached views, mirroring onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The paused blink rests while the screen is away; onServiceConnected starts it again.
        stopTitleBlink();

        if (playlistExpandable) {
            if (!Audio62948_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also covers a bind whose connection has not arrived yet, so unbindService
        // matches the earlier bindService call.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (cacheBound || bindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A dark swatch of -1 leaves the controls background as it is; the other swatch goes to
     * applyToolbarColors, where -1 means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int darkSwatchColor, int swatchColor) {
        if (darkSwatchColor != -1) {
            toolbarColor = darkSwatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSuccess = "com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_SET".equals(action);

            if (!isSuccess) {
                boolean isError = "com.mivorio.dev452380.app468728.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the field,
     * takes the stored modes, is synced to the service and shown; a playlist that could not be
     * loaded is expanded from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean pass;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // pass is decided before the field changes: true when the service has no playlist
                // or holds the one being replaced, so the service then receives the new one.
                pass = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio62948_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back, and the controls and blink are refreshed as
                    // on service connection.
                    savePlaylist();

                    if (pass) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                pass = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio62948_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (pass) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress ends whether or not a playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev452380.app468728.Audio62948.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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
     * Applies audio service broadcasts to the controls, ignoring every broadcast while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.STATE");

                intent.getIntExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(statusName);

                // Preparing shows pause and the new title and zeroes the position; Stopped zeroes
                // it, shows play and blanks the title unless it reads no_track; Playing refreshes
                // the whole UI; Paused shows play and starts the blink. The list redraws after
                // every state.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev452380.app468728.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(pos);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(text);
                }
            } else if ("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String audioTitle = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while the service is stopped a real title is
                // replaced by a blank, as in the Stopped case.
                if ((audioTitle == null) || (audioTitle.length() == 0)) {
                    audioTitle = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        audioTitle = "";
                    }
                }

                setTrackTitle(audioTitle);
            } else if ("com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev452380.app468728.broadcast.ERROR".equals(action)) {
                // Errors replace the title; refreshPlaybackUi keeps such a title while the title
                // view stays cached.
                String message = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * playback. doInBackground walks every track with a ready record and returns whether anything
     * changed; onPostExecute redraws the list in that case unless cancelled. The activity field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio62948 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Cached files are checked only when caching is enabled; with it disabled every
                // kept or downloaded record counts as having no file.
                boolean wifiEnabled = NetworkChecker.isCacheEnabled();
                boolean mobileEnabled = NetworkChecker.isDownloadAllowed();
                int size;
                AudioItem trackItem;
                String url;
                int i;
                boolean current;
                CacheItem item;
                CacheItem.CacheState state;
                boolean exists;

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // current only matters together with samePlaylist below, so for another
                    // playlist no record is marked as playing.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    size = activity.playlist.size();

                    for (i = 0; (i < size) && (!isCancelled()); i++) {
                        trackItem = activity.playlist.getItem(i);

                        if (trackItem != null) {
                            url = trackItem.url;
                            current = trackItem.isSame(currentItem);

                            if (activity.cacheService.isReady(url)) {
                                item = activity.cacheService.getCacheItem(url);

                                // A kept record whose file is gone loses its keep flag; a
                                // downloaded record that is not kept becomes kept when its file
                                // exists and returns to NONE otherwise.
                                if (item.keep) {
                                    exists = false;

                                    if (wifiEnabled) {
                                        exists = (activity.cacheService != null) && (item.fileName != null) &&
                                                (item.fileName.length() > 0) &&
                                                new File(activity.cacheService.getCachedPath(item.fileName)).exists();
                                    }

                                    if (!exists) {
                                        activity.cacheService.setKeep(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        exists = false;

                                        if (wifiEnabled) {
                                            exists = (activity.cacheService != null) && (item.fileName != null) &&
                                                    (item.fileName.length() > 0) &&
                                                    new File(activity.cacheService.getCachedPath(item.fileName)).exists();
                                        }

                                        if (exists) {
                                            activity.cacheService.setKeep(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // state is read from the record fetched above, after the keep and
                                // status updates.
                                state = item.state;

                                // Queued tracks start downloading only when downloads are allowed;
                                // a PLAYING or STREAMING record for anything but the current track
                                // of this playlist becomes STOPPED.
                                if (mobileEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (trackItem.isCacheable()) {
                                        if (!trackItem.type.isLive()) {
                                            activity.cacheService.downloadIfNeeded(trackItem.url);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !current) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (samePlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the keep and downloaded checks run; the continue
                    // statements skip the changed flag for records left as they were.
                    size = activity.playlist.size();

                    for (i = 0; (i < size) && (!isCancelled()); i++) {
                        trackItem = activity.playlist.getItem(i);

                        if (trackItem != null) {
                            url = trackItem.url;

                            if (activity.cacheService.isReady(url)) {
                                item = activity.cacheService.getCacheItem(url);

                                if (item.keep) {
                                    exists = false;

                                    if (wifiEnabled) {
                                        exists = (activity.cacheService != null) && (item.fileName != null) &&
                                                (item.fileName.length() > 0) &&
                                                new File(activity.cacheService.getCachedPath(item.fileName)).exists();
                                    }

                                    if (!exists) {
                                        activity.cacheService.setKeep(url, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        exists = false;

                                        if (wifiEnabled) {
                                            exists = (activity.cacheService != null) && (item.fileName != null) &&
                                                    (item.fileName.length() > 0) &&
                                                    new File(activity.cacheService.getCachedPath(item.fileName)).exists();
                                        }

                                        if (exists) {
                                            activity.cacheService.setKeep(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // The Boolean from doInBackground is unboxed here; a cancelled task leaves the list
            // alone.
            Boolean localChanged = (Boolean) changed;

            if (!isCancelled()) {
                if (localChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
