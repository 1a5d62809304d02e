/*
 * Plays one MediaPlayer at a time. playTrack releases the old player, opens the track from an
 * asset, the cache's file or the network, and prepares it asynchronously. onPrepared then starts
 * it, and onCompletion moves on through the Playlist's advance rules or stops. Every state change
 * goes through setState, which mirrors the state into the playlist, keeps the foreground
 * notification in step and broadcasts STATE_CHANGED. A PLAY for a playlist the service does not
 * hold is deferred: the service requests it through a PendingIntent and plays it when
 * onPlaylistLoaded reports its arrival on the main thread.
 */
package com.mivorio.dev452380.app468728;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: bundled assets (the playlist's folder + the track's url),
 * files kept by the offline cache, and URLs, live streams included. Screens bind to it and send
 * it the PLAY, PAUSE, STOP, PREV and NEXT actions; it tells them of its state, track, position
 * and errors through local broadcasts, and runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** Broadcast and stored by name, as the screens spell them. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * The prefix of every action, broadcast and extra name this service uses.
     */
    private static final String P = "com.mivorio.dev452380.app468728.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREV = P + "audio.action.PREV";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    /**
     * The cache file whose registered map decides whether a track plays from a kept copy.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 62900;

    /** The service that is running, for the PlaylistManagers' hooks. */
    private static AudioService running;

    /** The track to play when a playlist that was asked for arrives (see setAutoPlay). */
    public int startIndex;
    /**
     * Set by a deferred PLAY and cleared by onPlaylistLoaded once the awaited playlist plays.
     */
    private boolean autoPlay;
    /**
     * The id a deferred PLAY waits for; onPlaylistLoaded ignores every other id.
     */
    private String awaitedPlaylistId;
    private Playlist playlist;
    /**
     * The track last handed to the player. play compares it with the requested track to decide
     * whether to resume, ignore the request or restart.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only when the current track's data source is its url, not an asset or a cached file.
     */
    private boolean streaming;
    /**
     * Starts as Stopped and changes only through setState.
     */
    private PlayerState state = PlayerState.Stopped;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
        // On Android 8 and later the channel must exist before startForeground can show a
        // notification on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        release();
        // If another instance has since replaced this one, that instance stays registered.
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // A track plays only when the playlist reports that it moved; otherwise playback is
            // left as it is.
            if (playlist != null && playlist.previous()) playTrack(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) playTrack(playlist.getCurrentIndex());
        }
        // The system does not recreate the service by itself after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the current playlist, or resumes it when it is the paused track. A
     * PLAY for another playlist (PLAYLIST_ID, sent when a download finishes) has that playlist
     * loaded through PLAYLIST_LOAD_INTENT first and plays the track when it arrives.
     */
    private void play(Intent intent) {
        // -1 means no track was named.
        int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
        // The request is deferred whenever it names a playlist id other than the held playlist's,
        // or when no playlist is held. Without PLAYLIST_LOAD_INTENT such a request does nothing.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                awaitedPlaylistId = playlistId;
                // The index and flag are stored before send, so they are ready when
                // onPlaylistLoaded runs.
                startIndex = index;
                setAutoPlay(true);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // With no index given, the current track plays, or the first one when the current index is
        // negative (-1 gives 0).
        if (index == -1) index = Math.max(playlist.getCurrentIndex(), 0);
        // Only the same paused track resumes; tracks are compared by type and url.
        if (player != null && state == PlayerState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
        } else if (state != PlayerState.Playing || !AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // A request for the track already playing is ignored. Every other case, Preparing
            // included, starts the track afresh.
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // When the playlist gives no item, nothing changes.
        if (item == null) return;
        // The old player is released first, so only one MediaPlayer exists at a time.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // The state and track broadcasts go out before the data source is opened, so screens show
        // the new track even if opening it fails.
        setState(PlayerState.Preparing);
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The cached path is looked up for every track but used only when the track is not an
            // asset.
            String cached = cachedPath(item);
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The asset path is the playlist's folder joined to the url: folder "music" and
                // url "a.mp3" give "music/a.mp3". Without a folder, the url alone is the path.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the descriptor once setDataSource has returned, so it
                // is closed at once.
                fd.close();
            } else if (cached != null) {
                player.setDataSource(cached);
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
            // Preparation runs in the background and ends in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Covers an asset or file that cannot be opened and the player's runtime exceptions;
            // playback then stops with an error broadcast.
            e.printStackTrace();
            fail();
        }
    }

    /** The offline cache's copy of a file track, when it has one. */
    static String cachedPath(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        if (!item.isCacheable() || map == null || !map.isCached(item.url)) return null;
        String path = map.getLocalPath(item.url);
        // A cache entry alone is not enough; the file must still be on disk, or else the track
        // streams from its url.
        return path != null && new File(path).isFile() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from any player other than the current one are ignored.
        if (mp != player) return;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // The playlist picks the next track by its own rules. When it does not move, playback
        // stops and the service ends.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The title is read before release, for the error message; with no current item it is
        // empty.
        String title = currentItem != null ? getNowPlayingText() : "";
        release();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.unable_to_play, title));
    }

    private void pause() {
        // Only a playing track pauses; a pause during Preparing is ignored.
        if (player != null && state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
        // The service ends here, so a later PLAY starts it again.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        // Playing and Paused keep the service in the foreground with a fresh notification, so its
        // icon and title follow the state. Stopped removes the notification, and Preparing leaves
        // it as it was.
        if (newState == PlayerState.Playing || newState == PlayerState.Paused) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlayerState.Stopped) {
            stopForeground(true);
        }
        // Screens receive the state by name, e.g. "Paused".
        broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private Notification buildNotification() {
        PendingIntent open = null;
        if (playlist != null && playlist.id != null) {
            // The playlist id serves as the class name of the screen to open, which gets
            // fromNotification set to true. Without an id, tapping the notification opens nothing.
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            open = PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The play icon shows while playing and the pause icon otherwise.
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(state == PlayerState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText()).setContentIntent(open).setOngoing(true).setShowWhen(false).build();
    }

    private void broadcastError(String message) {
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the DEFAULT category, so a receiver's filter must list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The playlist takes the service's current state, so a list handed over during playback
        // shows that state at once.
        if (playlist != null) playlist.playerState = state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Whether a playlist that was asked for is played at startIndex when it arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getPosition() {
        // Returns -1 while nothing is loaded, during Preparing as well, since hasTrack counts only
        // Playing and Paused.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            // The broadcast goes out only when a seek was made, carrying the requested time in
            // milliseconds.
            broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", ms));
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Plays from the network rather than from the app or the cache. */
    public boolean isStreaming() {
        // streaming is not reset when the player is released, so hasTrack limits the answer to a
        // loaded track.
        return streaming && hasTrack();
    }

    /** A track is loaded in the player. */
    public boolean hasTrack() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    public String getNowPlayingText() {
        if (currentItem == null) return "";
        // An empty or missing title falls back to the url.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the defaults are sequential order and no repeat.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored without a playlist.
        if (playlist != null) playlist.repeatMode = mode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * A PlaylistManager loaded a fresh playlist (on its worker thread): when it is the one a PLAY
     * asked for, it becomes the service's playlist and its track plays.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The call is posted to the main thread, since the caller runs on a worker thread and the
        // service's fields and MediaPlayer are used on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // All of these must hold: a service is running, a playlist arrived with an id,
                // autoplay is on and the id is the awaited one. Any other load leaves the service
                // alone.
                if (service != null && loaded != null && service.autoPlay && loaded.id != null
                        && loaded.id.equals(service.awaitedPlaylistId)) {
                    // The wait is cleared before playing, so a second load of the same playlist
                    // does not restart the track.
                    service.awaitedPlaylistId = null;
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    // startIndex is played directly, without play's resume and same-track checks.
                    service.playTrack(service.startIndex);
                }
            }
        });
    }

    /**
     * A PlaylistManager replaced source by a freshly expanded list (on its worker thread). Nothing
     * is needed here: each screen hands the expanded list to the service when PLAYLIST_EXPANDED
     * reaches it, keeping the current track.
     */
    public static void onPlaylistExpanded(Playlist source) {
    }
}
