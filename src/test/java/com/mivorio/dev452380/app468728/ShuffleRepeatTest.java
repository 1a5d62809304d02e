/*
 * Checks, on each screen, that the shuffle and repeat controls switch modes, show them, announce
 * them in a toast, store them and pass them to the player. Modes live in the shared preferences
 * named after AudioActivity, under PLAYLIST_MODE and REPEAT_MODE, and all screens share them.
 * After the activity is destroyed and started again, they must be read back and shown as checked
 * in the options menu.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.Menu;
import android.widget.ImageView;

import org.robolectric.shadows.ShadowToast;

import org.junit.Test;

/** Job 5: the indicators and the options submenus switch shuffle and repeat; the choice shows, is told and is kept. */
public class ShuffleRepeatTest extends ScreenJobTest {

    public ShuffleRepeatTest(String name) {
        super(name);
    }

    /**
     * Gives the drawable resource id the indicator's image was created from, so icons are compared
     * by resource.
     */
    private int indicatorImage(int id) {
        return shadowOf(((ImageView) screen.activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void modesSwitchShowAndStay() {
        screen.start();
        SharedPreferences modes = screen.host.context.getSharedPreferences(ScreenDriver.P + "AudioActivity", 0);
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        // From the starting repeat state, one tap on the repeat indicator selects repeat-one: the
        // toast tells of repeating the current song, and the icon becomes repeat_one.
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, indicatorImage(R.id.indicator_repeat));

        screen.chooseOption(screen.optionsMenu(), R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, indicatorImage(R.id.indicator_repeat));
        // Playing starts the player, whose repeat and shuffle modes must then match the ones
        // chosen.
        screen.click(R.id.play);
        screen.host.until(() -> screen.player().isPlaying());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player().getShuffleMode());

        // Destroyed, not only stopped, so the next start builds a new activity that has to read
        // the modes back from preferences.
        screen.controller.pause().stop().destroy();
        screen.start();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        screen.chooseOption(menu, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
    }
}
