/*
 * Shows one audio playlist with player controls, driving playback through a bound AudioService and
 * track caching through a bound AudioCacheService. An expandable playlist comes from the
 * Audio62951_PlaylistManager service, which loads, expands or saves a JSON file and answers by
 * local broadcast to PlaylistManagerReceiver; otherwise the playlist is built from resource
 * arrays. Both services are bound in onStart and unbound in onStop; the player connection hands
 * over the playlist and runs pending autoplay, and the cache connection starts a CacheSyncTask.
 * Player broadcasts update the title, seek bar and buttons, while context menu items set system
 * sounds, share, show track details or issue cache commands.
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

public class Audio62951 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabled;
	/**
	 * One ParentChecker is created by the static initializer and shared by all instances;
	 * isParentReachable queries it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker sharedHelper;

	static {
		enabled = true;
		sharedHelper = new MivorioActivity.ParentChecker();
	}

	/**
	 * Starts at -1 and is filled from AppInfo.getId in onCreate; the share actions pass it to
	 * AppInfo.getName when they build fallback text.
	 */
	int themeColor;
	private int toolbarColor;
	private String statusText;
	/**
	 * Set in onServiceConnected from the binder and cleared in onDestroy. Control paths guard it
	 * with null checks or with isPlayingThisPlaylist, which is false without it, because clicks
	 * and broadcasts can arrive before the connection does.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True between the cache connection's connect and disconnect callbacks, or until onStop
	 * unbinds; onStop reads it to decide whether to unbind.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created each time the cache service connects; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Track details for dialog 2: setTrackInfo fills them, onPrepareDialog reads them, and
	 * onSaveInstanceState with onCreate carries them across recreation so the dialog can be
	 * rebuilt.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. onPrepareDialog for dialog 3 starts the fetch for it,
	 * showTrackInfo and the progress cancel listener clear it, and it is saved as
	 * "GettingTrackInfo".
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running metadata fetch, kept so the progress dialog's cancel listener or onDestroy can
	 * cancel it.
	 */
	ResultTask metadataTask;
	/**
	 * URL of the last live stream whose metadata fetch returned null; a later info request for the
	 * same URL skips the fetch. Declared volatile, so a write on one thread is visible to reads on
	 * other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the playlist manager service; it also makes onStop save
	 * the playlist and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no autoPlayTrack is set, track 0 is played once the service and the playlist
	 * are both available; it is cleared after that single attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager listLayoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh progress should appear once the refresh menu item exists;
	 * onCreateOptionsMenu acts on it, and it is kept across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set for expandable playlists and kept
	 * across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is open. Its OK button or a cancel clears it, and onCreate
	 * restores it from the saved state.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheController pendingTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int permissionRequestCode;
	private int permissionTrackIndex;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamMode;
	private Toast toast;
	/**
	 * Tints for the active controls and for the mode indicators in their off state;
	 * applyThemeColors recomputes both from the theme or from the toolbar swatch.
	 */
	private int activeTint;
	private int inactiveTint;
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareButtonShown;
	/**
	 * serviceBound follows the player connection, and serviceBindRequested marks that bindService
	 * was already called. Together they stop onStart from binding twice before the connection
	 * arrives and let onStop unbind even when the connection never arrived.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * Visibility the next blink tick applies to the time label; it is flipped after each tick.
	 */
	private boolean blinkOn;
	private final Handler handler;
	private int lastRotation;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none; onServiceConnected or
	 * refreshPlaylistView consumes it once and resets it to -1.
	 */
	private int autoPlayTrack;
	private ServiceConnection playbackConnection;
	private ServiceConnection cacheConnection;
	private BlinkRunnable blinkTimer;
	private Runnable progressRunnable;

	/**
	 * Sets defaults and builds the connections and runnables, all of which capture this activity.
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, and
	 * showTrackInfo and onPrepareDialog post their dialog work to it.
	 */
	public Audio62951() {
		super();
		themeColor = -1;
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
		streamMode = PlayerType.STREAM;
		toast = null;
		activeTint = 0xdfffffff;
		inactiveTint = 0xdfffffff;
		ringtoneAllowed = true;
		notificationAllowed = true;
		alarmAllowed = true;
		shareAllowed = true;
		shareButtonShown = true;
		serviceBound = false;
		serviceBindRequested = false;
		blinkOn = false;
		handler = new Handler();
		lastRotation = -1;
		autoPlayTrack = -1;
		playbackConnection = new ServiceConnection() {
			// Runs when the player service binds. It keeps the service reference, refreshes the
			// seek bar and reconciles playlists: a service with a missing or empty playlist
			// receives this one, and a service that already holds the same playlist gives up its
			// instance so both sides share one object. A service on a different playlist keeps it,
			// but a pending autoplay still runs whenever a local playlist exists, because
			// playTrack hands this playlist over.
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// The binder exposes the service through serviceRef; the null checks that follow
				// cover a get() that yields null.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				updateSeekBar();
				// A player paused on this playlist starts the blinking time label right away, as
				// the Paused broadcast does.
				if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
					startBlink();
				}
				if ((playlist != null) && (audioService != null)) {
					Playlist p = audioService.getPlaylist();
					if ((p == null) || (p.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter audiolistadapter = (AudioListAdapter) trackList.getAdapter();
						if (audiolistadapter != null) {
							audiolistadapter.setPlaylist(p);
						}
					}
					// An explicit track from the intent takes precedence over autoPlayPending;
					// both are cleared so the request runs only once.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
				// The indicators are redrawn even without a playlist, since getShuffleMode and
				// getRepeatMode read the stored preferences first.
				updateModeIndicators();
			}

			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			@Override
			public final void onServiceDisconnected(ComponentName componentname) {
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			// When the cache service binds, it selects audio_cache.dat as the current file, passes
			// this screen's own cache file to mergeAndDelete and starts a CacheSyncTask. The task
			// reads all state through its activity field, so that field is set before execute.
			@Override
			public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
				cacheBound = true;
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Audio62951_cache.dat");
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Audio62951.this;
				cacheTask.execute();
			}

			// Clears the bound flag and drops pendingTask along with it.
			@Override
			public final void onServiceDisconnected(ComponentName componentname) {
				cacheBound = false;
				pendingTask = null;
			}
		};
		// The blink tick toggles the current time label; startBlink and stopBlink drive its
		// schedule through BlinkRunnable.
		blinkTimer = new BlinkRunnable(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					// The label takes the state of blinkOn before it flips, so consecutive ticks
					// alternate between visible and invisible; nothing happens until the label has
					// been looked up.
					currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});
		// Polls the player position into the seek bar and the time label. It reposts itself one
		// second later only while the player is playing, so a pause or stop ends the loop;
		// updateSeekBar restarts it.
		progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (audioService == null) {
					return;
				}
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is handled apart: the bar still receives it, and the label
					// shows 0:00 instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		};
	}

	/**
	 * A tap on a list row plays that row; negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			Audio62951.getEventName();
			Audio62951.this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the per-track menu. The group id carries the action and the item id carries the track
	 * position, and onContextItemSelected decodes both (6 info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share). Nothing is added for an invalid position, the info entry needs a non-null
	 * item, and the ringtone entry also needs a telephony device.
	 */
	@Override
	public final void onCreateContextMenu(android.view.ContextMenu contextmenu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioitem = playlist.getItem(position);
			if (audioitem != null) {
				contextmenu.setHeaderTitle(audioitem.title);
				contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhone()) {
				contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds the share text for one track: the title, then whichever of artist, album and year are
	 * non-empty in parentheses, then the URL for URL items, all formatted into the listening_to
	 * string. For example, title "Song" with no artist, album "Live" and year "1999" gives "Song
	 * (Live, 1999)". An item without a title but with a URL gives just the URL, and a null item
	 * formats an empty text.
	 */
	private String describeTrack(AudioItem audioitem) {
		String text = "";
		if ((audioitem != null) && (audioitem.title != null) && (audioitem.title.length() > 0)) {
			String title = audioitem.title;
			String artist = audioitem.artist;
			String album = audioitem.album;
			String year = audioitem.year;
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);
			if (hasArtist || hasAlbum || hasYear) {
				title = title + " (";
				if (hasArtist) {
					title = title + artist;
					if (hasAlbum) {
						title = title + ", " + album;
					}
					if (hasYear) {
						title = title + ", " + year;
					}
				} else if (hasAlbum) {
					title = title + album;
					if (hasYear) {
						title = title + ", " + year;
					}
				} else if (hasYear) {
					title = title + year;
				}
				title = title + ")";
			}
			// title holds at least the item title here, so a space always separates it from the
			// URL.
			text = audioitem.isUrl() ? ((title.length() > 0) ? title + " " : title) + audioitem.url : title;
		} else if ((audioitem != null) && (audioitem.url != null) && (audioitem.url.length() > 0)) {
			text = audioitem.url;
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * requestCode is 1 ringtone, 2 notification or 3 alarm, and trackIndex is the track. Both are
	 * kept in fields so the answer to the asynchronous permission prompt can finish the job; -1 in
	 * either means nothing is pending.
	 */
	private void requestStorageAndSetSound(int requestCode, int trackIndex) {
		// Stored before any branch, because the dialog callbacks and onRequestPermissionsResult
		// finish the job later from these fields.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		// This branch runs when storage write permission is missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int position) {
						// -1 and -2 are DialogInterface's positive and negative buttons; only OK
						// goes on to the system prompt, and any other choice drops the pending
						// request.
						switch (position) {
							case -1:
								ActivityCompat.requestPermissions(Audio62951.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
								return;
							case -2:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								return;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialoginterface) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Permission is already granted, so the sound is set now. Request code 3 maps to sound
			// type 4 because setSystemSound and getSoundTypeName use 4 for alarms.
			switch (requestCode) {
				case 1:
					setSystemSound(trackIndex, 1);
					break;

				case 2:
					setSystemSound(trackIndex, 2);
					break;

				case 3:
					setSystemSound(trackIndex, 4);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist; maxAge is the maximum
	 * accepted age in milliseconds. The result arrives at PlaylistManagerReceiver as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		// The action selects the load operation of the playlist manager service; the file name
		// must match the one used when saving and expanding.
		Intent intent = new Intent("com.mivorio.dev452380.app468728.Audio62951.PlaylistManager.action.LOAD", null, this, Audio62951_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62951_playlist.json");
		intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for item. With real metadata, the title gets the stream's current
	 * song after a blank line: "Radio" and song "Tune" give "Radio", two line separators, then
	 * "Tune". The stream block lists status, listeners, peak, maximum and bitrate on separate
	 * lines. Null or empty metadata leaves only the item title. Artist, album and year are always
	 * cleared, so onPrepareDialog hides those rows.
	 */
	private void setTrackInfo(AudioItem audioitem, TrackMetadata metadata) {
		int noMetadata = 0;
		// Empty metadata is detected by reference comparison with TrackMetadata.empty().
		if ((metadata == null) || (metadata == TrackMetadata.empty())) {
			noMetadata = 1;
		}
		if (noMetadata == 0) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioitem.title + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = audioitem.title;
			}
			trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
			getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) +
			newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline +
			getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline +
			getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = audioitem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioitem.description;
	}

	/**
	 * Receives a fetch result. It clears the task and the pending item so onPrepareDialog does not
	 * restart the fetch, then, on the handler's thread, closes progress dialog 3, fills the
	 * fields, resets the saved scroll and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		metadataTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.url);
				}
			}
			);
		}
	}

	/**
	 * SHUFFLE only switches the tint to the active color; SEQUENTIAL and any other mode reset the
	 * shuffle icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlist_shufflemode) {
		ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton != null) {
			int tint = 0;
			switch (playlist_shufflemode) {
				case SEQUENTIAL:
					imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = inactiveTint;
					break;

				case SHUFFLE:
					tint = activeTint;
					break;

				default:
					imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imagebutton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			imagebutton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
	 * stores the mode under PLAYLIST_MODE and shows toastText as a toast when it is not empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlist_shufflemode, String toastText) {
		// The local list is shuffled only when shuffle is turned on; turning it off just records
		// the mode.
		if (playlist != null) {
			playlist.shuffleMode = playlist_shufflemode;
			if (playlist_shufflemode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlist_shufflemode;
			if (playlist_shufflemode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when its order differs from the local
				// one, or when there is no local playlist.
				boolean reshuffle = true;
				if (playlist != null) {
					reshuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playlist_shufflemode);
		// The mode is stored under PLAYLIST_MODE in the shared file from getPrefs, which
		// loadShufflePref reads back; commit writes synchronously.
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlist_shufflemode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK end with the active tint, ONE_TRACK with its own icon; OFF and any
	 * other mode end with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode playlist_repeatmode) {
		ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview != null) {
			int tint = 0;
			switch (playlist_repeatmode) {
				case ALL_TRACKS:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					tint = activeTint;
					break;

				case OFF:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = inactiveTint;
					break;

				case ONE_TRACK:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = activeTint;
					break;

				default:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageview.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service first, then the local playlist, redraws the indicator, stores the mode
	 * under REPEAT_MODE and shows toastText when it is not empty. Either the service or the
	 * playlist may be missing; the preference is written in both cases.
	 */
	private void setRepeatMode(Playlist.RepeatMode playlist_repeatmode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(playlist_repeatmode);
		}
		if (playlist != null) {
			playlist.repeatMode = playlist_repeatmode;
		}
		updateRepeatIndicator(playlist_repeatmode);
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", playlist_repeatmode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * The same click listener serves OK and Cancel, so it tells them apart by the button value it
	 * receives; back or a touch outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener,
			DialogInterface.OnCancelListener dialoginterface_oncancellistener) {
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener)
				.setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(dialoginterface_oncancellistener)
				.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is set and the player
	 * is playing this activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		// The button is looked up once and cached; if the layout has no play view, the lookup is
		// retried on each call.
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
	 * Returns false without a bound cache service or without a file name; otherwise it checks that
	 * the path from getCachedPath exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * A null URL counts as not different, so a live item without a URL never starts a metadata
	 * fetch.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	// Moves the position of the playing track over to the newly loaded playlist before handing it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list, and a service without a playlist simply
		// receives the new one. When the service's list is a different playlist and not the one
		// current.matches, the method returns without handing anything over. Otherwise the playing
		// index carries over: it is kept while it still points at the service's current item, else
		// looked up in the new list by item and then by URL. For example, index -1 with the
		// current item found at 5 makes 5 current. The player state is copied before handover.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				if (!current.matches((Object) playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one showing instead of queueing behind
	 * it; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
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
	 * Stores the pending request, then explains why write-settings access is needed. OK opens the
	 * system write-settings screen for this package with request code 50, which onActivityResult
	 * handles; Cancel or dismissal clears the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int position) {
				switch (position) {
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev452380.app468728"));
						startActivityForResult(intent, 50);
						return;
					case -2:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						return;
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialoginterface) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * color -1 means no color was given, and the primary color of the toolbar theme is used when
	 * that attribute exists; otherwise activeTint keeps its previous value. inactiveTint falls
	 * back to activeTint. Play, pause, prev, next and the time labels use the active tint; shuffle
	 * and repeat start with the inactive one.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeTint = ThemeAttrs.getPrimaryColor(ThemeAttrs.getStyledAttributes(this, toolbarTheme));
			}
		} else {
			activeTint = color;
		}
		// The toolbar theme's secondary color is used for the inactive controls when that theme
		// exists; otherwise they match the active tint.
		inactiveTint = activeTint;
		int toolbarTheme = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledAttributes(this, toolbarTheme), activeTint);
		}
		ImageView imageview = (ImageView) findViewById(R.id.play);
		if (imageview != null) {
			imageview.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageview1 = (ImageView) findViewById(R.id.pause);
		if (imageview1 != null) {
			imageview1.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textview = (TextView) findViewById(R.id.track_title);
		if (textview != null) {
			textview.setTextColor(activeTint);
		}
		TextView textview1 = (TextView) findViewById(R.id.time_current);
		if (textview1 != null) {
			textview1.setTextColor(activeTint);
		}
		ImageView imageview2 = (ImageView) findViewById(R.id.prev);
		if (imageview2 != null) {
			imageview2.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageview3 = (ImageView) findViewById(R.id.next);
		if (imageview3 != null) {
			imageview3.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageview4 = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageview4 != null) {
			imageview4.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageview5 = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview5 != null) {
			imageview5.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textview2 = (TextView) findViewById(R.id.time_total);
		if (textview2 != null) {
			textview2.setTextColor(activeTint);
		}
	}

	/**
	 * position is the track index and type the sound type (1 ringtone, 2 notification, 4 alarm).
	 * Checks run in order: external storage mounted, playlist present, valid item, not a live
	 * stream, and a telephony device for ringtones. Each failure shows a long toast. The sound is
	 * set by SetRingtoneService.
	 */
	private void setSystemSound(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioitem = null;
				if (playlist.isValidIndex(position)) {
					audioitem = playlist.getItem(position);
				}
				// Each failed check ends with a toast and a return, so at most one message
				// appears, and the service starts only when every check passes.
				if (audioitem != null) {
					if (audioitem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && (type == 1)) {
						Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					// The item, folder and type go to SetRingtoneService; its RINGTONE_SET or
					// ERROR broadcast reaches SetRingtoneReceiver.
					intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_ITEM", audioitem);
					intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Selects the track at position locally, hands the playlist to the service without autostart
	 * and sends the play action with the index. Does nothing when the adapter has no item at
	 * position or the service is not connected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The local selection moves even when the method then returns without playing.
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter audiolistadapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem audioitem = null;
		if (audiolistadapter != null) {
			audioitem = (AudioItem) audiolistadapter.getItem(position);
		}
		if ((audioitem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// The playlist is handed over with autoplay off, and the play action then carries the
			// index to the service.
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio62951.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing titleView makes updateSeekBar look it up again and take the title from the
			// service.
			titleView = null;
			// When not yet bound, binding with BIND_AUTO_CREATE lets onServiceConnected
			// refresh the seek bar later.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only 1, 2 and 4 have names, and any other value throws IllegalArgumentException, so callers
	 * map request code 3 to 4 first.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case 1:
				return getString(R.string.ringtone);

			case 2:
				return getString(R.string.notification_sound);

			case 4:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(String.valueOf(type)).toString());
		}
	}

	/**
	 * statusText is kept even when no title view exists; it is saved in the instance state and
	 * compared with the no_track string elsewhere.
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
	 * Starts a rebuild from resources. A fresh playlist with the current modes and this class as
	 * id goes to the manager through setCurrentPlaylist, and the EXPAND intent names the resource
	 * arrays and the JSON file and asks the manager to save afterwards. The result arrives as
	 * PLAYLIST_EXPANDED, which hides the refresh progress shown here.
	 */
	private void expandPlaylist() {
		Context context = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev452380.app468728.Audio62951.PlaylistManager.action.EXPAND", null, context, Audio62951_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio62951/playlist_6";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio62951_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILES_RES_ID", R.array.Audio62951_track_files);
		intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio62951_track_titles);
		intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio62951_track_descriptions);
		intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio62951_track_types);
		intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62951_playlist.json");
		intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist afterwards, then restores the
	 * saved scroll position. Without a playlist or a service, a pending autoplay waits for
	 * onServiceConnected. Otherwise it plays only when the player is stopped or paused on a
	 * different playlist, and in any other state it is discarded. For example, autoPlayTrack 2
	 * with the player paused on this same list clears the request without playing.
	 */
	private void refreshPlaylistView() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			AudioListAdapter audiolistadapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio62951);
			trackList.setAdapter(audiolistadapter);
		} else {
			AudioListAdapter audiolistadapter1 = (AudioListAdapter) trackList.getAdapter();
			if (audiolistadapter1 != null) {
				audiolistadapter1.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist == null) || (audioService == null)) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()) {
				playTrack(autoPlayTrack);
			} else if (audioService.isPaused() && !sameList) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()) {
				playTrack(0);
			} else if (audioService.isPaused() && !sameList) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat live in this named shared file, separate from the activity's own
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev452380.app468728.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadRepeatPref yields OFF by default whenever the preferences exist, so the playlist and
	 * service fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode playlist_repeatmode = loadRepeatPref();
		if (playlist_repeatmode == null) {
			if (playlist != null) {
				playlist_repeatmode = playlist.repeatMode;
			} else if (audioService != null) {
				playlist_repeatmode = audioService.getRepeatMode();
			} else {
				playlist_repeatmode = Playlist.RepeatMode.OFF;
			}
		}
		return playlist_repeatmode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlist_shufflemode = loadShufflePref();
		if (playlist_shufflemode == null) {
			if (playlist != null) {
				playlist_shufflemode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlist_shufflemode = audioService.getShuffleMode();
			} else {
				playlist_shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlist_shufflemode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode playlist_repeatmode = null;
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			String name = sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			playlist_repeatmode = Playlist.RepeatMode.valueOf(name);
		}
		return playlist_repeatmode;
	}

	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode playlist_shufflemode = null;
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			String name = sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlist_shufflemode = Playlist.ShuffleMode.valueOf(name);
		}
		return playlist_shufflemode;
	}

	/**
	 * Scrolls to the index saved under "listIndex", or to 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
		if (sharedpreferences != null) {
			int position = sharedpreferences.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Records the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's player state and current index.
	 */
	private void saveListPosition() {
		if (listLayoutManager != null) {
			int position = 0;
			int firstVisible = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible != -1) {
				position = firstVisible;
			}
			SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
			if (sharedpreferences != null) {
				SharedPreferences.Editor editor = sharedpreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Compares with isSamePlaylist, and returns false while the service or the playlist is
	 * missing.
	 */
	private boolean isPlayingThisPlaylist() {
		if ((audioService != null) && (playlist != null)) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Below API 23 (Build.VERSION_CODES.M) there is no runtime check, so writing settings counts
	 * as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing telephony service counts as a phone; otherwise PHONE_TYPE_NONE means the device
	 * has no telephony.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonymanager == null) {
			return true;
		}
		return (telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Compares with the platform's mounted state string, the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view as progress; if the menu item does not exist yet,
	 * progressWhenReady asks onCreateOptionsMenu to do it later.
	 */
	private void showRefreshAction() {
		boolean hasItem = refreshItem != null;
		if (hasItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		progressWhenReady = !hasItem;
	}

	/**
	 * Collapses the action view and drops any deferred progress request.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Refreshes the player area from the service. While this playlist is playing, the bar is
	 * enabled with its max set to the duration, the title comes from the service if unknown, and
	 * the times show 0:00 for -1. Polling starts while playing, and an attached listener seeks
	 * only while this playlist still plays. Otherwise the bar is disabled and reset, the title
	 * becomes no_track, blinking stops and the list redraws.
	 */
	private void updateSeekBar() {
		// The bar is looked up again on each call, since onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if ((audioService != null) && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when it is unknown or still no_track, so a title set
				// by a NOW_PLAYING broadcast is kept.
				if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				String currentTime = "0:00";
				String totalTime = "0:00";
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					currentTime = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTime(currentTime);
				int duration = audioService.getDuration();
				if (duration != -1) {
					totalTime = TimeFormatter.format(duration);
				}
				setTotalTime(totalTime);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekbar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekbar) {
				}
			}
			);
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlink();
		RecyclerView.Adapter adapter = trackList.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hands the current playlist to the manager through setCurrentPlaylist and asks it to write
	 * the JSON file.
	 */
	private void savePlaylist() {
		Context context = this;
		Intent intent = new Intent("com.mivorio.dev452380.app468728.Audio62951.PlaylistManager.action.SAVE", null, context, Audio62951_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME", "Audio62951_playlist.json");
		Audio62951_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Both indicators follow getShuffleMode and getRepeatMode, so they reflect the stored
	 * preferences first.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Stops the blink and makes the label visible again, so it is not left hidden mid-blink;
	 * nothing happens before the label has been looked up.
	 */
	private void stopBlink() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio62951_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Asks the shared ParentChecker, with the key "material", whether the parent screen can be
	 * reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen. If access was granted and a sound
	 * request is pending, the storage step runs next; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
					requestStorageAndSetSound(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play hands the playlist to the service and starts it at the
	 * playlist's current index, or at 0 without a playlist. Pause and stop send the matching
	 * service action. Previous and next go to the service when it plays this playlist; otherwise
	 * they only move the local selection and redraw the list. Shuffle toggles between SEQUENTIAL
	 * and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio62951.this, audioService.getClass());
					int index;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					} else {
						index = 0;
					}
					intent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
					startService(intent);
					Audio62951.getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Audio62951.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio62951.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, Audio62951.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Audio62951.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter1 = trackList.getAdapter();
					if (adapter1 != null) {
						adapter1.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode playlist_shufflemode = getShuffleMode();
				if (playlist_shufflemode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode playlist_repeatmode = getRepeatMode();
				switch (playlist_repeatmode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
				}
			}
		}
	}

	/**
	 * Item id -1 means there is no track position, so the item goes to super. Groups 1 to 3 secure
	 * write-settings access, then storage access, then set the sound; group 4 shares the
	 * describeTrack text; group 6 shows track details. In the inner switch, 14 and 15 play, 11
	 * downloads then autoplays, 12 downloads, 13 cancels a download, 16 and 17 pause or stop the
	 * current track, 18 restarts it and resets its saved progress, and 19 deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		boolean handled = true;
		int position = menuitem.getItemId();
		if (position == -1) {
			handled = super.onContextItemSelected(menuitem);
		} else {
			int groupId = menuitem.getGroupId();
			switch (groupId) {
				case 1:
					if (ringtoneAllowed) {
						// Without write-settings access, the request is parked in the permission
						// fields and resumes in onActivityResult.
						if (canWriteSettings()) {
							requestStorageAndSetSound(1, position);
							break;
						}
						requestWriteSettingsPermission(1, position);
					}
					break;

				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(2, position);
							break;
						}
						requestWriteSettingsPermission(2, position);
					}
					break;

				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(3, position);
							break;
						}
						requestWriteSettingsPermission(3, position);
					}
					break;

				case 4:
					if (shareAllowed) {
						Intent intent;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								String text = describeTrack(item);
								// An empty share text falls back to the listening_to string with
								// the app name.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", text);
							} else {
								intent = null;
								Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
							}
						} else {
							intent = null;
							Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				default:
					switch (groupId) {
						default:
							handled = super.onContextItemSelected(menuitem);
							break;

						case 14:
						case 15:
							playTrack(position);
							Audio62951.getEventName();
							getActivityTitleForAnalytics();
							break;

						case 11:
							if (playlist != null) {
								AudioItem item = playlist.getItem(position);
								if ((item != null) && item.isCacheable() && !item.type.isLive()) {
									// A fresh request code keeps this PendingIntent from matching
									// an earlier one with the same target; PendingIntent matching
									// ignores extras and would otherwise reuse the earlier track
									// index.
									int requestCode = IdGenerator.nextId();
									Playlist currentPlaylist = playlist;
									String title = item.title;
									Intent playIntent = new Intent("com.mivorio.dev452380.app468728.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", position);
									playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
									if (currentPlaylist != null) {
										playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_ID", currentPlaylist.id);
									}
									playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_MANAGER_PREFIX", Audio62951_PlaylistManager.getActionPrefix());
									if ((title != null) && !title.isEmpty()) {
										playIntent.putExtra("com.mivorio.dev452380.app468728.extra.TITLE", title);
									}
									// The play intent also carries a pending load intent for this
									// playlist's JSON file, so the player can ask the manager to
									// load that file.
									playIntent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), Audio62951_PlaylistManager.createLoadIntent(this, "Audio62951_playlist.json"), 0));
									PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
									if (pendingIntent != null) {
										// With the cache service bound, the download starts
										// directly; otherwise a DOWNLOAD intent with the same URL,
										// the autoplay flag and the play intent starts it.
										if (audioCacheService != null) {
											audioCacheService.startDownload(item.url, false, true, pendingIntent);
										} else {
											Intent intent = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", item.url);
											intent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", true);
											intent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(intent);
										}
										Audio62951.getEventName();
										getActivityTitleForAnalytics();
									} else {
										Toast.makeText(Audio62951.this, getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
									}
								}
							}
							break;

						case 12:
							if (playlist != null) {
								AudioItem item = playlist.getItem(position);
								if ((item != null) && item.isCacheable() && !item.type.isLive()) {
									if (audioCacheService != null) {
										audioCacheService.downloadIfNeeded(item.url);
									} else {
										Intent intent = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", item.url);
										intent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
							break;

						case 13:
							if ((playlist != null) && (audioCacheService != null)) {
								AudioItem audioitem = playlist.getItem(position);
								if (audioitem != null) {
									audioCacheService.cancelDownload(audioitem.url);
								}
							}
							break;

						case 16:
							// Pausing applies only when the service plays this playlist and
							// position is its current track.
							if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getPauseAction(), null, Audio62951.this, audioService.getClass()));
							}
							break;

						case 17:
							if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getStopAction(), null, Audio62951.this, audioService.getClass()));
							}
							break;

						case 18:
							if ((audioService != null) && (playlist != null)) {
								boolean changed = false;
								// The current track is rewound in the player and its saved cache
								// progress reset; any other track only has its saved progress
								// reset, which needs the cache service.
								if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);
									audioService.seekTo(0);
									if (audioCacheService != null) {
										audioCacheService.setProgress(playlist.urlAt(position), 0);
									}
									changed = true;
								} else if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.urlAt(position), 0);
									changed = true;
								}
								if (changed) {
									RecyclerView.Adapter adapter2 = trackList.getAdapter();
									if (adapter2 != null) {
										adapter2.notifyDataSetChanged();
									}
								}
							}
							break;

						case 19:
							if (playlist != null) {
								AudioItem item = playlist.getItem(position);
								if (item != null) {
									if (audioCacheService != null) {
										audioCacheService.deleteCached(item.url);
									} else {
										Intent intent = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", item.url);
										startService(intent);
									}
								}
							}
							break;
					}
					break;

				case 6:
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(position);
						if (audioitem != null) {
							// Dialog 3 shows progress, and onPrepareDialog then starts the
							// metadata fetch for pendingInfoItem.
							pendingInfoItem = audioitem;
							showDialog(3);
						}
					}
					break;
			}
		}
		return handled;
	}

	/**
	 * Sets up the screen in order: inflates the controls stub, wires the buttons, prepares the
	 * list, restores the saved state, reads the autoplay extra and picks the playlist source. An
	 * expandable playlist is loaded from JSON; otherwise it is built from resource arrays and
	 * shown at once.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio62951_activity_title);
		ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
			viewstub.setInflatedId(-1);
			View view = viewstub.inflate();
			if (view == null) {
				viewstub.setVisibility(View.GONE);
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
		ImageButton imagebutton1 = (ImageButton) findViewById(R.id.prev);
		if (imagebutton1 != null) {
			imagebutton1.setOnClickListener(this);
		}
		ImageButton imagebutton2 = (ImageButton) findViewById(R.id.next);
		if (imagebutton2 != null) {
			imagebutton2.setOnClickListener(this);
		}
		ImageButton imagebutton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imagebutton3 != null) {
			imagebutton3.setOnClickListener(this);
		}
		ImageButton imagebutton4 = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imagebutton4 != null) {
			imagebutton4.setOnClickListener(this);
		}
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayoutManager);
		if (themeColor == -1) {
			themeColor = AppInfo.getId(this);
		}
		// Records that a track info dialog, or its fetch, is being restored from the saved state.
		boolean trackInfoPending = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist; a fresh start only records whether the playlist is expandable, and a running
		// expansion shows progress.
		if (Audio62951_PlaylistManager.isLoadingOrExpanding(this)) {
			if (bundle == null) {
				boolean expandable = Playlist.isExpandable(this, R.array.Audio62951_track_types,
						R.array.Audio62951_track_files);
				playlistExpandable = expandable;
				refreshNeeded = expandable;
			}
			if (Audio62951_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio62951_track_types,
					R.array.Audio62951_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours; 0 is passed instead while the track info dialog or its
				// fetch is being restored.
				long maxAge;
				if (!showingTrackInfo && !trackInfoPending) {
					maxAge = 86400000L;
				} else {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio62951/playlist_6";
				Playlist.Builder builder1 = builder.withResources(this, R.array.Audio62951_track_files,
						R.array.Audio62951_track_titles, R.array.Audio62951_track_descriptions, R.array.Audio62951_track_types);
				builder1.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder1.shuffleMode = getShuffleMode();
				builder1.repeatMode = getRepeatMode();
				builder1.id = getClass().getName();
				playlist = builder1.build();
				refreshPlaylistView();
			}
		}
		setVolumeControlStream(3);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to use the toolbar theme's primary color.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 3 is the indeterminate progress shown while track details are fetched, and cancelling
	 * it cancels the fetch. Dialog 2 shows the details from a layout kept in trackInfoView for
	 * onPrepareDialog; OK and cancel both clear showingTrackInfo, so the dialog is not restored.
	 * Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 3:
				ProgressDialog progressdialog = new ProgressDialog(this);
				dialog = progressdialog;
				progressdialog.setMessage(getString(R.string.getting_track_info));
				progressdialog.setIndeterminate(true);
				progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				}
				);
				break;

			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialoginterface, int which) {
						showingTrackInfo = false;
					}
				}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}
								).create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is shown on the action bar with its icon. The refresh item stays only while
	 * refreshNeeded and is kept in refreshItem for the progress display, and a deferred progress
	 * request is carried out now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareButtonShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			MenuItem menuitem = menu.findItem(R.id.refresh);
			refreshItem = menuitem;
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running metadata fetch and drops the service reference before the activity is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items left unhandled go on to super. Refresh saves the scroll position before expanding, so
	 * the rebuilt list can return to it. Share uses the service's now-playing text plus the URL of
	 * a URL item, or else describeTrack for the selected track, and falls back to the app name.
	 * The repeat items need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean handled = true;
		switch (menuitem.getItemId()) {
			default:
				handled = false;
				break;

			case R.id.refresh:
				Audio62951.this.saveListPosition();
				Audio62951.this.expandPlaylist();
				Audio62951.getEventName();
				Audio62951.this.getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(Audio62951.this, Audio62951.this.getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio62951.this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.share:
				String text;
				Intent intent;
				if ((Audio62951.this.audioService != null) && Audio62951.this.audioService.hasTrack()) {
					text = Audio62951.this.audioService.getNowPlayingText();
					if ((text != null) && (text.length() > 0) && !text.equals(Audio62951.this.getString(R.string.no_track))) {
						text = Audio62951.this.getString(R.string.listening_to, text);
					} else {
						text = "";
					}
					AudioItem currentItem = Audio62951.this.audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.url;
					}
				} else if ((Audio62951.this.playlist != null) && (Audio62951.this.playlist.getCurrentIndex() != -1)) {
					text = Audio62951.this.describeTrack(Audio62951.this.playlist.getCurrentItem());
				} else {
					text = "";
				}
				if (text.length() == 0) {
					text = Audio62951.this.getString(R.string.listening_to, AppInfo.getName(Audio62951.this, Audio62951.this.themeColor));
				}
				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				Audio62951.this.startActivity(intent);
				break;

			case R.id.repeat_mode_all:
				if (Audio62951.this.playlist != null) {
					Audio62951.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (Audio62951.this.playlist != null) {
					Audio62951.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (Audio62951.this.playlist != null) {
					Audio62951.this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.shuffle_mode_on:
				Audio62951.this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				Audio62951.this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(menuitem);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position each time the screen pauses, so refreshPlaylistView can scroll
		// back to it.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Runs each time dialog 2 or 3 is shown. For 2, it fills the title, using track_has_no_title
	 * when empty, and shows or hides the heading, divider and text of artist, album, year, stream
	 * and description together. For 3, it starts the fetch for pendingInfoItem: live streams use
	 * MetadataFetchTask, assets use AssetInfoTask on an opened descriptor, and other items use
	 * AudioFileTask. Without a pending item, the progress dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			default:
				return;

			case 2:
				if (!showingTrackInfo || (trackInfoView == null)) {
					return;
				}
				TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textview != null) {
					textview.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView textview2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textview2 != null) {
						textview2.setText(trackInfoArtist);
						textview2.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textview2 != null) {
						textview2.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView textview3 = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textview3 != null) {
						textview3.setText(trackInfoAlbum);
						textview3.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textview3 != null) {
						textview3.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView textview4 = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textview4 != null) {
						textview4.setText(trackInfoYear);
						textview4.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textview4 != null) {
						textview4.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView textview5 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textview5 != null) {
						textview5.setText(trackInfoShoutcast);
						textview5.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textview5 != null) {
						textview5.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView textview6 = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textview6 != null) {
						textview6.setVisibility(View.GONE);
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textview6 != null) {
						textview6.setText(trackInfoDescription);
						textview6.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the description has been
							// laid out; the offset comes from onSaveInstanceState, or is 0 after
							// showTrackInfo.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}
							);
						}
						return;
					}
				}
			break;

			case 3:
				AudioItem audioitem = pendingInfoItem;
				if (audioitem != null) {
					final AudioItem item = audioitem;
					// Live streams are fetched with MetadataFetchTask, except a URL whose last fetch
					// failed: that one shows the dialog with an empty result right away.
					if (item.type.isLive()) {
						if (isDifferentFromLastBad(item.url)) {
							pendingInfoItem = item;
							ResultTask.Listener metadatalistener = new ResultTask.Listener() {
								@Override
								public final void onResult(TrackMetadata result) {
									// A null result marks this URL as bad, so the next request for
									// it shows the dialog without fetching.
									if (result == null) lastBadHtml = item.url;
									showTrackInfo(item, result);
								}
							};
							MetadataFetchTask downloader = new MetadataFetchTask(metadatalistener);
							metadataTask = downloader;
							downloader.execute(new String[]{
								item.url
							}
							);
							return;
						}
						showTrackInfo(item, TrackMetadata.empty());
						return;
					}
					pendingInfoItem = item;
					// For non-live items the fetched result is not used: the dialog gets empty
					// metadata and shows only the item title and description.
					ResultTask.Listener metadatalistener1 = new ResultTask.Listener() {
						@Override
						public final void onResult(TrackMetadata result) {
							showTrackInfo(item, TrackMetadata.empty());
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetinfotask = new AssetInfoTask(metadatalistener1);
						metadataTask = assetinfotask;
						try {
							String fileName = item.url;
							String folder = playlist != null ? playlist.folder : null;
							// For example, folder "music" and url "a.mp3" open "music/a.mp3"; a
							// null or empty folder opens "a.mp3".
							String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetinfotask.execute(new AssetFileDescriptor[]{
								getAssets().openFd(path)
							}
							);
							return;
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								}
								);
							}
							return;
						}
					}
					AudioFileTask audioinfotask = new AudioFileTask(metadatalistener1);
					metadataTask = audioinfotask;
					audioinfotask.execute(new String[]{
						item.url
					}
					);
					return;
				}
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					}
					);
					return;
				}
				break;
		}
	}

	/**
	 * Checks the submenu entry that matches the current shuffle mode and the one that matches the
	 * repeat mode, using OFF for anything other than ALL_TRACKS or ONE_TRACK.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
		if (menuitem != null) {
			SubMenu submenu = menuitem.getSubMenu();
			if (submenu != null) {
				boolean sequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem checkedItem = submenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode playlist_repeatmode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (playlist_repeatmode) {
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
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
	 * Request codes 1, 2 and 3 come from requestStorageAndSetSound and map to sound types 1, 2 and
	 * 4; a denial sets nothing. The pending fields are cleared afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
		switch (requestCode) {
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(permissionTrackIndex, 1);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(permissionTrackIndex, 2);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(permissionTrackIndex, 4);
				}
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Only expandable playlists react here: an EXPANDED manager status runs the expansion again,
	 * and SAVED reloads the file with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio62951_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back, so each name must match there, including
	 * "LastBad7Html". The dialog's scroll offset is taken from the view only while the dialog is
	 * open.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the player and cache services once per start, registers the
	 * three local receivers only when they are not already registered, and refreshes the seek bar.
	 * Binding is asynchronous, so onServiceConnected completes the state shown here.
	 */
	@Override
	public void onStart() {
		super.onStart();
		PlayerType playertype = PodcastPreferences.getPlayerType(this);
		streamMode = playertype;
		// One flag covers both bindings; onStop clears it after unbinding.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev452380.app468728.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev452380.app468728.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.mivorio.dev452380.app468728.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentfilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_SET");
			intentfilter1.addAction("com.mivorio.dev452380.app468728.SetRingtoneService.ERROR");
			intentfilter1.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev452380.app468728.Audio62951.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter2.addAction("com.mivorio.dev452380.app468728.Audio62951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter2.addAction("com.mivorio.dev452380.app468728.Audio62951.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter2.addAction("com.mivorio.dev452380.app468728.Audio62951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter2.addAction("com.mivorio.dev452380.app468728.Audio62951.PlaylistManager.broadcast.ERROR");
			intentfilter2.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
			}
		}
		updateSeekBar();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, and unbinds both services. It then unregisters the
	 * receivers and nulls them so onStart registers fresh ones, drops the cached views and
	 * collapses the refresh progress.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The paused blink rests while the screen is away; onServiceConnected starts it again.
		stopBlink();
		if (playlistExpandable) {
			if (!Audio62951_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also runs when a bind was requested but has not yet connected, because
		// bindService already registered the connection.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
		}
		if (cacheBound || serviceBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so that the next lookups find the current layout.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * swatchColor -1 means there is no swatch color, and the controls keep their background.
	 * textColor is passed on, so -1 there selects the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearlayout != null) {
				linearlayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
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
			if ("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev452380.app468728.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager results. For LOADED and EXPANDED, it decides before replacing the
	 * local list whether the service should take the new one: it should when the service has no
	 * playlist or holds the same playlist as the old local one. It applies the modes, carries over
	 * the playing position, redraws the list and indicators, and hands the list to the service.
	 * LOADED also saves the list and refreshes the player area; EXPANDED hides the refresh
	 * progress. NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev452380.app468728.Audio62951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean update = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					update = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}
				// Modes are read before the playlist is replaced, so any fallback uses the
				// previous list's modes, and the result overrides the modes in the loaded file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio62951_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();
					if (update) {
						// update is set only inside the audioService null check above.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev452380.app468728.Audio62951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev452380.app468728.Audio62951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean update = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					update = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio62951_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (update) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.mivorio.dev452380.app468728.Audio62951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.mivorio.dev452380.app468728.Audio62951.PlaylistManager.broadcast.ERROR".equals(action)) {
					String status = intent.getStringExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.STATUS");
					if (status != null) {
						// Enum.valueOf throws for an unknown status name; only ERROR_EXPANDING has
						// an effect.
						PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
						switch (playlistStatus) {
							default:
								return;
							case ERROR_EXPANDING:
								hideRefreshAction();
								return;
						}
					}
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
	 * Ignores every broadcast unless the service plays this screen's playlist. STATE_CHANGED
	 * updates the title, buttons, blinking and seek bar for each state and redraws the list.
	 * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the
	 * message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.STATE");
				intent.getIntExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
				// The state name must match an AudioService.PlayerState constant, or valueOf
				// throws.
				switch (AudioService.PlayerState.valueOf(text)) {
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

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						// A stopped player blanks the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int int1 = intent.getIntExtra("com.mivorio.dev452380.app468728.extra.SEEK_POSITION", 0);
					seekBar.setProgress(int1);
					setCurrentTime(TimeFormatter.format(int1));
				}
			} else if ("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String stringExtra = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; with the player stopped and a real title showing,
				// the title is blanked instead.
				if (stringExtra == null || stringExtra.length() == 0) {
					stringExtra = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					stringExtra = "";
				}
				setTrackTitle(stringExtra);
			} else if (!"com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED".equals(action)) {
				if ("com.mivorio.dev452380.app468728.broadcast.ERROR".equals(action)) {
					String stringExtra2 = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.ERROR_MESSAGE");
					if (stringExtra2 != null) {
						setTrackTitle(stringExtra2);
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist on a worker thread and returns whether anything
	 * changed; the loops stop early on cancellation. For each ready entry, a kept one loses its
	 * keep flag unless the isCacheEnabled flag is on and the file exists, and a downloaded one
	 * becomes kept under that condition or is reset to NONE. With a service, queued cacheable
	 * non-live entries download when downloads are allowed, playing or streaming entries other
	 * than the current item become STOPPED, and the current item follows the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio62951 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] aobj) {
			boolean changed = false;
			Playlist list = activity.playlist;
			if ((list != null) && (activity.audioCacheService != null)) {
				boolean autoRemove = NetworkChecker.isCacheEnabled();
				boolean autoDownload = NetworkChecker.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is playing, each item is compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem current = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int j = 0; (j < count) && !isCancelled(); j++) {
						AudioItem audioitem = activity.playlist.getItem(j);
						if (audioitem != null) {
							String url = audioitem.url;
							boolean isCurrent = audioitem.isSame(current);
							if (activity.audioCacheService.isReady(url)) {
								CacheItem item = activity.audioCacheService.getCacheItem(url);
								if (item.keep) {
									if (!(autoRemove && activity.isCachedFilePresent(item.fileName))) {
										activity.audioCacheService.setKeep(url, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoRemove && activity.isCachedFilePresent(item.fileName)) {
										activity.audioCacheService.setKeep(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cachestate = item.state;
								if (autoDownload && (cachestate == CacheItem.CacheState.QUEUED)) {
									if (audioitem.isCacheable() && !audioitem.type.isLive()) {
										activity.audioCacheService.downloadIfNeeded(audioitem.url);
									}
								} else if (((cachestate == CacheItem.CacheState.PLAYING) || (cachestate == CacheItem.CacheState.STREAMING)) && (!playingThisList || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused, and is left alone in any other state.
							if (playingThisList && isCurrent) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(url, playState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int j = 0; (j < count) && !isCancelled(); j++) {
						AudioItem audioitem = activity.playlist.getItem(j);
						if (audioitem != null) {
							String url = audioitem.url;
							if (activity.audioCacheService.isReady(url)) {
								CacheItem item = activity.audioCacheService.getCacheItem(url);
								if (item.keep) {
									if (autoRemove && activity.isCachedFilePresent(item.fileName)) {
										continue;
									}
									activity.audioCacheService.setKeep(url, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (autoRemove && activity.isCachedFilePresent(item.fileName)) {
										activity.audioCacheService.setKeep(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean)result;
			if (!isCancelled()) {
				// The list is redrawn only for a TRUE result from a task that was not cancelled.
				if (changedResult != null && changedResult == true) {
					if (activity.trackList != null) {
						RecyclerView.Adapter adapter = activity.trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
