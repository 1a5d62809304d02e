/*
 * Checks sharing on each screen. Group 4 of row 1's context menu must start an ACTION_SEND of type
 * text/plain whose text holds the track's title and URL. While row 0 plays, the options menu's
 * share item must send exactly the listening_to text filled with the playing track's title.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** Job 8: a track, or what is playing, is shared as an ACTION_SEND text. */
public class ShareTest extends ScreenJobTest {

    public ShareTest(String name) {
        super(name);
    }

    @Test
    public void tracksAndWhatIsPlayingAreShared() {
        screen.start();
        // Taken from the adapter, so the expected title and URL are the ones the screen itself
        // holds for row 1.
        AudioItem file = ((AudioListAdapter) screen.list().getAdapter()).getItem(1);
        screen.chooseFromRowMenu(1, 4);
        Intent share = screen.lastStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is passed as the failure message, so a mismatch prints what was sent.
        assertTrue(text, text.contains(file.title) && text.contains(file.url));

        screen.tapRow(0);
        screen.host.until(() -> screen.player().isPlaying());
        screen.chooseOption(screen.optionsMenu(), R.id.share);
        text = screen.lastStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(screen.activity.getString(R.string.listening_to, screen.player().getCurrentItem().title), text);
    }
}
