/*
 * Runs AudioService under Robolectric with a two-track playlist, one bundled asset and one remote
 * file, and drives it with start-command intents. ShadowMediaPlayer is told that every source
 * lasts TRACK_MS, so idling the main looper past that length finishes a track. The tests read
 * state back from the STATE extra of STATE_CHANGED broadcasts, and errors from ERROR broadcasts.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Each track lasts 150 s; finishTrack idles 100 ms beyond this so that completion is due.
     */
    static final int TRACK_MS = 150000;
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Broadcasts broadcasts;

    /** Tells ShadowMediaPlayer that every data source holds a track of TRACK_MS. */
    static void knowAllMedia() {
        // The 0 is ShadowMediaPlayer's preparation delay, so preparing completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
    }

    @Before
    public void setUp() {
        knowAllMedia();
        // Created before the service so that no early broadcast is missed; its constructor also
        // resets Host statics.
        broadcasts = new Broadcasts(context, "com.mivorio.dev452380.app468728.broadcast.STATE_CHANGED",
                "com.mivorio.dev452380.app468728.broadcast.ERROR");
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        Playlist.Builder builder = new Playlist.Builder("Owner", "Two");
        builder.path = "Audio62950/playlist_5";
        // Track 0 is an asset read under builder.path; track 1 is a remote URL, so playing it
        // streams.
        service.setPlaylist(builder.addTracks(new String[] {"chime.wav", "http://localhost:1/b.wav"},
                new String[] {"Chime", "B"}, null, new String[] {"asset", "file"}).build());
    }

    private void send(String action, int index) {
        // Delivers the intent with start id 1, then idles the main looper so the callbacks and
        // broadcasts it causes run before the test checks anything; index -1 is sent for actions
        // that need no track.
        controller.withIntent(new Intent(action).putExtra("com.mivorio.dev452380.app468728.extra.TRACK_INDEX", index)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the last STATE extra among the broadcasts, skipping ERROR broadcasts, which carry
     * none; it is null if no state was ever sent.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts.received) {
            if (intent.hasExtra("com.mivorio.dev452380.app468728.extra.STATE")) state = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.STATE");
        }
        return state;
    }

    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 100));
    }

    @Test
    public void playsPausesResumesAdvancesAndStops() {
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        // The first broadcast is Preparing, and it comes before the Playing that ends the
        // sequence.
        assertEquals("Preparing", broadcasts.received.get(0).getStringExtra("com.mivorio.dev452380.app468728.extra.STATE"));
        assertEquals("Chime", service.getNowPlayingText());
        assertEquals(TRACK_MS, service.getDuration());
        // The foreground notification's title follows the current track.
        assertEquals("Chime", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        assertTrue(service.isPaused() && service.hasTrack());
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());

        // With no repeat mode set, finishing track 0 moves on to track 1, and finishing the last
        // track stops the service and takes it out of the foreground.
        finishTrack();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying() && service.isStreaming());
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals("Stopped", lastState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void repeatModesDecideWhatFollowsTheLastTrack() {
        // ALL_TRACKS wraps from the last track, index 1, back to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK replays the current track, so the index stays at 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // Even under ONE_TRACK, the next action still moves to the following track.
        send(service.getNextAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void aTrackThatCannotBePlayedIsReported() {
        // Makes preparing the remote URL throw, so playing track 1 fails and the error message
        // names its title, B.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:1/b.wav"), new IOException("refused"));
        send(service.getPlayAction(), 1);
        Intent error = broadcasts.find("com.mivorio.dev452380.app468728.broadcast.ERROR");
        assertEquals(context.getString(R.string.unable_to_play, "B"), error.getStringExtra("com.mivorio.dev452380.app468728.extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }
}
