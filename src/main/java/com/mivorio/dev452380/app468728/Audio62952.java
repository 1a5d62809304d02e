/*
 * Runs the audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through AudioListAdapter, and drives playback by binding to AudioService and AudioCacheService
 * in onStart and unbinding them in onStop. Taps on the controller panel, the options menu and the
 * per-track context menu become intents or calls sent to those services. Three local-broadcast
 * receivers registered in onStart feed player state, position, title, playlist-load and ringtone
 * results back into the panel and the list. The playlist, audioService and audioCacheService
 * fields are the shared state, and isPlayingPlaylist gates most panel updates so the panel only
 * mirrors the service while it plays this screen's playlist. Expandable playlists are loaded,
 * expanded and saved asynchronously by Audio62952_PlaylistManager, while the shuffle mode, repeat
 * mode and scroll position persist in SharedPreferences.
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
import android.support.v4.view.MenuItemCompat;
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
 * Audio activity.
 */
public class Audio62952 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean showAds = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it, with the
     * key "material", whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();

    /**
     * List of tracks. refreshPlaylistView creates its adapter on first use, and many handlers call
     * notifyDataSetChanged on that adapter after a player or cache change so every row is rebound.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept in a field so saveListIndex can read the first fully visible row and restoreListIndex
     * can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set only by playerConnection.onServiceConnected from the binder's serviceRef and cleared in
     * onDestroy. It is null until the first connection, so every use is guarded by a null check or
     * by isPlayingPlaylist.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service binds; CacheSyncTask and the context-menu
     * cache actions read it, and those actions fall back to startService intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and nulls the field,
     * so a start/stop cycle never registers a receiver twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the playlist resources are expandable, in which case loading, expanding and saving
     * go through Audio62952_PlaylistManager instead of building the playlist inline; saved and
     * restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set
     * whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh-progress request made before the menu item existed; onCreateOptionsMenu
     * replays it once refreshItem is found, and stopRefreshProgress clears it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are ready;
     * onServiceConnected and refreshPlaylistView clear it after use, and onCreate starts it at
     * false.
     */
    private boolean autoPlayFirst;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 meaning none.
     * Whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
     * service plays it and resets it to -1, so it fires at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * The activity's own playlist. It can be replaced by a playlist loaded or expanded by the
     * manager, or by the service's instance when isSamePlaylist matches, so rows and the service
     * then share one object.
     */
    private Playlist playlist;

    private CacheController cacheController;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Controller panel views.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it to the no_track string to decide whether a title may be replaced, and it
     * is saved with the instance state.
     */
    private String statusText;

    /**
     * Started on every cache-service connection and cancelled in onStop, so at most one
     * reconciliation pass is tied to a visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created once by showToast and reused, so a new shuffle or repeat message replaces the text
     * of the toast already on screen instead of queueing a second one.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyToolbarTheme overwrites both from the theme in onCreate and again
     * from the toolbar swatch. Active tints the main controls and enabled modes, inactive tints
     * modes that are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Body color from the toolbar swatch, painted onto the music-controls panel background.
     */
    private int toolbarColor;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Obtained in onCreate so it exists before onStart registers the three receivers on it and
     * before onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True only between a player onServiceConnected and the next disconnect or onStop; playTrack
     * uses it to decide between binding and refreshing the panel.
     */
    private boolean playerBound = false;
    /**
     * True from the moment bindService is called until onStop. It keeps onStart from binding twice
     * while a connection is still pending, and lets onStop unbind a connection that never reported
     * onServiceConnected.
     */
    private boolean bindingStarted = false;

    /**
     * Flags that decide which context-menu items onCreateContextMenu adds and which selections
     * onContextItemSelected acts on; showShareOption controls the toolbar share action instead.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareOption = true;

    /**
     * Sound request kept while a permission dialog or the system settings screen is open: 1
     * ringtone, 2 notification, 3 alarm, -1 none. The same value is used as the requestPermissions
     * request code so onRequestPermissionsResult can map the answer back.
     */
    private int pendingPermissionType = -1;
    /**
     * Track the pending sound request applies to, -1 when nothing is pending; always set and
     * cleared together with pendingPermissionType.
     */
    private int pendingTrackIndex = -1;

    /**
     * Managed dialog ids: showDialog with one of these reaches onCreateDialog once and
     * onPrepareDialog on every show, until removeDialog discards the instance.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and it is saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched. It must be set before showDialog(GET_TRACK_INFO_DIALOG)
     * because onPrepareDialog reads it, and it is saved as a parcelable so the fetch can be
     * started again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo once a result arrives.
     */
    ResultTask pendingTask;
    /**
     * Vertical scroll of the info dialog's description, saved on rotation and restored by a posted
     * scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text shown by the info dialog. showTrackInfo fills them,
     * onPrepareDialog hides the heading, rule and text of each empty one, and all of them survive
     * recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * URL of the last live stream whose metadata fetch returned null; isNewBadHtml then skips
     * fetching it again. Declared volatile because a ResultTask listener writes it.
     */
    volatile String lastBadHtml;
    String trackInfoDescription;
    private boolean cacheBound;
    /**
     * Refresh action item, or null when the menu has not been built or the item was removed;
     * startRefreshProgress expands its action view and stopRefreshProgress collapses it.
     */
    private MenuItem refreshItem;
    /**
     * Visibility state for the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; used to defer dialog
     * changes out of onPrepareDialog and out of task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the current-time label while playback is paused on this playlist: each tick swaps the
     * label between visible and invisible, and stopBlink ends it and leaves the label visible.
     */
    private BlinkRunnable blinkRunnable = new BlinkRunnable(new Runnable()
    {
        @Override
        public final void run()
        {
            // The label is looked up lazily by setCurrentTime, so a tick that runs before that
            // lookup does nothing.
            if (currentTimeView != null)
            {
                TextView view = currentTimeView;
                int visibility;
                // The value before the flip is applied, so consecutive ticks alternate: visible,
                // invisible, visible, and so on.
                if (blinkOn)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                view.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    }
    );
    /**
     * Polls the service position once a second while it plays. It re-posts itself only while
     * isPlaying is true and only while seekBar is set, so a pause, a stop, or onStop nulling
     * seekBar ends the loop.
     */
    private Runnable progressRunnable = new Runnable()
    {

        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 is treated as no position yet, so the label shows "0:00"
                    // rather than a formatted -1.
                    if (position == -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    if (audioService.isPlaying())
                    {
                        // Schedules the next poll 1000 ms later on the seek bar's message queue.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
            }
        }
    }
;
    private int lastRotation = -1;
    private int appIconId = -1;

    /**
     * Builds the share text for one track. A non-empty title is followed by its non-empty details
     * in parentheses, then by the URL when the item is a URL; with no title only the URL is used.
     * The result is always wrapped in the listening_to string, and a null item gives the wrapper
     * around an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // The part named track is read from the item's year field. The parentheses list
                // the non-empty year, album and artist in that order, separated by ", ".
                String track = audioItem.year;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String details = title;
                boolean hasTrack = track != null && track.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                // Example: title "Song", year "1999", album empty, artist "Band" gives "Song
                // (1999, Band)"; with none of the three set, only "Song" remains and no
                // parentheses are added.
                if (hasTrack || hasAlbum || hasArtist) {
                    details = title + " (";
                    if (hasTrack) {
                        details = details + track;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                    } else {
                        if (hasAlbum) {
                            details = details + album;
                            if (hasArtist) {
                                details = details + ", " + artist;
                            }
                        } else {
                            if (hasArtist) {
                                details = details + artist;
                            }
                        }
                    }
                    details = details + ")";
                }
                String text = details;
                if (audioItem.isUrl()) {
                    if (text.length() > 0) {
                        text = text + ' ';
                    }
                    text = text + audioItem.url;
                }
                nowPlayingText = text;
            } else {
                // Untitled item: the URL alone becomes the text, or the text stays empty when the
                // URL is empty too.
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a track as a sound once storage write permission is held. The request is stored first
     * so that an asynchronous grant can resume it. Without the permission, a rationale dialog or a
     * direct system request is shown. With it, the sound is set at once and the pending state is
     * cleared.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The platform reports that a rationale should be shown when the user has declined
            // before, so the explanation dialog comes before the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onPermissionDialogOption;
                DialogInterface.OnCancelListener onPermissionDialogDismiss;

                onPermissionDialogOption = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; OK passes the pending type as
                            // the request code, which onRequestPermissionsResult switches on.
                            case -1:
                                ActivityCompat.requestPermissions(Audio62952.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            // Cancel (-2, BUTTON_NEGATIVE) or any other button abandons the
                            // request, so a later grant has nothing to resume.
                            case -2:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                onPermissionDialogDismiss = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onPermissionDialogOption, onPermissionDialogDismiss);
            } else {
                // No rationale needed: the system permission prompt is shown directly, using the
                // type 1, 2 or 3 as its request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            int which;
            // Menu type 3 maps to sound type 4, the value getSoundTypeName labels as alarm sound;
            // types 1 and 2 pass through unchanged, and any other type sets nothing.
            switch (type) {
                case 1:
                    which = 1;
                    setTrackAsSound(trackIndex, which);
                    break;
                case 2:
                    which = 2;
                    setTrackAsSound(trackIndex, which);
                    break;
                case 3:
                    which = 4;
                    setTrackAsSound(trackIndex, which);
                    break;
            }
            // The request has been handled, so the pending values go back to -1 and a later
            // settings or permission result cannot run it again.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent i = new Intent("com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.action.LOAD", null, this, Audio62952_PlaylistManager.class);
        i.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        i.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The result code is not trusted; canWriteSettings is checked again, and a granted request
        // resumes through setSoundWithPermission, which still checks storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service, resets startIndex and starts the play
                // action at the playlist's current index (0 without a playlist), with player type
                // 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    i.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves the track itself.
                // Otherwise only the activity's playlist cursor moves and the list is redrawn to
                // show the new current row, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it plays this playlist,
                // otherwise the local cursor advances with reason MANUAL.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL goes back
                // to SEQUENTIAL. The toast text states the new mode.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist.ShuffleMode shuffleMode;
                String message;
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, message);
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
                // each step showing its own toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio62952_activity_title);

        // The controller layout lives in a ViewStub. With the inflated id set to NO_ID, the
        // inflated root keeps the id from its own layout file; a null result hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                // No music controls page.
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
        // their visibility on every state change; the other buttons only need this click wiring.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up a RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip relayout
        // of its own bounds when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once and reused by the share actions, which fall back to the app name when no
        // track text exists.
        if (appIconId == -1) {
            appIconId = AppInfo.getId(this);
        }

        // A pending track-info fetch restored from the saved state sets hasRestoredViews, which
        // later forces a fresh playlist load with a maximum age of 0.
        boolean hasRestoredViews = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState; a missing key leaves the
            // field null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasRestoredViews = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the panel title saved before recreation, without waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no track to play automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // A load is already running in the manager, for example one started by a previous
        // instance, so no second load is started. The flags are only recomputed on a fresh start,
        // because a recreated activity restored them above.
        if (Audio62952_PlaylistManager.isLoading(this)) {
            // The playlist is currently loading.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio62952_track_types, R.array.Audio62952_track_files);
            }
            // While the manager is expanding, the refresh spinner is shown, or deferred until the
            // menu exists.
            if (Audio62952_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // No load is running. An expandable playlist is loaded through the manager, while a
            // plain one is built here from resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio62952_track_types, R.array.Audio62952_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day as the maximum age of a saved playlist; it drops to 0
                // when the info dialog was showing or its fetch was pending.
                long cacheDuration = 86400000L;
                if (showingTrackInfo || hasRestoredViews) {
                    cacheDuration = 0L;
                }
                startPlaylistLoad(cacheDuration);
            } else {
                // Inline build: the resource arrays give file, title, description and type per
                // track, the modes come from preferences, and the id is this class's name.
                Playlist.LoadMode advanceMode = Playlist.LoadMode.AUTOMATIC;
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = AUDIO_PLAYLIST_FOLDER;
                Playlist.Builder tracksBuilder = playlistBuilder.withResources(this,
                        R.array.Audio62952_track_files,
                        R.array.Audio62952_track_titles,
                        R.array.Audio62952_track_descriptions,
                        R.array.Audio62952_track_types);
                tracksBuilder.loadMode = advanceMode;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout on creation; onDelayedAdLoad loads it again later.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation of the default display when the activity was created.
            lastRotation = display.getRotation();
        }

        // -1 selects the theme's default toolbar colors until onToolbarSwatchReady supplies swatch
        // colors.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it on each show and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so the state saved
                            // afterwards records the dialog as closed.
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
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, drops the pending item and
                // removes the dialog so the next request builds a fresh one; with no task pending
                // the cancel changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int menuId = item.getItemId();
        if (menuId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (menuId == R.id.repeat_mode_off) {
            // Repeat items need a playlist; without one the item is passed to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (menuId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (menuId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (menuId == R.id.shuffle_mode_off) {
            // The shuffle items apply the mode but leave handled false, so the superclass also
            // receives them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (menuId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (menuId == R.id.refresh) {
            // Refresh first saves the scroll position, then asks the manager to rebuild the
            // playlist from resources; the spinner runs until PLAYLIST_EXPANDED or an expand error
            // arrives.
            saveListIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (menuId == R.id.share) {
            // Share text priority: the service's now-playing text when it has a track (ignoring
            // the no_track placeholder) plus the URL for URL items; otherwise the current item of
            // this playlist; otherwise "listening to" the app name.
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + ' ';
                    }
                    nowPlayingText = nowPlayingText + audioItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                nowPlayingText = buildNowPlayingText(audioItem);
            }

            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, appIconId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
        } else if (menuId == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                View infoLine = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.album_heading);
                infoLine = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.year_heading);
                infoLine = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.description_heading);
                infoLine = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog lays out the description;
                            // scrolling before layout would be clamped to an empty content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                        return;
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Live items fetch stream metadata, local assets and files run their own tasks, and
            // every path ends in showTrackInfo, which removes this progress dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // isNewBadHtml is false for the URL that last returned no metadata, so a
                    // failing stream is not queried again and its info opens immediately with
                    // empty metadata.
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;
                        ResultTask.Listener metadataTaskListener = new ResultTask.Listener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                if (metadata == null) {
                                    metadata = TrackMetadata.empty();
                                    // Remembers the failing URL so the next info request for this
                                    // stream skips the fetch.
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(metadataTaskListener);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        TrackMetadata metadata = TrackMetadata.empty();
                        showTrackInfo(item, metadata);
                    }
                } else {
                    pendingItem = item;
                    // For local tracks the listener ignores what the task returns and shows the
                    // info with empty metadata.
                    ResultTask.Listener localFileTaskListener = new ResultTask.Listener() {
                        @Override
                        public void onResult(TrackMetadata metadata) {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };
                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        AssetInfoTask task = new AssetInfoTask(localFileTaskListener);
                        pendingTask = task;
                        try {
                            String assetPath = item.url;
                            // Asset paths are relative to the playlist folder; for example folder
                            // "music" and url "a.mp3" open "music/a.mp3", while a null or empty
                            // folder uses the url alone.
                            String assetDir = playlist != null ? playlist.folder : null;
                            if (assetDir != null && !"".equals(assetDir)) {
                                assetPath = assetDir + "/" + assetPath;
                            }
                            task.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(assetPath)
                            });
                        } catch (IOException e) {
                            // Opening the asset failed: the pending state is cleared and the
                            // dialog swap is posted, so it runs after onPrepareDialog returns
                            // rather than removing the dialog being prepared.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                final AudioItem final_item = item;
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        TrackMetadata metadata = TrackMetadata.empty();
                                        showTrackInfo(final_item, metadata);
                                    }
                                });
                            }
                        }
                    } else {
                        AudioFileTask task = new AudioFileTask(localFileTaskListener);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // Nothing to fetch, for example after the fetch was cancelled, so the progress
                // dialog is removed on the next main-thread turn.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }
                MenuItem menuItem = shuffleSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 come from setSoundWithPermission and map to sound types 1, 2
        // and 4 on grant. The pending request is cleared afterwards whatever the answer, and other
        // codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reconsidered on return: an EXPANDED status triggers
        // another expansion, and a SAVED status reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio62952_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persists dialog, panel and menu state under the keys onCreate reads back. The dialog's
        // scroll offset is only refreshed from the view while the dialog is showing; otherwise the
        // last stored value is written.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !bindingStarted) {
            bindingStarted = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the result arrives in
            // playerConnection.onServiceConnected, not here.
            Intent intent = new Intent("com.mivorio.dev452380.app468728.audio.action.START", null, this, AudioService.class);
            int preferredPlayer = 0;
            intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", preferredPlayer);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step; its connection starts a CacheSyncTask
            // pass.
            bindService(new Intent("com.mivorio.dev452380.app468728.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app468728.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new AudioServiceReceiver.
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the AudioServiceReceiver so it can receive messages from the AudioService.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev452380.app468728.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new SetRingtoneReceiver.
            setRingtoneReceiver = new SetRingtoneReceiver();

            // Register the SetRingtoneReceiver so it can receive messages from the SetRingtoneService.
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new PlaylistManagerReceiver.
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register the PlaylistManagerReceiver so it can receive messages from the PlaylistManager.
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before either connection has arrived on a first start, so the panel starts disabled
        // with the no-track title until onServiceConnected calls this again.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The paused blink rests while the screen is away; onServiceConnected starts it again.
        stopBlink();

        // Asks the manager to save the playlist unless it is already saving or expanding, so the
        // stored file reflects the latest order and modes.
        if (playlistExpandable && !Audio62952_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindingStarted also covers the window before onServiceConnected, so a connection still
        // pending is unbound; unbindService rejects a connection that was never bound, which is
        // why one of the flags must be set.
        if (playerBound || bindingStarted) {
            unbindService(playerConnection);
            playerBound = false;
        }
        if (cacheBound || bindingStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Reset only here, so the next onStart binds both services again.
            bindingStarted = false;
        }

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

        // Clearing the cached views makes the next use look them up again; with seekBar null,
        // progressRunnable stops rescheduling itself.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int buttonColor) {
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(buttonColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout used for this screen by the base class's content setup.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio62952_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the list of parent class names.
     * @return          The list of parent class names.
     */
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
        // Delegates to the shared checker with the key "material".
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives player broadcasts from AudioService through the local broadcast manager and updates
     * the panel and list, but only while the service is playing this activity's playlist;
     * otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles messages from the AudioService.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // The service is not playing this playlist.
                return;
            }
            if ("com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED".equals(action)) {
                // The AudioService has notified us that the player state has changed.
                String stateName = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing: shows the service's title and the pause button and resets
                    // progress to 0:00 before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing: updatePlayerUi sets the seek bar maximum and restarts the
                        // one-second position polling.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused: the play button returns and the time label starts blinking until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null)
                        {
                            blinkRunnable.start();
                        }
                        break;

                    // Stopped: progress is reset and the title cleared, unless it already shows
                    // no_track; the seek bar is looked up again because onStop may have cleared
                    // it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so each row can reflect the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED".equals(action)) {
                // The AudioService has notified us that the player position has changed.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev452380.app468728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The AudioService has notified us that the "now playing" text has changed.
                String text = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A real text is blanked while the
                // player is stopped and a title is already set, which keeps the cleared title from
                // the Stopped state.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED".equals(action)) {
                // The AudioService has notified us that the current track has changed.
            } else if ("com.mivorio.dev452380.app468728.broadcast.ERROR".equals(action)) {
                // The AudioService has notified us of an error.
                String message = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Shows the service's error message in the title line; a missing message
                    // leaves the title unchanged.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the player, off the main thread.
     * The activity field must be set before execute. onPostExecute redraws the list only when a
     * status changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio62952 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateUi = false;
            AudioCacheService audioCacheService = activity.audioCacheService;
            if (activity.playlist != null && audioCacheService != null) {
                boolean storageAvailable = NetworkChecker.isCacheEnabled();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Per track: a kept entry whose file is gone loses keep; a downloaded entry is
                    // kept if its file exists, else reset to NONE; a queued entry downloads if
                    // allowed and the item is cacheable and not live; a stale PLAYING or STREAMING
                    // mark on a non-current track becomes STOPPED.
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = AudioItem.empty();
                    if (isPlayingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every item, so the cancel in onStop stops the pass
                    // between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            // currentItem stays AudioItem.empty() when the service plays another
                            // playlist, so no track here counts as current.
                            boolean isCurrent = item.isSame(currentItem);
                            if (audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setKeep(uri, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setKeep(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        audioCacheService.downloadIfNeeded(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // The cache still marks the item as playing.
                                    if (!isPlayingPlaylist || !isCurrent) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; any other state leaves its status as
                            // reconciled above.
                            if (isPlayingPlaylist && isCurrent) {
                                AudioService audioService = activity.audioService;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUi = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is not connected.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount  && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setKeep(uri, false);
                                        updateUi = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                            audioCacheService.setKeep(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updateUi = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService1 = activity.audioCacheService;
            }
            return Boolean.valueOf(updateUi);
        }

        @Override
        protected final void onPostExecute(Object object) {
            // Skipped after a cancel and when nothing changed, so onStop never causes a late list
            // redraw.
            Boolean updateUi = (Boolean)object;
            // Update the playlist views.
            if (!isCancelled() && updateUi && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: loaded or expanded playlists replace the activity's
     * playlist and are pushed to the service, a missing saved playlist triggers expansion, and an
     * expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlayingPlaylist = false;
            if ("com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service counts as playing this
                // playlist when it has none yet or isSamePlaylist matches the old one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    wasPlayingPlaylist = true;
                }
                // The modes are read before the swap and written onto the loaded playlist, so the
                // user's shuffle and repeat survive the reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio62952_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the freshly loaded playlist back through the manager so the stored
                    // file reflects the applied modes.
                    requestPlaylistSave();
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // When the service is paused on this playlist, the time label starts blinking
                    // again after the reload.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        // The service is paused on this playlist, so blink the time view.
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    wasPlayingPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio62952_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after an expansion whether or not a playlist was delivered.
                stopRefreshProgress();
            } else if ("com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; the status extra must name a
                // PlaylistStatus constant or valueOf throws.
                String statusName = intent.getStringExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Handles messages from the SetRingtoneService.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone has been set.
            } else if ("com.mivorio.dev452380.app468728.SetRingtoneService.ERROR".equals(action)) {
                // The ringtone has not been set.
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view cannot be found, so the text is saved with the
        // instance state and compared later.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String timeString) {
        // Lazy lookup: the view field may be null at first or after onStop clears the cached
        // views.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Moves the playlist cursor to the track and, when both the adapter item and the service
     * exist, gives the playlist to the service and starts playback at that index. Without either,
     * only the cursor moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling titleView makes updatePlayerUi replace the title with the service's
            // now-playing text.
            titleView = null;
            // Binding with the play intent when no connection exists yet; once connected, the
            // panel is refreshed instead.
            if (!playerBound) {
                bindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Connection to the player service. On connect the panel is refreshed, a paused service on
     * this playlist starts the blink, the two sides settle on one playlist, and any pending
     * automatic play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
            playerBound = true;
            updatePlayerUi();
            if (audioService != null)
            {
                boolean bool = isPlayingPlaylist();
                if (bool && audioService.getState() == AudioService.PlayerState.Paused && blinkRunnable != null)
                {
                    blinkRunnable.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's playlist
                // without auto-play.
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else
                if (playlist.isSamePlaylist(audioPlaylist))
                {
                    // The same playlist already lives in the service, so its instance is adopted
                    // and the adapter shows it; index changes made by the service then show in the
                    // list.
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // A specific track from the launching intent takes priority over playing the first
                // track, and both flags are cleared so the play happens only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else
                if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // Only the flag changes; audioService keeps its last value, so calls guarded by a null
            // check still reach it.
            playerBound = false;
        }
    }
;
    /**
     * Connection to the cache service. Each connect points the service at audio_cache.dat, calls
     * mergeAndDelete with this screen's cache file name, then starts a CacheSyncTask pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio62952_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio62952.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            cacheBound = false;
            // Drops the cache controller along with the bound flag.
            cacheController = null;
        }
    }
;

    /**
     * Redraws the controller panel. The seek bar is looked up again on every call; it is enabled
     * only while the service plays this playlist, and otherwise the whole panel returns to the
     * no-track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when no view is cached yet, no title has been
                    // set, or the title is still no_track, so a title set by a broadcast, such as
                    // an error message, stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second position polling; progressRunnable continues it
                        // for as long as playback runs.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // AudioPlayer not initialized yet
                    seekBar.setProgress(0);
                }
                // Reinstalled on each call. A user drag seeks the service only when it plays this
                // playlist, while the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blink and forces the label visible so a pause never leaves it hidden; it does
     * nothing before the label has been looked up.
     */
    private void stopBlink() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps sound types to label strings: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int typeId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeId);
    }


    /**
     * Exactly one of play and pause is shown: pause only when isPlaying is true and the service
     * plays this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int adapterIndex) {
        if (playlist != null && playlist.isValidIndex(adapterIndex)) {
            // It's one of the audio list items.
            // Group ids: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
            AudioItem item = playlist.getItem(adapterIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, adapterIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneItem && hasTelephony()) {
                menu.add(1, adapterIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, adapterIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, adapterIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, adapterIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // pendingItem is set before showDialog because onPrepareDialog for the progress
                // dialog reads it to start the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // When the system lets the app write settings, the sound request proceeds
                // directly; otherwise the settings screen is opened first and onActivityResult
                // resumes the request.
                case 1:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    if (showShareItem) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, appIconId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Download and then play: a play PendingIntent carrying the track, the playlist
                // id, the manager's prefs name and a PendingIntent that reloads the playlist file
                // is handed to the cache service. Each PendingIntent gets a fresh IdGenerator
                // request code so one does not replace another.
                case 11:
                    // Download the track and start playing it once it is available.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev452380.app468728.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio62952_PlaylistManager.getPrefsName());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev452380.app468728.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio62952_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILE);
                            playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true, pendingPlayIntent);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", audioItem.url);
                                    i.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(i);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only, with autoplay off; live and non-cacheable items are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService == null) {
                                Intent i = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", audioItem.url);
                                i.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", false);
                                startService(i);
                            } else {
                                audioCacheService.downloadIfNeeded(audioItem.url);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case 14:
                // Both groups play the chosen track through playTrack.
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause, and stop below, only act when the service plays this playlist and the
                    // chosen row is its current track, so other rows cannot interrupt playback.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                case 18:
                    // Rewind the track to the start.
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        // The current track is rewound in the player and its stored progress
                        // reset; any other row only has its stored progress reset, which needs the
                        // cache service. The list is redrawn when either happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(trackIndex), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(trackIndex), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Without a bound cache service the delete goes out as a DELETE intent
                            // to the cache service.
                            if (audioCacheService == null) {
                                Intent i = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", audioItem.url);
                                startService(i);
                            } else {
                                audioCacheService.deleteCached(audioItem.url);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * False for null and for the URL that last returned no metadata; for example, after a failure
     * on "u1", a request for "u1" gives false and one for "u2" gives true.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise checks
        // the service's cached path on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Clears the pending fetch immediately, then posts the UI work to the main thread: it removes
     * the progress dialog, fills the info fields from the item and any metadata, resets the scroll
     * and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata trackMetadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String shoutcastString = "";
                    String separator = System.getProperty("line.separator");
                    // Metadata other than TrackMetadata.empty(), compared by reference, adds the
                    // song title and the stream statistics; otherwise only the item's title and
                    // description are shown.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        TrackMetadata metadata = trackMetadata;
                        AudioItem item = trackItem;

                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song "Tune" give "Station", a
                            // blank line, then "Tune".
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. Current and unique listeners share
                        // one line, followed by peak, maximum and bitrate, each on its own line.
                        shoutcastString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = shoutcastString;
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    isNewBadHtml(trackItem.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
     * other mode reset the drawable and tint it with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int colorId;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = inactiveColor;
                    break;
                case SHUFFLE:
                    colorId = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, updates the
     * indicator, persists the mode name under PLAYLIST_MODE and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when the activity has no playlist or
            // the two lists are not already in the same order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value right
                // away.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF resets the icon with the inactive tint, ONE_TRACK switches to the repeat-one icon, and
     * ALL_TRACKS uses the repeat icon; both enabled modes end tinted with the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorId;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    colorId = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on this playlist, updates the indicator,
     * persists the name under REPEAT_MODE, and shows the toast only for a non-empty message; the
     * options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument; a
     * back-press cancel goes to onDialogDismiss instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onDialogOption, DialogInterface.OnCancelListener onDialogDismiss) {
        (new AlertDialog.Builder(this)).setMessage(message)
                .setPositiveButton(android.R.string.ok, onDialogOption)
                .setNegativeButton(android.R.string.cancel, onDialogOption)
                .setOnCancelListener(onDialogDismiss)
                .create().show();

    }

    /**
     * Empty or null messages are ignored; otherwise the single shared toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Chooses the active color from the given button color, or from the toolbar theme's primary
     * color when it is -1, and the inactive color from the theme's secondary color with the active
     * color as fallback. Main controls and texts get the active color, while shuffle and repeat
     * start inactive.
     */
    private void applyToolbarTheme(int toolbarButtonColor) {
        if (toolbarButtonColor == -1) {
            int defaultToolbarTheme = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);
            // A theme attribute of 0 means no toolbar theme is set, and activeColor keeps its
            // previous value.
            if (defaultToolbarTheme != 0) {
                toolbarButtonColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyledAttributes(this, defaultToolbarTheme));
                activeColor = toolbarButtonColor;
            }
        } else {
            activeColor = toolbarButtonColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledAttributes(this, toolbarTheme), activeColor);
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButtonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButtonView != null) {
            shuffleButtonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButtonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButtonView != null) {
            repeatButtonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Refuses with a toast when external storage is not mounted, the index is invalid, the item is
     * live, or a ringtone is requested without telephony. Otherwise it starts SetRingtoneService
     * with the item, folder and sound type, whose broadcasts reach SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only with a connected service and a playlist that isSamePlaylist matches with the
     * service's; most panel updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row (0 when none is) plus the playlist's player state and
     * current index in this activity's private preferences.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored row, or to row 0 when nothing has been saved.
     */
    private void restoreListIndex() {
        int listIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Shared preferences file named by PLAYER_PREF_NAME, holding the shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PLAYER_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a ShuffleMode
     * constant makes valueOf throw. Returns null only when the preferences are unavailable.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String savedShuffleName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleName);
        }
        return shuffleMode;
    }

    /**
     * Defaults to OFF when nothing is stored; returns null only when the preferences are
     * unavailable.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String savedRepeatName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatName);
        }
        return repeatMode;
    }

    /**
     * The saved preference wins; the playlist, then the service, then SEQUENTIAL are only used
     * when no preferences could be read.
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
     * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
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
     * Before Android M this permission needs no runtime check, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean isEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isEnabled = Settings.System.canWrite(this);
        }
        return isEnabled;
    }

    /**
     * A missing telephony manager counts as telephony present; only a phone type of NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending request, then explains and, on OK, opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles; cancel or back clears
     * the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onPermissionDialogOption;
        DialogInterface.OnCancelListener onPermissionDialogDismiss;

        onPermissionDialogOption = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev452380.app468728"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        onPermissionDialogDismiss = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onPermissionDialogOption, onPermissionDialogDismiss);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Gives the manager an empty playlist carrying the folder, modes and id, together with the
     * resource array ids. The manager expands it, saves it afterwards, and replies with
     * PLAYLIST_EXPANDED or ERROR, while the refresh spinner starts here.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio62952_PlaylistManager.class);
        Playlist.LoadMode advanceMode = Playlist.LoadMode.AUTOMATIC;
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.path = AUDIO_PLAYLIST_FOLDER;
        playlistBuilder.loadMode = advanceMode;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio62952_PlaylistManager.setPlaylist(playlistBuilder.build());
        i.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILES_RES_ID", R.array.Audio62952_track_files);
        i.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio62952_track_titles);
        i.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio62952_track_descriptions);
        i.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio62952_track_types);
        i.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        i.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshProgress();
    }

    /**
     * The manager reads the playlist through its static setPlaylist, so that call must come before
     * startService.
     */
    private void requestPlaylistSave() {
        Intent i = new Intent("com.mivorio.dev452380.app468728.Audio62952.PlaylistManager.action.SAVE", null, this, Audio62952_PlaylistManager.class);
        i.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        Audio62952_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current track when it plays the same list.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // The service keeps its current track only when the new playlist is the same list;
                // a service playing another list keeps its own playlist.
                Playlist.checkState();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // Repairs the index: when the service's index is -1 or points at a different
                    // item, its current item is looked up in the new list by item, then by URL;
                    // for example, a track that moved from row 2 to row 5 ends up with index 5.
                    if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(trackItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // We are playing from the playlist.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's player state before the service
                // receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position. With a connected service it runs a pending automatic play when the service is
     * stopped, or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio62952));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            boolean wasPlayingPlaylist = false;
            if (autoPlayTrack >= 0) {
                wasPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                wasPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither automatic play is pending, so there is nothing to clear.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean startWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        startProgressWhenActionReady = startWhenReady;
    }

    /**
     * Collapses the refresh action view when present and cancels any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    // Playlist fields.
    private static final String AUDIO_PLAYLIST_FOLDER = "Audio62952/playlist_7";
    /**
     * Playlist file the manager loads from and saves to for this screen.
     */
    private static final String AUDIO_PLAYLIST_FILE = "Audio62952_playlist.json";
    /**
     * Keys used by saveListIndex for the player state, the current track and the list position in
     * this activity's private preferences.
     */
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    /**
     * Keys used in the shared player preferences for the shuffle and repeat mode names.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Name of the shared player preferences file returned by getPlayerPrefs.
     */
    private static final String PLAYER_PREF_NAME = "com.mivorio.dev452380.app468728.AudioActivity";
    private static final String LIST_INDEX_PREF = "listIndex";
}
