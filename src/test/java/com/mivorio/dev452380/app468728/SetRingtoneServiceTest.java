/*
 * Tests SetRingtoneService on its own, starting it directly with an intent that carries the item,
 * its folder and the sound type. Results are judged by the broadcasts it sends. An asset that
 * exists must become the default ringtone, as a media entry with its title and the ringtone flag
 * set. An asset that does not exist must produce an ERROR broadcast carrying a message.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev452380.app468728.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Listens for both reply actions from construction on, so a reply sent during startCommand is
     * caught.
     */
    private final Broadcasts broadcasts = new Broadcasts(context, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

    /**
     * The extra keys are the action prefix plus AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE. The
     * service is created and given one start command with flags 0 and start id 1.
     */
    private void set(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio62950/playlist_5").putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void anAssetBecomesTheDefaultRingtone() {
        set(new AudioItem("chime.wav", "Chime", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        broadcasts.await(PREFIX + "RINGTONE_SET");
        // getActualDefaultRingtoneUri reads the system setting for the type, so a non-null URI
        // means the setting was written.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        assertEquals("Chime", query(ringtone, MediaStore.MediaColumns.TITLE));
        // IS_RINGTONE is read back as text, so true appears as "1".
        assertEquals("1", query(ringtone, MediaStore.Audio.Media.IS_RINGTONE));
    }

    /**
     * Reads one column of the first row; the URI must resolve to at least one row.
     */
    private String query(Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void aMissingTrackGivesAnError() {
        set(new AudioItem("none.wav", "None", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        assertNotNull(broadcasts.await(PREFIX + "ERROR").getStringExtra("com.mivorio.dev452380.app468728.extra.ERROR_MESSAGE"));
    }
}
