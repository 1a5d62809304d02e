/*
 * Checks, on each screen, setting a track as the ringtone, the notification sound or the alarm
 * from the row's context menu. The permission steps are driven by hand. The write-settings app-op
 * is switched through the AppOpsManager shadow, and the settings screen's result is delivered with
 * receiveResult. The storage permission request is answered through onRequestPermissionsResult.
 * Success means the type's default sound URI names a media entry whose title is the track's title,
 * and a live stream must be refused with a toast.
 */
package com.mivorio.dev452380.app468728;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** Job 7: a track becomes the ringtone, notification sound or alarm, through the permission steps. */
public class RingtoneTest extends ScreenJobTest {
    /**
     * Prefix of the actions SetRingtoneService broadcasts; the tests append RINGTONE_SET and ERROR
     * to it.
     */
    private static final String P = ScreenDriver.P + "SetRingtoneService.";

    public RingtoneTest(String name) {
        super(name);
    }

    /**
     * Every test in this class sees external storage as mounted, including the refused stream
     * case.
     */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid, to MODE_ALLOWED when allowed and to
     * MODE_ERRORED otherwise. This is how a test makes the settings step needed or already
     * satisfied.
     */
    private void allowWriteSettings(boolean allowed) {
        Context context = screen.host.context;
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void anAssetBecomesTheRingtoneAfterThePermissionSteps() {
        screen.start();
        allowWriteSettings(false);
        // Group 1 of the row menu is the ringtone entry. With the app-op denied, confirming the
        // dialog must send the user to the manage-write-settings screen.
        screen.chooseFromRowMenu(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The app-op is allowed before the result is delivered, because the result itself carries
        // no grant. The screen must then ask for the storage permission.
        allowWriteSettings(true);
        shadowOf(screen.activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(screen.host.context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 0 in the grant array is PERMISSION_GRANTED. The permission is also granted on the
        // shadow so that any later check agrees.
        screen.activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {0});
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, screen.array("titles")[0]);
    }

    /**
     * With both grants in place, choosing group 2 on row 1, a URL file not yet cached, must
     * broadcast RINGTONE_SET first rather than ERROR. That track's title must then be the default
     * notification sound.
     */
    @Test
    public void aServedFileThatIsNotCachedBecomesTheNotificationSound() throws IOException {
        // serve rewrites the saved playlist so its URL tracks point at the local server; this has
        // to happen before start, which loads it.
        serve();
        screen.start();
        allowWriteSettings(true);
        shadowOf(screen.host.context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Broadcasts replies = new Broadcasts(screen.host, P + "RINGTONE_SET", P + "ERROR");
        screen.chooseFromRowMenu(1, 2);
        screen.host.until(() -> !replies.received.isEmpty());
        assertEquals(P + "RINGTONE_SET", replies.received.get(0).getAction());
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, screen.array("titles")[1]);
    }

    /**
     * Waits until a default URI for the type is set, then queries the media entry it names for the
     * title. The test relies on the cursor having a first row.
     */
    private void assertSoundSet(int type, String title) {
        screen.host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen.host.context, type) != null);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen.host.context, type);
        try (Cursor cursor = screen.host.context.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(title, cursor.getString(0));
        }
    }

    /**
     * Row 2 is the live stream and group 3 the alarm entry; the refusal is a toast naming the
     * alarm sound.
     */
    @Test
    public void aLiveStreamIsRefused() {
        screen.start();
        allowWriteSettings(true);
        shadowOf(screen.host.context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.chooseFromRowMenu(2, 3);
        assertEquals(screen.activity.getString(R.string.unable_to_set_live_stream, screen.activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
