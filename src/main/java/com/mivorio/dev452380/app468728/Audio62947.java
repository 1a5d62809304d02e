/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * plays them through a bound AudioService instead of playing audio itself. onStart binds the audio
 * and cache services and registers three local broadcast receivers, and onStop undoes all of it,
 * so the service fields are only filled between those two calls. The playlist is either built in
 * onCreate from resource arrays or supplied by Audio62947_PlaylistManager, which loads, expands
 * and saves it in the background and reports back through PlaylistManagerReceiver. Context menu
 * entries open a track info dialog fed by background metadata tasks, share a track, manage cached
 * downloads, or save a track as a ringtone, notification or alarm sound once the needed
 * permissions are granted. Shuffle and repeat choices are stored in shared preferences and applied
 * to both the local playlist and the service's playlist.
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
import java.util.concurrent.TimeUnit;

public class Audio62947 extends MivorioActivity implements android.view.View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean initialized = true;
	/**
	 * request codes for saving ringtones
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * REQUEST_WRITE_SETTINGS goes to startActivityForResult for the system write-settings screen
	 * and returns in onActivityResult, while codes 1 to 3 go through requestPermissions and return
	 * in onRequestPermissionsResult, so the two sets must stay distinct.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	// context menu groups
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	/**
	 * In the context menu the group id carries one of these constants and the item id carries the
	 * track position. onContextItemSelected also handles groups 11 to 19 as plain literals, so a
	 * new group constant has to avoid those values.
	 */
	private static final int MENU_TRACK_INFO = 6;
	// dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Both dialogs are managed dialogs created through showDialog, onCreateDialog and
	 * onPrepareDialog. The wait dialog is always discarded with removeDialog, so each new request
	 * builds a fresh instance.
	 */
	private static final int DIALOG_WAIT_TRACK_INFO = 3;
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	int appNameIndex = -1;// cached index of app name, -1 if not initialized
	private String statusText;// status or title of current track
	private boolean needsPlaylistReload;
	/**
	 * Together with pendingRingtoneType this carries a save request across the permission prompt
	 * or the write-settings screen. Both are set back to -1 once the request finishes, is refused
	 * or is cancelled, and onActivityResult only resumes when both differ from -1.
	 */
	private int pendingPermissionRequest = -1;// -1 if no saved ringtone request is pending
	private int pendingRingtoneType = -1;// index of the track waiting to be saved, -1 if none
	// track info currently being obtained, null if not in progress
	AudioItem pendingItem;
	ResultTask taskRunner;// the task running in the background, or null if dialog was dismissed
	/**
	 * Holds the url of the last live stream whose metadata result was null. isNewBadHtml makes
	 * onPrepareDialog skip the network fetch for that same url and show empty info straight away.
	 * The value is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * The trackInfo strings hold what the track info dialog shows. They are filled before
	 * showDialog(DIALOG_TRACK_INFO), read in onPrepareDialog and saved in onSaveInstanceState, so
	 * the dialog can be filled again after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The vertical scroll of the dialog's ScrollView. onSaveInstanceState captures it, a posted
	 * scrollTo in onPrepareDialog applies it again, and it is reset to 0 whenever new track info
	 * is shown.
	 */
	int trackInfoScrollY;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * This reference is replaced when the playlist manager broadcasts a load or an expansion, and
	 * onServiceConnected may swap it for the service's own instance, so a reference taken earlier
	 * can point to an instance that is no longer displayed.
	 */
	private Playlist playlist;// local version of the current track list
	private View trackInfoView;// used to store track info dialog components
	boolean showingTrackInfo;// true if showing the track info dialog
	private Toast toast = null;// current toast message
	protected RecyclerView recyclerView;// used to display the list of tracks in a scrollable view
	protected LinearLayoutManager layoutManager;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
	 * first bind completes, which is why nearly every caller checks it.
	 */
	private AudioService audioService;// service used to play audio tracks
	private boolean serviceBound = false;// true if audio service is bound to local activity
	private ServiceConnection serviceConnection = new ServiceConnection() { // used by bindService()
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the running service. Once the reference is stored,
			// the seek bar, times and title are refreshed from it, and if the service is paused on
			// this playlist the current time starts blinking.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();
			traceSeekBar();

			if (audioService != null && isMyPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
				startTitleBlink();

			// When the service already holds a non-empty playlist that isSamePlaylist judges equal
			// to ours, the service's instance replaces the local one and the adapter is pointed at
			// it, so the list shows the service's current index and state. When the service holds
			// none, or an empty one, our playlist is handed to it. A different non-empty service
			// playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// copy state from the audio service's playlist
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						// playOnLoad() always returns false, so this step switches the service's
						// auto-play off.
						audioService.setAutoPlay(playOnLoad());
						playOnLoad();

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {// audio service has no current playlist, send ours to the audio service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(playOnLoad());
				}
				// A track index passed in the starting intent takes priority and is used only
				// once. Otherwise a pending reload starts track 0. Both branches clear
				// needsPlaylistReload so a later bind does not repeat the play request.
				playOnLoad();
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);// after service is bound, start playing if needed
					autoPlayTrack = -1;
					needsPlaylistReload = false;
				} else if (needsPlaylistReload) {
					playTrack(0);
					needsPlaylistReload = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its last value, so code that needs
			// a live connection has to check serviceBound.
			serviceBound = false;
		}
	};
	/**
	 * Set just before bindService in onStart and playTrack, and cleared in onStop. It stops
	 * onStart from binding a second time while the first bind is still pending, and lets onStop
	 * unbind even when onServiceConnected never ran.
	 */
	private boolean bindRequested = false;// true if we have tried to bind to the audio service
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;// set to null in onStop
	private SetRingtoneReceiver ringtoneReceiver;// set to null in onStop
	private PlaylistManagerReceiver playlistManagerReceiver;// set to null in onStop
	private AudioCacheService audioCacheService;// local object used to manage content caching
	private boolean cacheBound;// true if cache service is bound to local activity
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is pointed at the shared cache file, and this screen's own cache
			// file is passed to mergeAndDelete. A CacheUpdateTask is then started to bring each
			// cache entry's state into line with the playlist and the player.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio62947_cache.dat");
			// The task reads the activity's fields from its background thread, so its activity
			// field has to be set before execute is called.
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio62947.this;
			cacheUpdateTask.execute();
			playOnLoad();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheController = null;
			playOnLoad();
		}
	};
	private CacheController cacheController;
	private Audio62947.CacheUpdateTask cacheUpdateTask;
	/**
	 * These four flags decide which entries onCreateContextMenu adds, and onContextItemSelected
	 * checks them again before acting. They start as true and this class never changes them.
	 */
	private boolean ringtoneEnabled = true;// save audio as ringtone if true
	private boolean notificationEnabled = true;// save audio as notification sound if true
	private boolean alarmEnabled = true;// save audio as alarm sound if true
	private boolean shareEnabled = true;// include a share option in the context menu for each item if true

	private SeekBar seekBar;// the seek bar that shows where we are in the track and acts as a playback slider
	private TextView titleView;// the track title for the current item
	private TextView currentTimeView;// text view for current playback position
	private TextView totalTimeView;// text view for total track duration
	private ImageButton playButton;// visibility is based on state of audio service
	private ImageButton pauseButton;// visibility is based on state of audio service
	private int toolbarColor;// color as ARGB of toolbar
	private boolean showShareAction = true;// add an item to the options menu to share current track if true
	/**
	 * Both colours are recomputed by applyToolbarTheme from the toolbar theme, or from the swatch
	 * colour, before any control is tinted.
	 */
	private int activeColor = -(0x20000000 + 1);// e.g. for shuffle mode selected
	private int inactiveColor = -(0x20000000 + 1);// e.g. for shuffle mode not selected
	private boolean titleVisible = false;// visibility to apply on the next blink
	/**
	 * Created while the activity is being constructed on the main thread, so runnables posted to
	 * it, such as the dialog swaps after a background result, run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Kept only while the refresh item is in the options menu. showRefreshAction expands its
	 * action view as the loading indicator, and hideRefreshAction collapses it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist can be expanded by the manager. When it is false, onCreateOptionsMenu
	 * removes the refresh item and drops refreshMenuItem.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * blinks the current playback time while paused
	 */
	private BlinkRunnable titleBlinker = new BlinkRunnable(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the current-time view between visible and invisible, and titleVisible
			// records which state the next run applies. stopTitleBlink forces the view visible, so
			// stopping in the middle of a blink never leaves the time hidden.
			if (currentTimeView != null) {
				if (titleVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	/**
	 * updates the seekbar position and text views every second while service is playing
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// The runnable posts itself again after one second only while the service reports that
			// it is playing, so the loop ends by itself on pause or stop, and updateSeekBar starts
			// it again. A position of -1 means the service could not report one: the bar receives
			// -1 and the text shows 0:00. When the seek bar has been cleared in onStop, the loop
			// stops without posting again.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
				traceSeekBar();
			}
		}
	};
	private int lastRotation = -1;
	private boolean startProgressPending;// true to start the refresh animation when the menu item is ready
	private int autoPlayTrack = -1;// index of track specified by caller or -1 if none

	@Override
	public final void onItemClick(int itemPosition) {
		// Negative positions are ignored. Any other position starts playback of that row through
		// playTrack, which also hands the playlist to the service.
		if (itemPosition < 0)
			return;

		playTrack(itemPosition);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds custom items to the context menu when selected track is long clicked.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int itemPosition) {
		if (playlist == null || !playlist.isValidIndex(itemPosition))
			return;

		// Each entry uses the MENU_ constant as its group and the track position as its item id,
		// which is how onContextItemSelected learns both the action and the track. The track info
		// entry is offered only when the item exists.
		AudioItem item = playlist.getItem(itemPosition);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also requires a phone radio as reported by hasPhone, which matches
		// the check setAsSound makes before saving a ringtone.
		if (ringtoneEnabled && hasPhone())
			menu.add(MENU_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);

		if (notificationEnabled)
			menu.add(MENU_NOTIFICATION, itemPosition, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(MENU_ALARM, itemPosition, 0, R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			menu.add(MENU_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio62947_activity_title);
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
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Starts a playlist load request in the playlist manager service.
	 *
	 * @param maxAge maximum age of the saved playlist in milliseconds
	 */
	private void startPlaylistLoad(long maxAge) {
		// The manager service loads the named JSON file and receives maxAge so it can judge
		// whether the saved copy is recent enough. onCreate passes one day in the usual case and 0
		// when a track info dialog was pending, and onRestart passes one day.
		Intent loadIntent = new Intent("com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.action.LOAD", null, this, Audio62947_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62947_playlist.json");// name of file from which to load local data
		loadIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);// max age of saved data

		startService(loadIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen. If the permission is now held, the request
		// saved by requestWriteSettingsPermission moves on to the storage-permission step.
		// Otherwise the saved request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
					setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneType);
			} else {
				pendingPermissionRequest = -1;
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
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio62947_activity_title);

		// The music controls are inflated from a stub. With NO_ID the inflated root keeps the id
		// from its own layout, and onToolbarSwatchReady later looks it up by that id as a
		// LinearLayout to colour it.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View replaceWith = stub.inflate();
			if (replaceWith == null)
				stub.setVisibility(View.GONE);
		}

		// Both buttons are cached in fields and both exist at the same time;
		// updatePlayPauseButtons decides which one is visible.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton btn = findViewById(R.id.prev);
		if (btn != null)
			btn.setOnClickListener(this);

		btn = findViewById(R.id.next);
		if (btn != null)
			btn.setOnClickListener(this);

		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setOnClickListener(this);

		btn = findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameIndex == -1)
			appNameIndex = AppInfo.getId(this);
		// True when a track info dialog was showing, or its data was still being fetched, before
		// the activity was recreated. In that case the playlist load started below passes 0 as its
		// max age instead of one day.
		boolean trackInfoPending;// showing the track info dialog or still getting its data
		// Each key read here must match the key written in onSaveInstanceState exactly, including
		// the unusual LastBad7Html key; a mismatch yields null, false or 0 without any error.
		if (savedInstanceState != null) {// restore any variables we've saved for pause/resume/rotate
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pendingItem means a metadata fetch was interrupted. When the managed wait
			// dialog is prepared again, onPrepareDialog finds the item and starts a new fetch for
			// it.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			trackInfoPending = false;

		Intent startupIntent = getIntent();
		if (startupIntent != null) {
			// A caller can ask for a particular track with the AutoPlayTrack extra; -1 means none.
			// The track is played once both the playlist and the service are ready.
			autoPlayTrack = startupIntent.getIntExtra("AutoPlayTrack", -1);
			startupIntent.getBooleanExtra("fromNotification", false);
		}

		needsPlaylistReload = false;
		// If the manager is not busy, either an expandable playlist is requested from it and shown
		// later by PlaylistManagerReceiver, or a fixed playlist is built at once from four
		// parallel resource arrays. If the manager is already loading, no playlist is built here:
		// the list waits for its broadcast, and only the refresh flags and animation are restored.
		if (!Audio62947_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio62947_track_types, R.array.Audio62947_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// For example, a fresh start passes TimeUnit.DAYS.toMillis(1), which is 86,400,000
				// ms, while a recreation with a pending track info dialog passes 0.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? TimeUnit.DAYS.toMillis(1) : 0L);
			} else {// use local content so we have something to display
				Playlist.Builder pm = new Playlist.Builder(this);
				pm.path = "Audio62947/playlist_2";
				// The resource arrays are read in parallel, so entry i of the file, title,
				// description and type arrays all describe the same track. Shuffle and repeat
				// modes come from the saved preferences, and the id is the activity's class name.
				Playlist.Builder loaded = pm.withResources(this, R.array.Audio62947_track_files, R.array.Audio62947_track_titles, R.array.Audio62947_track_descriptions, R.array.Audio62947_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();

				refreshPlaylistAdapter();
			}
		} else {// otherwise use data from playlist manager
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio62947_track_types, R.array.Audio62947_track_files);
			if (Audio62947_PlaylistManager.isLoading(this))
				showRefreshAction();// if expanding or loading already started, restore
		}

		// While this activity is in front, the hardware volume keys adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load ad(s)
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// get the current device rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Passing -1 asks applyToolbarTheme for the theme's default colour; onToolbarSwatchReady
		// calls it again later with the swatch colour.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its text views and ScrollView. Both the OK button and
			// cancelling clear showingTrackInfo, so later prepare and save steps treat the dialog
			// as closed.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int whichButton) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case DIALOG_WAIT_TRACK_INFO:
			final ProgressDialog pd = new ProgressDialog(this);// show when waiting for track info retrieval task
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the wait dialog only acts while a task is recorded. It cancels
					// the running fetch, forgets pendingItem, and discards the managed dialog so
					// the next request builds a fresh one.
					if (taskRunner != null) {
						// cancel running task
						taskRunner.cancel(true);
						taskRunner = null;
						pendingItem = null;
						removeDialog(DIALOG_WAIT_TRACK_INFO);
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
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// The refresh item stays only while refreshNeeded is set. If a load started before the
		// menu existed, startProgressPending is still set, and showRefreshAction starts the
		// animation now that the item is available.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
				showRefreshAction();// if expanding or loading already started, restore
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// if there is a pending track info task, cancel it before freeing the activity
		if (taskRunner != null) {
			taskRunner.cancel(true);
			taskRunner = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// processed decides whether the superclass also sees the item. The shuffle entries leave
		// it false, so they are passed on to super as well.
		boolean processed = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
			break;

		case R.id.refresh:
			// The list position is saved first so that refreshPlaylistAdapter can restore it
			// through restoreListScroll when the expanded playlist arrives.
			saveListState();// save the current list position and selection
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			processed = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;

		case R.id.share:
			// The service's now-playing text is used first, skipping the no_track placeholder, and
			// for url items the url is appended after a space. If the service has no track,
			// listeningText describes the local current item. For example, a url item now playing
			// Song gives the listening_to text for Song followed by a space and the url.
			String listeningText2 = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					listeningText2 = getString(R.string.listening_to, title);
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isUrl()) {
					if (listeningText2.length() > 0)
						listeningText2 += " ";
					listeningText2 += item2.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningText2 = listeningText(playlist.getCurrentItem());
			}
			// When nothing could be described, the share text names the app instead, using the
			// cached appNameIndex.
			String shareText = listeningText2.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, appNameIndex)) : listeningText2;
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			processed = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			// Playback is stopped by sending the service its own stop action through startService
			// rather than by calling a method on it directly.
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			processed = true;
			break;

		default:
			break;
		}
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The saved list position is read back by restoreListScroll the next time the adapter is
		// refreshed.
		saveListState();// save the current list position and selection, if any
		retainingInstance = false;
	}

	/**
	 * Update dialog contents before it is displayed, starting a background task to retrieve track data.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		// The dialog is filled only while showingTrackInfo is set and the view exists. Artist,
		// album, year, stream info and description each show their heading, divider line and text
		// when non-empty, and are set to GONE otherwise so empty sections take no space. An empty
		// title shows the track_has_no_title string instead.
		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String title = trackInfoTitle;
					titleTextView.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
				}

				// artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				// album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				// year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				// shoutcast info
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				// description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out the new
						// text; scrolling earlier would find no content height to scroll within.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (dialogId == DIALOG_WAIT_TRACK_INFO) {
			// Track info comes from one of three sources. Live streams use a MetadataFetchTask on
			// the url, unless that url last returned no metadata, in which case empty info is
			// shown at once. Assets open a file descriptor for an AssetInfoTask, and any other
			// item is read from its url by an AudioFileTask. Each task is stored in taskRunner so
			// that cancelling the wait dialog can stop it.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					// use stream metadata for live streams
					if (isNewBadHtml(item.url)) {
						pendingItem = item;
						ResultTask.Listener callback = new ResultTask.Listener() {
							@Override
							public void onResult(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};

						MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
						taskRunner = fetchTask;
						fetchTask.execute(new String[]{item.url});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				// use embedded tag metadata for local files and assets
				pendingItem = item;
				ResultTask.Listener callback = new ResultTask.Listener() {
					@Override
					public void onResult(TrackMetadata tags) {
						// Tag results are handled here. A missing or empty tag title falls back to
						// the item's title, the stream info section is cleared, and the
						// description comes from the item. Unlike showTrackInfo, this callback
						// does not post through handler but swaps the dialogs directly.
						String title = tags != null ? tags.title : null, artist = tags != null ? tags.artist : null, album = tags != null ? tags.album : null, year = tags != null ? tags.year : null;
						taskRunner = null;
						pendingItem = null;
						removeDialog(DIALOG_WAIT_TRACK_INFO);
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};

				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					taskRunner = assetTask;
					try {
						String url = item.url;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are relative to the playlist folder. For example, folder
						// music and url a.mp3 give music/a.mp3, while a null or empty folder uses
						// the url alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException error) {
						error.printStackTrace();
						// When the asset cannot be opened, the request still completes: the task
						// is forgotten and empty metadata is shown through showTrackInfo.
						taskRunner = null;
						pendingItem = null;
						if (handler != null)
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, TrackMetadata.empty());
								}
							});
						return;
					}
				}

				// not an asset, must be a file
				AudioFileTask fileTask = new AudioFileTask(callback);
				taskRunner = fileTask;
				fileTask.execute(new String[]{item.url});
				return;
			}
			// With no pending item there is nothing to fetch. Posting defers removeDialog until
			// the showDialog call that is still running has finished.
			if (handler != null)
				handler.post(new Runnable() {
					@Override
					public final void run() {
						// nothing to show, but dialog is still on the screen
						removeDialog(DIALOG_WAIT_TRACK_INFO);
					}
				});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// select either shuffle off or on depending on state of mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// Runs each time the menu is shown, so the checked radio entries always follow the current
		// modes. A mode other than SEQUENTIAL checks shuffle_mode_on.
		if (item != null) {
			SubMenu modeSubmenu = item.getSubMenu();
			if (modeSubmenu != null) {
				MenuItem submenuItem = modeSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null)
					submenuItem.setChecked(true);
			}
		}

		// select repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu modeSubmenu = repeatItem.getSubMenu();
			if (modeSubmenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// For example, ONE_TRACK checks repeat_mode_single and ALL_TRACKS checks
				// repeat_mode_all; any other mode keeps the default of repeat_mode_off.
				int def = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK: def = R.id.repeat_mode_single; break;
				case ALL_TRACKS: def = R.id.repeat_mode_all; break;
				default: break;
				}

				MenuItem submenuItem = modeSubmenu.findItem(def);
				if (submenuItem != null)
					submenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A granted WRITE_EXTERNAL_STORAGE permission continues with the track index saved in
		// pendingRingtoneType, and the request code chooses the sound type. Any result other than
		// PERMISSION_GRANTED ends the request without a message.
		switch (requestCode) {
		case REQUEST_RINGTONE:
			// if request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			break;

		case REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// reset variables after the request completes (successfully or otherwise)
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from the stopped state. An EXPANDED status from the manager runs the
		// expansion again, and a SAVED status asks for a load that rereads the file only when the
		// saved copy is older than one day. Other statuses need nothing here.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio62947_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(TimeUnit.DAYS.toMillis(1));// reloads from file if saved more than one day ago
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save current activity state variables.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position can only be read while the dialog's view exists. When the dialog is
		// not showing, no scroll value is saved and the restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service and registers the broadcast receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound with BIND_AUTO_CREATE, which creates them if they are not
		// running. The audio intent carries the START action and player type 0.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev452380.app468728.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev452380.app468728.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev452380.app468728.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev452380.app468728.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Usually runs before the bind has completed, so it finds no service and shows the
		// no-track state; onServiceConnected calls it again once the service arrives.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The paused blink rests while the screen is away; onServiceConnected starts it again.
		stopTitleBlink();

		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio62947_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// The cache task reads the activity's fields, so it is cancelled before the services it
		// uses are unbound.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// A bind that was only requested is unbound too, because bindService registers the
		// connection even before onServiceConnected runs.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		if (cacheBound || bindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			// bindRequested is cleared after both unbinds, so the next onStart binds again.
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;// don't use again until rebound
		seekBar = null;// don't use again until rebound
		// This also clears startProgressPending, so a restart does not bring back a spinner for a
		// load that is no longer being watched.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColorARGB, int colorARGB) {
		if (swatchColorARGB != -1) {// -1 if invalid
			toolbarColor = swatchColorARGB;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(colorARGB);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves the specified track as a ringtone, notification or alarm sound.
	 */
	private void setAsSound(final int trackIndex, int type) {
		// The checks run in this order: external storage mounted, playlist present, valid index,
		// not a live stream, and a phone radio when a ringtone is requested. Each failure shows a
		// toast and stops. On success the item, the playlist folder and the type are sent to
		// SetRingtoneService.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLive()) {// can't save live streams
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Start playback of the chosen track by instructing the audio service to play it.
	 *
	 * @param trackIndex index of the track to play
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		// The item is looked up through the adapter rather than the playlist. If the adapter or
		// the service is missing, nothing is started, although the playlist's current index has
		// already moved to trackIndex.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			titleView = null;// force assignment of new view when updating
			// If the connection was lost, the bind is requested again with the play intent, and
			// the seek bar is refreshed later by onServiceConnected instead of here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.action.SAVE", null, this, Audio62947_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62947_playlist.json");
		// The playlist goes to the manager through a static setter rather than inside the intent,
		// so the manager works on whichever instance is current when it runs.
		Audio62947_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private boolean isNewBadHtml(String url) {
		// True only for a non-null url that differs from the last url whose stream metadata came
		// back null; a null url is never fetched.
		return url != null && !url.equals(lastBadHtml);
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio62947_PlaylistManager.class);
		Playlist.Builder pm = new Playlist.Builder(this);
		pm.path = "Audio62947/playlist_2";
		pm.loadMode = Playlist.LoadMode.AUTOMATIC;
		pm.shuffleMode = getShuffleMode();
		pm.repeatMode = getRepeatMode();
		pm.id = getClass().getName();

		// The manager receives a playlist built only from the path, modes and id, together with
		// the ids of the four resource arrays to expand. It is asked to save the result to the
		// same JSON file afterwards, and the refresh animation runs until PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status arrives.
		Audio62947_PlaylistManager.setCurrentPlaylist(pm.build());
		// resources used by the service for expanding
		expandIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILES_RES_ID", R.array.Audio62947_track_files);
		expandIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio62947_track_titles);
		expandIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio62947_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio62947_track_types);

		expandIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62947_playlist.json");
		expandIntent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshAction();
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;
		// The adapter is created on first use and afterwards only receives the new playlist, which
		// keeps its listeners and the current scroll position.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio62947));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {
			// The check reads as stopped, or paused on a different playlist. For example, with
			// autoPlayTrack 3 and the service stopped, track 3 plays; with the service paused on
			// this same playlist nothing plays. In both cases autoPlayTrack is then reset to -1.
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				if (!needsPlaylistReload)
					return;
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same)
					playTrack(0);
			}
			needsPlaylistReload = false;
		}
	}

	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		default:
			// Callers in this class pass only the three RingtoneManager types handled above.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * For example, title "Song" with artist "Band" and album "LP" gives "Song (Band, LP)". A url,
	 * if present, follows after a space. With no title, the url alone is used. The result is
	 * wrapped in the listening_to string, or empty when there is neither title nor url.
	 */
	private String listeningText(AudioItem item) {
		String showing = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showingArtist = artist != null && artist.length() > 0;
				boolean showingAlbum = album != null && album.length() > 0;
				boolean showingYear = year != null && year.length() > 0;
				// The year follows the artist or album after a comma. For example, artist Band
				// with year 1999 gives Song (Band, 1999), and year 1999 alone gives Song (1999).
				if (showingArtist || showingAlbum || showingYear) {
					title += " (";
					if (showingArtist) {
						title += artist;
						if (showingAlbum) {
							title += ", ";
							title += album;
						}
						if (showingYear) {
							title += ", ";
							title += year;
						}
					} else {
						if (showingAlbum) {
							title += album;
							if (showingYear) {
								title += ", ";
								title += year;
							}
						} else {
							if (showingYear)
								title += year;
						}
					}
					title += ")";
				}
				// For url items the url follows the title after a space; title is never empty
				// here, so the empty-title branch of the conditional does not apply.
				showing = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0)
					showing = item.url;
			}
		}
		return showing.length() > 0 ? getString(R.string.listening_to, showing) : "";
	}

	private void applyToolbarTheme(int color) {
		if (color == -1) { // substitute default theme color if not defined
			int themeId = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
				activeColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyledAttributes(this, themeId));
		} else
			activeColor = color;

		// The inactive colour is the theme's secondary colour, with the active colour as its
		// default. Play, pause, previous, next, the title and both times are tinted with the
		// active colour. The shuffle and repeat indicators get the inactive colour until
		// updateShuffleIcon and updateRepeatIcon recolour them by mode.
		inactiveColor = activeColor;
		int themeId = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledAttributes(this, themeId), activeColor);

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.dev452380.app468728.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the saved repeat mode, else the mode of the playlist, else the mode of the service, else RepeatMode.OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Returns the saved shuffle mode, else the mode of the playlist, else the mode of the service, else ShuffleMode.SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		// When nothing is stored this yields OFF rather than null. valueOf throws
		// IllegalArgumentException if the stored text is not the name of a RepeatMode.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// These are the activity's own preferences, separate from the shuffle and repeat file.
			// With no saved value the list scrolls to row 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when none is fully visible and the
			// layout manager returns -1. The player state and the current track are stored only
			// when a playlist exists.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			listIndex = listIndex != -1 ? listIndex : 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns true if the audio service is playing our current playlist.
	 */
	private boolean isMyPlaylist() {
		// False whenever the service or the playlist is missing; otherwise true only when the
		// service's playlist is judged the same as ours.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns true if the app can write the system settings, needed for setting ringtones.
	 */
	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install time, so the check
		// always passes there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Returns true unless the device reports that it has no phone radio.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
		// radio.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Returns true if storage to save the ringtone is available.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		// The request is recorded first so onRequestPermissionsResult knows what to finish. With
		// storage permission already held, the work goes straight to setAsSound and the record is
		// cleared. For example, REQUEST_ALARM for track 5 with the permission held calls
		// setAsSound(5, TYPE_ALARM).
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain to the user before requesting the permission again
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// The recorded pendingPermissionRequest is used as the
										// request code, so the result comes back under the same
										// ringtone, notification or alarm code.
										ActivityCompat.requestPermissions(Audio62947.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
										return;
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingRingtoneType = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		switch (requestCode) {
		case REQUEST_RINGTONE:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_NOTIFICATION:
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_ALARM:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = trackIndex;
		// Confirming opens the system write-settings screen for this package. The answer arrives
		// in onActivityResult under REQUEST_WRITE_SETTINGS, which resumes with the saved request.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev452380.app468728"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								return;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Shows a dialog with OK/Cancel buttons and a message describing the action.
	 *
	 * @param message message describing the action
	 * @param listener listener for positive and negative button click events
	 * @param cancelListener listener for cancel events
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener is attached to both buttons, and its which argument tells the positive
		// button from the negative one.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Shows a Toast message, replacing the current message.
	 *
	 * @param message text to show in the toast
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused and its text replaced, so quick repeated mode changes
			// update the message already on screen instead of queueing new ones.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Fills the track info fields from the item and the stream metadata, if any.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		// The metadata is compared with TrackMetadata.empty() using !=, so only an object
		// identical to what empty() returns, or null, counts as no metadata. For example, item
		// Radio now playing Tune gives a title of Radio, two line breaks, then Tune, and the info
		// section lists online status, listeners, peak, maximum and bitrate on separate lines.
		String metaString;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;
			metaString =
				  getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
				+ getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newLine
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine
				+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			metaString = "";
		}
		trackInfoShoutcast = metaString;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows the track info dialog for an item and its stream metadata.
	 *
	 * @param item     audio item the track info belongs to
	 * @param metadata metadata read from the stream
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// The task and the pending item are cleared at once, while the dialog swap is posted to
		// the main thread. A null metadata result records the url in lastBadHtml, so the next
		// request for it skips the fetch.
		taskRunner = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_WAIT_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					if (metadata == null) lastBadHtml = item.url;
				}
			});
	}

	/**
	 * Returns true if the cache has a file for the given key.
	 */
	private boolean hasCachedFile(String fileName) {
		// A file counts as cached only when the cache service is bound, the name is non-empty, and
		// the file at the path the service gives for it exists.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track and player state.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// If the service's playlist does not match ours and is not the same list as newPlaylist,
		// the service is left alone. Otherwise the current index is taken from the service's
		// playlist, or found in newPlaylist by item and then by url when that index is -1 or
		// points elsewhere, and it is applied only if valid. The service's player state is copied,
		// and the new playlist is handed to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOf(currentItem.url);
						} else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private static boolean refreshOnStateChange() {
		return true;
	}

	private static boolean traceSeekBar() {
		return false;
	}

	private static boolean traceNowPlaying() {
		return true;
	}

	/**
	 * These helpers return fixed values. Because playOnLoad returns false, every
	 * setAutoPlay(playOnLoad()) call switches auto-play off, and calls whose result is ignored
	 * have no effect.
	 */
	private static boolean playOnLoad() {
		return false;
	}

	/**
	 * Updates the shuffle mode icon and the playlists.
	 *
	 * @param modeId new shuffle mode
	 * @param toast  Toast message, if supplied
	 */
	private void setShuffleMode(Playlist.ShuffleMode modeId, String toast) {
		// Turning shuffle on reshuffles the local playlist, and the service's playlist as well
		// unless hasSameOrder reports that it already has the local order. The choice is saved
		// under PLAYLIST_MODE. The menu passes a null toast, while the indicator button passes a
		// message.
		if (playlist != null) {
			playlist.shuffleMode = modeId;
			if (modeId == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = modeId;
			if (modeId == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(modeId);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", modeId.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * Updates the shuffle mode icon.
	 *
	 * @param mode current mode of the playlist
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// SHUFFLE keeps whatever drawable is already set and only tints it with the active colour;
		// every other mode restores the shuffle drawable in the inactive colour.
		ImageButton indicatorView = findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				indicatorView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Updates the repeat mode icon and the playlists.
	 *
	 * @param modeId new repeat mode
	 * @param toast  Toast message, if supplied
	 */
	private void setRepeatMode(Playlist.RepeatMode modeId, String toast) {
		// The service is updated before the local playlist, and the mode is saved under
		// REPEAT_MODE so getRepeatMode returns it afterwards.
		if (audioService != null)
			audioService.setRepeatMode(modeId);
		if (playlist != null)
			playlist.repeatMode = modeId;
		updateRepeatIcon(modeId);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", modeId.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * Updates the repeat mode icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK are tinted with
		// the active colour, while OFF and any other mode use the inactive colour.
		ImageView indicatorView = findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (mode) {
			case OFF:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				indicatorView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Updates the seek bar, the time views and the title from the audio service.
	 */
	private void updateSeekBar() {
		// The seek bar is enabled only when the service is playing this playlist. Otherwise every
		// control returns to the no-track state, blinking stops and the list is redrawn. The title
		// is taken from the service only when no title view is cached, no status exists, or it
		// still shows no_track, so text set by the broadcast receiver is not overwritten.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isMyPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					String str;
					if (position != -1) {// -1 if unable to retrieve current position
						seekBar.setProgress(position);
						str = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						str = "0:00";
					}
					setCurrentTime(str);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					seekBar.setProgress(0);
				}

				// handle seek bar progress changes
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isMyPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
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
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The bar may have been cleared in onStop, so it is looked up again before being reset.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * statusText is updated even when no view is found, so the title is still saved in
	 * onSaveInstanceState and shown after restore.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Unlike titleView and seekBar, the time views are not cleared in onStop, so after the first
	 * lookup they stay cached for the life of the activity.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void startTitleBlink() {
		if (titleBlinker != null)
			titleBlinker.start();
	}

	/**
	 * Stops the blinker and makes the current time visible in case it is blinking.
	 */
	private void stopTitleBlink() {
		// If the time view has never been looked up, the blinker is not stopped here.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing and the service is on our playlist; in every
		// other case the play button shows.
		boolean urlOk = isPlaying && isMyPlaylist();
		// if playing, show pause button; otherwise show play button
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (urlOk)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (urlOk)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the refresh action animation, or remembers to start it once the menu item exists.
	 */
	private void showRefreshAction() {
		// If the menu has not been built yet, startProgressPending asks onCreateOptionsMenu to
		// start the animation. The flag is also saved across recreation.
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else
			pending = true;
		startProgressPending = pending;
	}

	/**
	 * Stops the refresh action animation.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressPending = false;
	}

	/**
	 * Runs on a background thread and reads the activity's fields directly. It walks the playlist,
	 * brings each cache entry's keep flag and state into line with the files on disk and the
	 * player's state, and returns whether anything changed so onPostExecute can redraw the list.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio62947 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist currentPlaylist = activity.playlist;
			boolean show = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheAllowed = NetworkChecker.isCacheEnabled();
				boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
				if (activity.audioService != null) {
					// playing is true when the service holds our playlist. When it does not, an
					// empty item stands in for the service's current item.
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					show = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String path = audioItem.url;
							boolean inService = audioItem.isSame(playingItem);
							if (activity.audioCacheService.isReady(path)) {
								CacheItem current = activity.audioCacheService.getCacheItem(path);
								// A kept entry whose file is gone, or whose caching is disabled,
								// loses its keep flag. A downloaded entry without the flag gains
								// it when its file exists and is otherwise reset to NONE.
								if (current.keep) {// drop the keep flag if the file is gone
									if (!(cacheAllowed && activity.hasCachedFile(current.fileName))) {
										activity.audioCacheService.setKeep(path, false);
										show = true;
									}
								} else if (current.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAllowed && activity.hasCachedFile(current.fileName))
										activity.audioCacheService.setKeep(path, true);
									else
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									show = true;
								}
								CacheItem.CacheState requested = current.state;
								// Queued entries start downloading only when downloads are allowed
								// and the item is cacheable and not live. An entry marked PLAYING
								// or STREAMING that is not the service's current item of our
								// playlist is set to STOPPED.
								if (downloadAllowed && requested == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLive())
										activity.audioCacheService.downloadIfNeeded(audioItem.url);
								} else if ((requested == CacheItem.CacheState.PLAYING || requested == CacheItem.CacheState.STREAMING) && (!playing || !inService)) {
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									show = true;
								}
							}

							// The service's current item takes its state from the player:
							// STREAMING or PLAYING while playing, and PAUSED when paused. In any
							// other state the row is skipped without being marked as changed.
							if (playing && inService) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
								} else {
									if (!activity.audioService.isPaused())
										continue;
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
								}
								show = true;
							}
						}
					}
				} else {
					// With no audio service only the keep-flag and downloaded-file reconciliation
					// runs; rows that need no change are skipped with continue.
					int size = activity.playlist.size();
					show = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String path = audioItem.url;
							if (activity.audioCacheService.isReady(path)) {
								CacheItem current = activity.audioCacheService.getCacheItem(path);
								if (current.keep) {
									if (cacheAllowed && activity.hasCachedFile(current.fileName))
										continue;
									activity.audioCacheService.setKeep(path, false);
								} else {
									if (current.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheAllowed && activity.hasCachedFile(current.fileName))
										activity.audioCacheService.setKeep(path, true);
									else
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
								}
								show = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return show;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the task was not cancelled and reported a change; a
			// cancelled task changes nothing on screen.
			Boolean isChanged = (Boolean)result;
			if (!isCancelled() && isChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Broadcast receiver for the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			playOnLoad();
		}
	}

	/**
	 * Broadcast receiver for Audio62947: receives PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED and ERROR intent actions.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// playing starts as true and is cleared when there is no service or the service holds
			// a different non-null playlist. For example, a service holding no playlist keeps
			// playing true, so the new playlist is handed to it below.
			String action = intent.getAction();
			boolean playing = true;
			if ("com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					playing = false;
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode modeId = getShuffleMode();
				// The modes are read before the playlist is replaced, so the loaded playlist takes
				// the saved modes, or the old playlist's modes when no preference exists.
				Playlist playlistFromService = Audio62947_PlaylistManager.getCurrentPlaylist();
				if (playlistFromService != null) {
					playlist = playlistFromService;
					playlist.repeatMode = mode;
					playlist.shuffleMode = modeId;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// The freshly loaded playlist, now carrying the current modes, is saved back
					// through the manager.
					savePlaylist();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshOnStateChange();
					updateSeekBar();
					traceSeekBar();

					if (audioService != null && isMyPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
						startTitleBlink();
					playOnLoad();
				}
				return;
			}
			// When no saved playlist could be loaded, the resource arrays are expanded again to
			// build a new one.
			if ("com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// not found: expand default file to replace it
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					playing = false;
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode modeId = getShuffleMode();
				Playlist playlistFromService = Audio62947_PlaylistManager.getCurrentPlaylist();
				if (playlistFromService != null) {
					playlist = playlistFromService;
					playlist.repeatMode = mode;
					playlist.shuffleMode = modeId;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					playOnLoad();
				}
				// The refresh animation stops after an expansion even when the manager supplied no
				// playlist.
				hideRefreshAction();
				return;
			}
			// Only ERROR broadcasts pass this test, and PLAYLIST_SAVED needs no action. valueOf
			// throws IllegalArgumentException if the status text is not a PlaylistStatus name, and
			// only ERROR_EXPANDING stops the refresh animation.
			if (!"com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev452380.app468728.Audio62947.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
	 * Broadcast receiver for the ringtone service: receives RINGTONE_SET and ERROR intent actions.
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

	/**
	 * Broadcast receiver for Audio62947: receives STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored while the service plays a different playlist, so another
			// screen's playback never changes these controls.
			String action = intent.getAction();
			if (!isMyPlaylist())// our playlist is not the playlist of the service: ignore
				return;

			if ("com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED".equals(action)) {
				String stateBuf = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.STATE");
				intent.getIntExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(stateBuf)) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				// Stopped clears a real title to an empty string but keeps the no_track text.
				// Playing refreshes through updateSeekBar, which also restarts the one-second
				// progress loop, and Paused starts the time blinking. The list is redrawn after
				// every state change.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					refreshOnStateChange();
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra is read as 0, which moves the bar back to the
					// start.
					int playbackPosition = intent.getIntExtra("com.mivorio.dev452380.app468728.extra.SEEK_POSITION", 0);
					seekBar.setProgress(playbackPosition);
					setCurrentTime(TimeFormatter.format(playbackPosition));
					return;
				}
				traceSeekBar();
				return;
			}
			if ("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				traceNowPlaying();
				String statusBuf = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track. A real text is replaced by an empty
				// string when the service is stopped and the title is not already no_track.
				if (statusBuf != null && statusBuf.length() != 0) {
					// stopped: blank the title unless it shows no track
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						statusBuf = "";
				} else
					statusBuf = getString(R.string.no_track);
				setTrackTitle(statusBuf);
				return;
			}
			// Only ERROR passes this test. Its message replaces the title, while TRACK_CHANGED
			// needs no action here.
			if (!"com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev452380.app468728.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Play hands our playlist to the service and starts it at the playlist's current index, or
		// 0 when there is no playlist.
		if (view == null)
			return;

		switch (view.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				start.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				start.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
				startService(start);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			break;

		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;

		case R.id.prev:
			// When the service is not on our playlist, previous and next only move the local
			// selection and redraw the list, without starting playback.
			if (isMyPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;

		case R.id.next:
			if (isMyPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;

		case R.id.indicator_shuffle:
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast announces the new
			// state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
			case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
			case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
			default: break;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set by onCreateContextMenu, and -1 goes to the
		// superclass. Every handled group returns true at the end.
		final int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		case MENU_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// pendingItem is set before showDialog because onPrepareDialog reads it to
					// decide what to fetch.
					pendingItem = audioItem;
					showDialog(DIALOG_WAIT_TRACK_INFO);
				}
			}
			break;

		case MENU_RINGTONE:
			// Saving a sound requires two permissions in turn: write settings first, through
			// requestWriteSettingsPermission when it is missing, then external storage inside
			// setRingtoneWithPermission.
			if (ringtoneEnabled) {
				if (canWriteSettings())
					setRingtoneWithPermission(REQUEST_RINGTONE, position);
				else
					requestWriteSettingsPermission(REQUEST_RINGTONE, position);
			}
			break;

		case MENU_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings())
					setRingtoneWithPermission(REQUEST_NOTIFICATION, position);
				else
					requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
			}
			break;

		case MENU_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings())
					setRingtoneWithPermission(REQUEST_ALARM, position);
				else
					requestWriteSettingsPermission(REQUEST_ALARM, position);
			}
			break;

		case MENU_SHARE:
			// The shared text is the item's listening text, or a listening_to line naming the app
			// when the item has no title and no url.
			if (shareEnabled) {
				Intent intent = null;
				if (playlist == null)
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				else {
					AudioItem shareItem = playlist.getItem(position);
					if (shareItem == null)
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					else {
						String listeningText = listeningText(shareItem);
						String shareText = listeningText.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, appNameIndex)) : listeningText;
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					}
				}
				if (intent != null)
					startActivity(intent);
			}
			break;

		// Only cacheable, non-live items are handled. A PendingIntent is built that asks
		// AudioService to play this position of this playlist, with a further PendingIntent to
		// reload the playlist from its JSON file, and it is attached to a download. Each
		// PendingIntent gets a new id from IdGenerator so the PendingIntents stay distinct.
		case 11:// download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					int requestCode = IdGenerator.nextId();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev452380.app468728.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_ID", currentPlaylist.id);
					playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_MANAGER_PREFIX", Audio62947_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.mivorio.dev452380.app468728.extra.TITLE", title);
					Intent loadIntent = Audio62947_PlaylistManager.buildLoadIntent(this, "Audio62947_playlist.json");
					// The reload intent is wrapped as a PendingIntent so the audio service can
					// rebuild the playlist when the download finishes.
					playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoPlayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;

		// When the cache service is not bound, the download is requested through a DOWNLOAD intent
		// with auto-play off; otherwise downloadIfNeeded is called directly.
		case 12:// download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					if (audioCacheService == null) {
						Intent cacheIntent = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", audioItem.url);
						cacheIntent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", false);
						startService(cacheIntent);
					} else
						audioCacheService.downloadIfNeeded(audioItem.url);
				}
			}
			break;

		// Cancelling needs the bound cache service; without it the request is ignored.
		case 13:// cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.url);
			}
			break;

		// Groups 14 and 15 both play the selected position, in the same way as a tap on the row.
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the position is the service's current track of our
		// playlist; any other row is ignored.
		case 16:// pause
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:// stop
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		// The current track seeks to 0 and has its stored progress reset. Any other track only has
		// its stored progress reset, and only when the cache service is bound. The list is redrawn
		// whenever progress was reset.
		case 18:// rewind to start
			if (audioService != null && playlist != null) {
				boolean updateCache = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.urlAt(position), 0);
					updateCache = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.urlAt(position), 0);
					updateCache = true;
				}

				if (updateCache) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		// Deleting goes through a DELETE intent when the cache service is not bound, and otherwise
		// through deleteCached.
		case 19:// delete download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent cacheIntent = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", audioItem.url);
						startService(cacheIntent);
					} else
						audioCacheService.deleteCached(audioItem.url);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}
}
