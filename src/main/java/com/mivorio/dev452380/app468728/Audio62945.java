/*
 * An activity that lists audio tracks and drives playback through a bound AudioService, with play,
 * pause, stop, previous, next, shuffle and repeat controls, a seek bar, a now-playing title and a
 * per-track context menu for ringtones, sharing, caching and track info. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * undoes all of it, so every service or receiver reference can be null outside that window. The
 * playlist comes either straight from resource arrays or asynchronously from
 * Audio62945_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the playlist field,
 * reapply the saved shuffle and repeat modes and sync the list into the service. Setting a
 * ringtone, notification or alarm sound spans dialogs, a system settings screen and permission
 * callbacks, so pendingRequestCode and pendingTrackIndex carry the chosen sound and track between
 * them and are reset to -1 once the flow ends.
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

public class Audio62945 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * category.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last valid toolbar swatch, which onToolbarSwatchReady paints onto the music
     * controls background.
     */
    private int toolbarColor;

    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view exists; it is saved
     * in the instance state and compared with the no_track string to decide whether the title may
     * be overwritten.
     */
    private String statusText;

    /**
     * Created anew each time the cache service connects and cancelled in onStop, so at most one
     * sync run is referenced at a time.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        // A valid index can still yield a null item, in which case the generic header is used and
        // the track-info entry is left out.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_CONTEXT_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // hasPhoneService also returns true when no TelephonyManager is available, so the ringtone
        // entry is hidden only on devices reporting PHONE_TYPE_NONE.
        if (contextRingtoneEnabled && hasPhoneService())
            menu.add(AUDIO_SET_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        if (contextNotificationEnabled)
            menu.add(AUDIO_SET_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        if (contextAlarmEnabled)
            menu.add(AUDIO_SET_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        if (contextShareEnabled)
            menu.add(AUDIO_SHARE, position, 0,
                    R.string.audio_context_menu_share);
    }

    /**
     * Builds the share text for one item: the title with any artist, album and year in
     * parentheses, plus the URL for URL items, or the bare URL when the title is empty. For
     * example, title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)"; with only
     * an album "B" it gives "Song (B)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail is non-empty, so a title
                // alone stays bare, e.g. "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        // Artist leads and album and year follow after ", "; when there is no
                        // artist the album leads, and the year alone is used when both are
                        // missing.
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // For URL items the address follows the title after a single space, e.g. "Song (A)
                // http…"; other items keep just the title.
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // The result is always passed through the listening_to format string, so it is built even
        // when the argument is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Entry point once WRITE_SETTINGS is allowed: checks the storage permission and either sets
     * the sound at once or starts an asynchronous request whose answer arrives in
     * onRequestPermissionsResult. The pending fields are written first so that any later callback
     * knows which sound type and track were chosen.
     */
    private void setSoundWithPermission(int whichSound, int position) {
        pendingRequestCode = whichSound;
        pendingTrackIndex = position;
        // WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService is started; granted means the
        // switch below runs synchronously.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode at
                                        // click time, which at this point equals whichSound, so
                                        // onRequestPermissionsResult can switch on it.
                                        ActivityCompat.requestPermissions(Audio62945.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    // Cancel and any other button end the flow and reset both
                                    // pending fields to -1 so a stale track index cannot be
                                    // reused.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without a button also ends the flow.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        whichSound);
            }
        } else {
            // Maps the request code to a RingtoneManager type; any value other than the three
            // known codes sets nothing but still clears the pending state below.
            switch (whichSound) {
                case REQUEST_RINGTONE_SET_PERMISSION:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOC_SET_PERMISSION:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SET_PERMISSION:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing here keeps the pending pair from surviving a completed synchronous set.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. The outcome comes back later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver fall back to
     * expandPlaylist. onCreate passes 0 or MILLISECS_PER_DAY and onRestart passes
     * MILLISECS_PER_DAY.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev452380.app468728.Audio62945.PlaylistManager.action.LOAD", null,
                this, Audio62945_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Returns false for a null URL or one equal to lastBadUrl; onPrepareDialog uses it to decide
     * whether live-stream metadata is fetched or an empty result is shown straight away.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside taps reach cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound and a playlist exists, so the service keeps its
        // old list until then.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no playlist yet the index matching is skipped and the new list
            // is installed as is.
            if (servicePlaylist != null) {
                Playlist.checkState();
                // At both call sites the playlist field already refers to newPlaylist, so this
                // compares the service's list with the freshly loaded one; a match needs no index
                // reconciliation.
                if (!servicePlaylist.matches(playlist)) {
                    // A list with a different identity is left in the service untouched: the early
                    // return skips setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's current index is kept when it still points at the item the
                    // service reports as current; otherwise the current item is looked up in the
                    // new list, first as an item and then by URL. For example, if the service sits
                    // on index 3 but its current track now appears at index 5 in the new list,
                    // currIndex becomes 5.
                    int currIndex = servicePlaylist.getCurrentIndex();
                    if (currIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            currIndex = newPlaylist.indexOf(currItem);
                            if (currIndex == -1)
                                currIndex = newPlaylist.indexOf(currItem.url);
                        } else {
                            currIndex = -1;
                        }
                    }
                    // An index of -1 (no current item, or not found) leaves newPlaylist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currIndex))
                        newPlaylist.setCurrentIndex(currIndex);
                }
                // Copies the service's player state into the new list so its rows render the live
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            // Every setPlaylist call in this class is followed by resetting startIndex to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position written by onCreateContextMenu; -1 and unknown groups
        // go to the superclass, and every handled group returns true even when its guards make it
        // do nothing.
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                case AUDIO_CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is parked in pendingTrackItem because onPrepareDialog for
                            // the progress dialog reads it to start the matching metadata task.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case AUDIO_SET_RINGTONE:
                    if (contextRingtoneEnabled) {
                        // On API 23 and later Settings.System.canWrite decides; without that right
                        // the user is sent to the system settings screen first and
                        // onActivityResult resumes the flow with the pending pair.
                        if (canWriteSettings())
                            setSoundWithPermission(REQUEST_RINGTONE_SET_PERMISSION, position);
                        else
                            requestWriteSettingsThenSet(REQUEST_RINGTONE_SET_PERMISSION, position);
                    }
                    break;

                case AUDIO_SET_NOTIFICATION_SOUND:
                    if (contextNotificationEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(REQUEST_NOC_SET_PERMISSION, position);
                        else
                            requestWriteSettingsThenSet(REQUEST_NOC_SET_PERMISSION, position);
                    }
                    break;

                case AUDIO_SET_ALARM_SOUND:
                    if (contextAlarmEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(REQUEST_ALARM_SET_PERMISSION, position);
                        else
                            requestWriteSettingsThenSet(REQUEST_ALARM_SET_PERMISSION, position);
                    }
                    break;

                case AUDIO_SHARE:
                    if (contextShareEnabled) {
                        // intent stays null when the playlist or item is missing, so only the
                        // toast is shown and no chooser starts.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // Falls back to the app name when the built text is empty, giving
                                // a shareable line in every case.
                                if (nowPlayingText.length() == 0) {
                                    String player = AppInfo.getName(this, themeColor);
                                    nowPlayingText = getString(R.string.listening_to, player);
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

                // Builds a PLAY intent for this track, wraps it in a PendingIntent and hands it to
                // the cache service so playback starts once the download finishes. A second
                // PendingIntent carrying a LOAD request lets the playback side reload this
                // playlist. Fresh request codes from IdGenerator keep PendingIntents for different
                // tracks from being treated as the same one, since PendingIntent matching ignores
                // extras.
                case AUDIO_CACHE_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only cacheable items that are not live streams are downloaded; other
                        // items make this case a no-op.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist list = playlist;
                            String title = audioItem.title;

                            Intent intent = new Intent("com.mivorio.dev452380.app468728.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
                            // list is a copy of the playlist field, already checked non-null
                            // above.
                            if (list != null) {
                                intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_ID", list.id);
                            }
                            intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio62945_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.mivorio.dev452380.app468728.extra.TITLE", title);
                            // The load intent names PLAYLIST_FILENAME, the same file
                            // loadPlaylistIfStale and savePlaylist use.
                            Intent loadIntent = Audio62945_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(),
                                    loadIntent, 0);
                            intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    intent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound the download is started directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                                // PendingIntent starts the service instead.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                                } else {
                                    //Download track, then start playback
                                    Intent downloadIntent = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same eligibility as download-and-play, but AUTOPLAY is false and no playback
                // intent is attached.
                case AUDIO_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfNeeded(audioItem.url);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; unlike download and delete there is no
                // intent-based path.
                case AUDIO_CACHE_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Play and resume share playTrackAt, which makes the service play the chosen index
                // of this playlist.
                case AUDIO_SERVICE_PLAY:
                case AUDIO_SERVICE_RESUME:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause is sent only when the service holds this activity's playlist and the
                // chosen row is its current index; any other row does nothing.
                case AUDIO_SERVICE_PAUSE:
                    if (audioService != null) {
                        boolean matches = playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (matches) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case AUDIO_SERVICE_STOP:
                    if (audioService != null) {
                        boolean matches = playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (matches) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets playback position to zero: for the current track the service seeks to 0
                // and the stored cache progress is cleared; for another track only the stored
                // progress is cleared, which needs the cache service. The adapter is refreshed
                // only when something was reset, so rows redraw their progress.
                case AUDIO_SERVICE_PLAY_FROM_BEGINNING:
                    if (audioService != null && playlist != null) {
                        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        boolean clearCache = false;
                        if (matches) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.urlAt(position), 0);
                            clearCache = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(position), 0);
                            clearCache = true;
                        }
                        if (clearCache) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file for the item, directly when the cache service is bound
                // and through a DELETE intent otherwise.
                case AUDIO_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.url);
                            } else {
                                Intent removeIntent = new Intent("com.mivorio.dev452380.app468728.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", audioItem.url);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups are left to the superclass, so its own context items keep
                // working.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio62945_activity_title);
    }

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided solely by the shared checker for the "material" category.
     */
    @Override
    protected boolean isParentReachable() {
        Context context = this;
        String category = "material";
        if (!reachabilityChecker.isReachable(context, category)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings round trip is handled here: if the right was granted and a sound
     * choice is pending, setSoundWithPermission resumes and goes on to the storage permission;
     * otherwise the pending pair is cleared. Every result is still forwarded to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Both pending fields must be set, because either being -1 means the flow was
                // already ended.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One click handler for all transport and indicator buttons, dispatching on view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this activity's playlist to the service and asks it to play the
            // playlist's current index, or index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next become service actions;
                // otherwise only the local playlist's cursor moves and the rows are redrawn,
                // without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast
                // text.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Sets up controls and the track list, restores the track-info and refresh state, then either
     * builds the playlist at once from resource arrays or asks the playlist manager to load or
     * expand it. Playback state is not touched here; that waits for the service binding made in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio62945_activity_title);

        // The controls layout is inflated into the stub at runtime; NO_ID as inflated id keeps the
        // root's own id instead of renaming it, and a failed inflate hides the stub.
        ViewStub view = (ViewStub) findViewById(R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(R.layout.music_controls);
            view.setInflatedId(ViewStub.NO_ID);
            View inflatedView = view.inflate();
            if (inflatedView == null) {
                view.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons only
        // need their click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The recycler view is required by this layout; it is used without a null check here and
        // in later adapter refreshes.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 means no theme id yet; AppInfo supplies it, and the share fallback later passes it to
        // AppInfo.getName.
        if (themeColor == -1)
            themeColor = AppInfo.getId(this);

        // needsNewDataset becomes true when a track-info dialog was open or a metadata lookup was
        // pending, which forces the load below to ignore the saved file's age.
        boolean needsNewDataset = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            needsNewDataset = showingTrackInfo;
            // lastBadUrl survives recreation so isNewUrl keeps its comparison across rotations.
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_7HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                needsNewDataset = true;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // Restores the title text; setTrackTitle also puts it back into statusText.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means no auto-play; a track index here is consumed by refreshTrackList or
            // onServiceConnected, whichever first sees a bound service and a playlist.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Play-first requests start cleared on each create.
        playFirstPending = false;

        // While the manager is already loading or expanding no new request is sent; its broadcast
        // will deliver the list. Only a fresh start recomputes expandability here, because a
        // restored state already carries it.
        if (Audio62945_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio62945_track_types, R.array.Audio62945_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The refresh spinner is shown only for expansion; showRefreshAction defers it via
            // progressPending when the menu does not exist yet.
            if (Audio62945_PlaylistManager.isExpanding(this))
                showRefreshAction();
        } else {
            // For an expandable list the load accepts a saved file up to one day old
            // (MILLISECS_PER_DAY = 24 × 60 × 60 × 1000 = 86400000 ms), or none at all (age 0) when
            // track info was showing or pending.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio62945_track_types, R.array.Audio62945_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long minAge = 0L;
                if (!showingTrackInfo && !needsNewDataset) {
                    minAge = MILLISECS_PER_DAY;
                }
                loadPlaylistIfStale(minAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved shuffle and repeat modes, then shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = PLAYLIST_ID;
                builder = builder.withResources(
                        this,
                        R.array.Audio62945_track_files,
                        R.array.Audio62945_track_titles,
                        R.array.Audio62945_track_descriptions,
                        R.array.Audio62945_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The playlist id is the activity's class name; expandPlaylist builds its seed
                // list with the same id.
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshTrackList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its layout here and again in onDelayedAdLoad.
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the tint colours from the toolbar theme; onToolbarSwatchReady calls this again
        // with a real swatch.
        applyToolbarColors(-1);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index yields an
     * item, the item is not a live stream and, for ringtones only, the device has phone service.
     * Each failed check shows its own toast and returns; when all pass, SetRingtoneService gets
     * the item, the playlist folder and the type.
     */
    private void setRingtoneOrSound(int position, int ringtoneType) {
        // getSoundTypeName throws IllegalArgumentException for any type other than alarm,
        // notification or ringtone; all callers pass one of those three.
        if (!hasExternalStorage()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range index leaves audioItem null and leads to the could-not-get-item toast.
        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position))
                audioItem = playlist.getItem(position);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem != null) {
            if (audioItem.type.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                        .show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds can still be set without phone service; only the ringtone
        // type is refused.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Records the pending sound and track, then explains why the write-settings right is needed;
     * OK opens the system screen and the answer returns in onActivityResult with
     * REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsThenSet(final int whichSound, final int position) {
        pendingRequestCode = whichSound;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI points the system screen at this app's own
                                // write-settings toggle.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app468728"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart.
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
     * Builds the two managed dialogs. The progress dialog's cancel aborts the metadata task and
     * calls removeDialog so the next showDialog builds a fresh one; the track-info dialog wraps a
     * freshly inflated view kept in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling clears state only while a task is running; once showTrackInfo
                        // has nulled trackInfoTask, this does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            // trackInfoView is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // OK and cancel both clear showingTrackInfo, which stops
                                    // onSaveInstanceState from saving scroll and onPrepareDialog
                                    // from refilling.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return alertDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced into the action bar or removed, and the refresh item is kept only
     * while refreshNeeded is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        // progressPending is set when showRefreshAction ran before this menu existed; now that
        // refreshItem exists the spinner is shown.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        } else {
            // Dropping refreshItem makes showRefreshAction and hideRefreshAction fall back to the
            // progressPending flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A delayed ad load reloads the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task and drops the pending item and service reference before the
     * activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items not marked handled fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text, ignoring the no_track
                // placeholder, with the URL appended for URL items; otherwise it is built from the
                // playlist's current item; if still empty, it names the app.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 &&
                            !trackText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    String player = AppInfo.getName(this, themeColor);
                    nowPlayingText = getString(R.string.listening_to, player);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            }

            // Repeat items count as handled only when a playlist exists, even though setRepeatMode
            // also updates the service and preferences.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;

            // Stop is marked handled whether or not the service is bound.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Refresh saves the scroll position first, since expandPlaylist replaces the list,
            // then rebuilds it from resources.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position, player state and current track each time the activity leaves the
     * foreground; onRetainCustomNonConfigurationInstance sets retainingInstance again on a
     * configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog: it fills the track-info view from the trackInfo fields, or for the
     * progress dialog starts the lookup task for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Refilling happens only while showingTrackInfo is set and the view exists; each
            // section's heading, divider and text are shown together when the value is non-empty
            // and hidden together otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                String titleStr = this.trackInfoTitle;
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(
                            titleStr != null && titleStr.length() > 0 ? titleStr : getString(R.string.track_has_no_title));

                View artistView = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year use the same show-or-hide pattern; showTrackInfo sets all
                // three to empty, so those sections stay hidden.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistView != null)
                        artistView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumView = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumView != null)
                        albumView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearView = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearView != null)
                        yearView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionView = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable so it runs after the newly
                        // filled text has been laid out.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                final AudioItem audioItemF = audioItem;
                if (audioItem.type.isLive()) {
                    // isNew is false for a null URL or one equal to lastBadUrl.
                    boolean isNew = isNewUrl(audioItem.url);
                    if (isNew) {
                        pendingTrackItem = audioItem;
                        ResultTask.Listener taskListener = new ResultTask.Listener() {
                            @Override
                            public void onResult(TrackMetadata result) {
                                showTrackInfo(audioItemF, result);
                            }
                        };
                        MetadataFetchTask internalTask = new MetadataFetchTask(taskListener);
                        trackInfoTask = internalTask;
                        String[] strArray = new String[1];
                        strArray[0] = audioItem.url;
                        internalTask.execute(strArray);
                    } else {
                        // No fetch for a known bad URL; the dialog shows the title and description
                        // with empty stream info.
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    // For non-live tracks the listeners ignore the task result and pass
                    // TrackMetadata.empty(), so only the item's own title and description reach
                    // the dialog.
                    pendingTrackItem = audioItem;
                    ResultTask.Listener taskListener = new ResultTask.Listener() {
                        @Override
                        public void onResult(TrackMetadata result) {
                            showTrackInfo(audioItemF, TrackMetadata.empty());
                        }
                    };
                    if (audioItemF.isAsset()) {
                        AssetInfoTask internalTask = new AssetInfoTask(taskListener);
                        trackInfoTask = internalTask;
                        try {
                            String name = audioItem.url;
                            String folderName = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when one is set:
                            // folder "music" and name "a.mp3" give "music/a.mp3"; a null or empty
                            // folder uses the name alone.
                            String fileName = (folderName != null && !"".equals(folderName)) ? (folderName + "/" + name) : name;
                            AssetFileDescriptor asset = getAssets().openFd(fileName);
                            internalTask.execute(new AssetFileDescriptor[] {asset});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItemF, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        AudioFileTask internalTask = new AudioFileTask(taskListener);
                        trackInfoTask = internalTask;
                        String url = audioItem.url;
                        internalTask.execute(new String[] {url});
                    }
                }
            } else {
                // With no pending item, for example after a restore without one, the progress
                // dialog is removed in a posted runnable so the removal happens after this prepare
                // call returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffle;
        Playlist.RepeatMode repeat;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                shuffle = getShuffleMode();
                MenuItem shuffleItem = submenu.findItem(
                        shuffle == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                repeat = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = submenu.findItem(repeatId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the whichSound values passed to requestPermissions; on a grant
     * the sound is set for pendingTrackIndex, stored before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty grantResults array (request cancelled) or a denial sets nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE_SET_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOC_SET_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SET_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared after every result, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the activity an expandable list refreshes the ad and checks the manager: an
     * EXPANDED status triggers a new expansion, and SAVED triggers a load that accepts a file up
     * to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status =
                    Audio62945_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(MILLISECS_PER_DAY);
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
     * Flags that the activity is being recreated for a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The track-info scroll position is read from the live view only while the dialog is showing;
     * otherwise the last stored trackInfoScrollY is used.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        outState.putString(KEY_LAST_BAD_7HTML, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds both services once, registers the three local receivers if
     * absent and syncs the controls. Everything done here is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding marks a bind in flight so a second onStart or playTrackAt does not bind
        // twice before onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev452380.app468728.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates each service if it is not running; both connections report
            // back asynchronously.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev452380.app468728.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are nulled in onStop, so each one is registered exactly once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app468728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app468728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app468728.Audio62945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app468728.Audio62945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app468728.Audio62945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app468728.Audio62945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app468728.Audio62945.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // On a first start audioService is still null, so this shows the disabled, no-track state
        // until onServiceConnected calls it again.
        updateSeekBarAndControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache sync, unbinds both services, unregisters receivers and drops cached views so onStart
     * rebuilds them.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The paused blink rests while the screen is away; onServiceConnected starts it again.
        stopTitleBlink();
        if (playlistExpandable && !Audio62945_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding also covers a bind requested in onStart whose connection has not arrived
        // yet.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // The cache connection is unbound under the same condition, and serviceBinding is cleared
        // here, after both unbinds.
        if (cacheServiceBound || serviceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            serviceBinding = false;
        }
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
        // seekBar becomes null, which ends the progressUpdater loop and makes POSITION_CHANGED
        // broadcasts a no-op.
        trackTitleView = null;
        seekBar = null;
        // The refresh spinner is collapsed and progressPending cleared.
        hideRefreshAction();
    }

    /**
     * The named preferences file holding the shuffle and repeat modes; scroll state lives in the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Stored as enum names, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException if
     * the stored string is not a ShuffleMode name. Returns null only when no preferences object is
     * available.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Fallback chain: saved preference, then the activity's playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Same chain for repeat: saved preference, playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Scrolls to the row saved by saveListState, defaulting to the top (0).
     */
    private void restoreListIndex() {
        SharedPreferences stateSettings = getPreferences(MODE_PRIVATE);
        if (stateSettings != null) {
            int listIndex = stateSettings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) turned into 0, plus the
     * player state and current track; commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences stateSettings = getPreferences(MODE_PRIVATE);
            if (stateSettings != null) {
                SharedPreferences.Editor editor = stateSettings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * External storage counts as available only in the MEDIA_MOUNTED state.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The write-settings check exists from API 23; earlier versions return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Chooses two colours and applies them to the controls: tintColor for play, pause, previous,
     * next and time texts, and indicatorColor for the shuffle and repeat indicators. -1 asks for
     * the toolbar theme's primary colour; any other value is the swatch itself.
     */
    private void applyToolbarColors(int swatchColor) {
        // If the theme attribute is missing with -1, tintColor keeps its previous value.
        if (swatchColor == -1) {
            int toolbarRes = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);
            if (toolbarRes != 0) {
                android.content.res.TypedArray toolbarTextTheme = ThemeAttrs.getStyledAttributes(this, toolbarRes);
                tintColor = ThemeAttrs.getPrimaryColor(toolbarTextTheme);
            }
        } else {
            tintColor = swatchColor;
        }
        // indicatorColor is the theme's secondary colour with tintColor as fallback, or tintColor
        // itself when the theme attribute is missing.
        indicatorColor = tintColor;
        int toolbarRes = ThemeAttrs.getResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarRes != 0) {
            android.content.res.TypedArray toolbarTextTheme = ThemeAttrs.getStyledAttributes(this, toolbarRes);
            indicatorColor = ThemeAttrs.getSecondaryColor(toolbarTextTheme, tintColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    /**
     * The toolbar swatch colours the controls background and the status-bar swatch becomes the
     * tint; -1 for the toolbar swatch leaves the background as is.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int statusBarSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(statusBarSwatch);
    }

    /**
     * Leaving the app through Home does nothing extra here.
     */
    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Supplies the activity layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring all of them unless the service
     * holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED".equals(action)) {
                String str = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app468728.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(str);
                switch (state) {
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    // Playing resyncs the seek bar, which also restarts the one-second
                    // progressUpdater loop.
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Preparing shows the new title and resets progress to 0:00 before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar may have been cleared in onStop, so it is looked up again
                    // before resetting.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped player blanks the title unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Rows are redrawn after every state change so their play state matches.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev452380.app468728.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev452380.app468728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev452380.app468728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev452380.app468728.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev452380.app468728.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String errorMsg = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Declared for cache-service broadcasts; onStart does not register it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results: LOADED and EXPANDED replace the playlist, NOT_LOADED
     * starts an expansion and ERROR may stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app468728.Audio62945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service has no list or
                // holds the activity's old one, so the service is switched to the new list only if
                // it was not playing something else.
                boolean playlistChanged = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved modes are read first and applied to the loaded list, so the user's
                // choices override whatever the file stored.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager passes the list through a static field rather than the broadcast;
                // null leaves the current list in place.
                Playlist loadedPlaylist = Audio62945_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // syncServicePlaylist reconciles the current index with what the service plays
                    // before the adapter shows the new list.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is written back through savePlaylist; the EXPANDED branch does
                    // not, since expandPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndControls();

                    // A paused player resumes the blinking time after the reload.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlayerState playState = audioService.getState();
                        if (playState == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev452380.app468728.Audio62945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app468728.Audio62945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistChanged = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio62945_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is collapsed after an expansion even when no playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev452380.app468728.Audio62945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev452380.app468728.Audio62945.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status string; of the statuses only ERROR_EXPANDING
                // changes the UI, by collapsing the spinner.
                String status = intent.getStringExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Background pass that reconciles cache entries with files on disk and with the service's
     * playback, returning whether any entry changed. It reads the activity's fields directly from
     * the worker thread; onPostExecute redraws the rows only when something changed and the task
     * was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute, which is required because doInBackground
         * dereferences it at once.
         */
        Audio62945 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // dirty becomes true on any status or keep change and is returned to onPostExecute.
            Boolean dirty = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachePref = NetworkChecker.isCacheEnabled();
                boolean downloadPref = NetworkChecker.isDownloadAllowed();

                // With the service bound, playback statuses are also reconciled; without it only
                // the kept and downloaded files are checked.
                if (activity.audioService != null) {
                    boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, currItem is AudioItem.empty(), so
                    // sameTrack is expected to be false for every row.
                    AudioItem currItem = matches ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // Stops between items once cancel is requested, leaving the remaining entries
                    // unchecked.
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String path = audioItem.url;
                            boolean sameTrack = audioItem.isSame(currItem);
                            // Entries that are not ready are skipped, apart from the
                            // playback-status update below.
                            if (activity.audioCacheService.isReady(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A kept entry loses its keep flag when caching is disabled or its
                                // cached file is missing.
                                if (cacheItem.keep) {
                                    boolean exists = cachePref &&
                                            activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        activity.audioCacheService.setKeep(path, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cachePref &&
                                            activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());

                                    if (exists) {
                                        activity.audioCacheService.setKeep(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only when downloads are allowed
                                // and the item is cacheable and not live.
                                if (downloadPref && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive())
                                        activity.audioCacheService.downloadIfNeeded(audioItem.url);
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING entries that are not the service's
                                    // current track are set to STOPPED.
                                    if (!matches || !sameTrack) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped player leaves it unchanged.
                            if (matches && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState;
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(path, newState);
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run; playback statuses are left
                    // as they are.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String path = audioItem.url;
                            if (activity.audioCacheService.isReady(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.keep) {
                                    boolean exists = cachePref &&
                                            activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        activity.audioCacheService.setKeep(path, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cachePref &&
                                            activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());

                                    if (exists) {
                                        activity.audioCacheService.setKeep(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return dirty;
        }

        @Override
        protected final void onCancelled () {
        }

        /**
         * Runs on the main thread; the activity's recycler may be null after teardown, so it is
         * checked before use.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean)result;
            if (!isCancelled()) {
                if (dirty && activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Caches the total-time view on first use.
     */
    void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when a track is active and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean hasCurrentTrack) {
        boolean isPlaying = hasCurrentTrack && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whether or not it is
     * actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. When the service holds this
     * playlist the bar is enabled and filled from its position and duration, and a one-second
     * progress loop starts while it plays; otherwise everything resets to the no-track state.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status text
                    // exists or it shows the no-track text, so error and stop texts survive a
                    // resync.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    // Position -1 means unknown and shows 0:00; for example position 65000 gives
                    // progress 65000 and the TimeFormatter text for it.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Only a playing service schedules progressUpdater, which reschedules itself
                    // every 1000 ms until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each sync; drags move the service only
                // while it still holds this playlist, but always update the elapsed time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Disabled state: progress and both times reset to 0:00, title set to no_track, blink
            // stopped and rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Makes the service play one index of this playlist: it sets the playlist's current index,
     * fetches the row's item through the adapter and, if both the item and a bound service exist,
     * installs the playlist in the service and sends PLAY with TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The current index changes even when nothing is played, for example when the service
            // is not yet bound.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view lets updateSeekBarAndControls replace the title with
            // the new track's text.
            trackTitleView = null;
            // Without a binding the PLAY intent is also used to bind, and onServiceConnected then
            // resyncs the controls; with one the controls are updated at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * Caches the elapsed-time view; stopTitleBlink and the blinker work only once this has run.
     */
    void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Restores the time view to visible so a stop in mid-blink does not leave it hidden.
     */
    private void stopTitleBlink () {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Yields "audio_event" from the lower-cased type name.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state and later
     * comparisons see the latest title.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Gives the localized name used in toasts; any type other than alarm, notification or ringtone
     * throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays in the manager service: the manager first
     * receives an empty seed list with this activity's path, id and modes, then an EXPAND intent
     * with the four array ids, the file name and SAVE_AFTER_EXPANDING. The result arrives as
     * PLAYLIST_EXPANDED, and the spinner shown here is hidden there.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev452380.app468728.Audio62945.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio62945_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = PLAYLIST_ID;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio62945_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILES_RES_ID", R.array.Audio62945_track_files);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio62945_track_titles);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio62945_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio62945_track_types);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet the spinner waits in progressPending until
        // onCreateOptionsMenu.
        showRefreshAction();
    }

    /**
     * Creates or updates the adapter for the current playlist, restores scroll, then honours a
     * pending auto-play once both a playlist and a service are present.
     */
    private void refreshTrackList() {
        if (trackList == null)
            return;
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio62945));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            // An auto-play track starts only if the service is stopped or paused on another list,
            // so it never interrupts current playback of this list; the request is consumed either
            // way.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matches)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
            } else {
                // With neither request the early return skips clearing playFirstPending.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service list, the indicator and the
     * preferences, then shows the optional message. Choosing SHUFFLE reshuffles the local list
     * each time.
     */
    void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            // The service list is reshuffled only when its order differs from the local list's, or
            // there is no local list, so a list shared with the service or already in the same
            // order is not shuffled twice.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffle);

        // The choice is persisted under PLAYLIST_MODE_PREF, which getShuffleMode reads before any
        // other source.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, updates the indicator, persists it
     * under REPEAT_MODE_PREF and shows the optional message.
     */
    void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon in the indicator colour, ONE_TRACK the repeat-one icon in the tint,
     * and ALL_TRACKS the plain icon in the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeat) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The tint filter on the next line replaces this one, so ALL_TRACKS ends in
                    // tintColor.
                    repeatImage.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the indicator colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only recolours, keeping whatever drawable the button already has.
                case SHUFFLE:
                    shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static field, then sends SAVE for
     * PLAYLIST_FILENAME; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app468728.Audio62945.PlaylistManager.action.SAVE", null,
                this, Audio62945_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app468728.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio62945_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One Toast is reused, so a new message replaces the shown one instead of queueing behind it.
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
     * Expands the refresh action into its spinner when the menu item exists; otherwise
     * progressPending records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean waiting = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            waiting = false;
        }
        progressPending = waiting;
    }

    /**
     * Also clears progressPending so a later menu build does not start the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Ends a track-info lookup by clearing the pending item and task, then, on the UI thread,
     * replaces the progress dialog with the track-info dialog filled from the item and metadata.
     * Task listeners may call this off the main thread, which is why the work is posted to
     * uiHandler.
     */
    void showTrackInfo(AudioItem audioItem, TrackMetadata results) {
        // Cleared first so the progress dialog's cancel listener, which checks trackInfoTask, no
        // longer acts.
        pendingTrackItem = null;
        trackInfoTask = null;

        final AudioItem audioItemF = audioItem;
        final TrackMetadata resultsF = results;

        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String shoutcastInfo;
                            // Metadata is used only when it is not the TrackMetadata.empty()
                            // result, compared by reference.
                            if (resultsF != null && resultsF != TrackMetadata.empty()) {
                                String lineBreak = System.getProperty("line.separator");

                                shoutcastInfo = "";

                                String streamTitle = resultsF.getSongTitle();

                                // A stream song title is appended after a blank line: item "Radio"
                                // and stream title "Song" give "Radio", two line separators, then
                                // "Song".
                                if (streamTitle.length() > 0) {
                                    trackInfoTitle = audioItemF.title + lineBreak + lineBreak + streamTitle;
                                } else {
                                    trackInfoTitle = audioItemF.title;
                                }

                                // A non-zero status reads as online, then lines for current and
                                // unique listeners, peak, maximum and bitrate follow, each after a
                                // line separator.
                                int resource = resultsF.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline;
                                shoutcastInfo += getString(resource);

                                shoutcastInfo += lineBreak +
                                    getString(
                                        R.string.metadata_current_listeners,
                                        resultsF.currentListeners,
                                        resultsF.uniqueListeners);

                                shoutcastInfo += lineBreak +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                resultsF.peakListeners);

                                shoutcastInfo += lineBreak +
                                        getString(
                                            R.string.metadata_max_listeners,
                                            resultsF.maxListeners);

                                shoutcastInfo += lineBreak +
                                        getString(
                                                R.string.metadata_bitrate,
                                                resultsF.bitrate);
                            } else {
                                trackInfoTitle = audioItemF.title;
                                shoutcastInfo = "";
                            }

                            // Artist, album and year are always stored empty, so onPrepareDialog
                            // hides their sections.
                            String artist = "";
                            String album = "";
                            String year = "";

                            String description = audioItemF.description;
                            trackInfoShoutcast = shoutcastInfo;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoDescription = description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewUrl(audioItemF.url);
                        }
                    }
            );
        }
    }

    /**
     * Name of the preferences file holding the shuffle and repeat modes.
     */
    private static final String PREFS_NAME = "com.mivorio.dev452380.app468728.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * File the playlist manager loads and saves this activity's list from.
     */
    private static final String PLAYLIST_FILENAME = "Audio62945_playlist.json";
    private static final String PLAYLIST_ID = "Audio62945/playlist_0";
    /**
     * 24 × 60 × 60 × 1000 ms, the maximum age of a saved playlist that onCreate and onRestart
     * accept.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Instance-state keys used by onSaveInstanceState and onCreate; KEY_LAST_BAD_7HTML stores
     * lastBadUrl.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Runtime permission request codes, equal to the whichSound values passed around by the
     * ringtone flow.
     */
    private static final int REQUEST_RINGTONE_SET_PERMISSION = 1;
    private static final int REQUEST_NOC_SET_PERMISSION = 2;
    private static final int REQUEST_ALARM_SET_PERMISSION = 3;
    /**
     * Activity request code for the system write-settings screen, kept apart from the permission
     * codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Context menu groups; 11-19 are added by the track list adapter.
    private static final int AUDIO_SET_RINGTONE = 1;
    /**
     * Menu group ids added by onCreateContextMenu and read back in onContextItemSelected.
     */
    private static final int AUDIO_SET_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_SET_ALARM_SOUND = 3;
    private static final int AUDIO_SHARE = 4;
    private static final int AUDIO_CONTEXT_TRACK_INFO = 6;
    private static final int AUDIO_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_CACHE_DOWNLOAD = 12;
    private static final int AUDIO_CACHE_CANCEL = 13;
    private static final int AUDIO_SERVICE_PLAY = 14;
    private static final int AUDIO_SERVICE_RESUME = 15;
    private static final int AUDIO_SERVICE_PAUSE = 16;
    private static final int AUDIO_SERVICE_STOP = 17;
    private static final int AUDIO_SERVICE_PLAY_FROM_BEGINNING = 18;
    private static final int AUDIO_CACHE_DELETE = 19;

    /**
     * trackList must exist after onCreate; several methods read its adapter without a null check.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private MenuItem refreshItem;

    /**
     * Set when the track-info dialog is shown and cleared by its OK or cancel; it decides whether
     * onPrepareDialog refills the view and onSaveInstanceState stores scroll.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running lookup task, or null; cleared by showTrackInfo, by cancelling the progress
     * dialog and in onDestroy.
     */
    ResultTask trackInfoTask;
    /**
     * Compared by isNewUrl and restored from the instance state.
     */
    volatile String lastBadUrl;

    /**
     * serviceBound is true only between onServiceConnected and unbind or disconnect;
     * serviceBinding marks a bind request still in flight.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    /**
     * The list this screen shows; onServiceConnected may swap in the service's own object, and
     * manager broadcasts replace it.
     */
    private Playlist playlist;
    /**
     * True when the list must be built by the playlist manager rather than directly from
     * resources.
     */
    private boolean playlistExpandable;
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * refreshNeeded keeps the refresh menu item, playFirstPending asks for track 0 once a service
     * and list are present, and progressPending holds a spinner request made before the menu
     * existed.
     */
    private boolean refreshNeeded;
    private boolean playFirstPending;
    private boolean progressPending;

    /**
     * Item whose info the progress dialog is fetching; saved and restored so a lookup survives
     * recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * -1 means no theme id has been set yet.
     */
    int themeColor = -1;
    /**
     * -1 means no ringtone flow is pending; set at its start and reset at every exit.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private Toast toast = null;

    /**
     * Initial colours, used until applyToolbarColors sets the theme or swatch colours.
     */
    private int tintColor = -536870913;
    private int indicatorColor = -536870913;

    /**
     * Feature switches for the context-menu entries and the share action, each checked where its
     * menu entry is built or handled.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkShowing = false;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheServiceTask;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread even
     * when queued from task callbacks.
     */
    private final android.os.Handler uiHandler = new android.os.Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index requested through the start intent, or -1; reset after the first attempt to play
     * it.
     */
    private int autoPlayTrack = -1;

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Connection to AudioService: stores the instance, resyncs the controls, reconciles the two
     * playlists and honours any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder exposes the service through serviceRef; a null result leaves audioService
            // null and skips the playlist steps below.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Cast the IBinder and get the AudioService instance
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updateSeekBarAndControls();
            // A paused player restarts the blinking time that onStop stopped.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlayerState playerState = audioService.getState();
                if (playerState == AudioService.PlayerState.Paused) {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already has a non-empty list that is the same playlist, the
                // activity adopts the service's object so both share one list and index; a
                // non-empty list of another playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play takes priority over play-first, and both requests are cleared once
                // acted on.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy or the
        // next connection.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * True between the cache connection's connect and its unbind or disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * Connection to AudioCacheService: selects the shared cache file, merges this activity's older
     * cache file into it, then starts a fresh sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            // The shared file is selected before the per-activity file is merged into it, so the
            // merge lands in the file the sync then reads.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio62945_cache.dat");
            // A new task is needed each time, since an AsyncTask can be executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio62945.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheServiceTask = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    BlinkRunnable titleBlinker = new BlinkRunnable(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view between visible and invisible; nothing happens until
            // setCurrentTimeText has cached the view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkShowing ? View.VISIBLE : View.INVISIBLE);
                blinkShowing = !blinkShowing;
            }
        }
    });

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Updates the seek bar and elapsed time once a second while the service plays; the loop ends
     * when playback stops, the service is gone or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timing = audioService.getPosition();
                    // An unknown position (-1) is passed straight to the bar and the text shows
                    // 0:00.
                    if (timing != -1) {
                        seekBar.setProgress(timing);
                        setCurrentTimeText(TimeFormatter.format(timing));
                    } else {
                        seekBar.setProgress(timing);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling only while playing keeps a paused or stopped player from
                    // polling.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
