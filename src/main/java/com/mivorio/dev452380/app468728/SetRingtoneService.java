package com.mivorio.dev452380.app468728;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (a bundled asset or
 * the offline cache's file) to shared storage, registers it with MediaStore and sets it with
 * RingtoneManager. Replies with RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String P = "com.mivorio.dev452380.app468728.";
    private static final String PREFIX = P + "SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            Uri uri = setSound(item, folder, type);
            reply = new Intent(PREFIX + "RINGTONE_SET").setData(uri);
        } catch (IOException e) {
            e.printStackTrace();
            reply = new Intent(PREFIX + "ERROR").putExtra(P + "extra.ERROR_MESSAGE", e.getMessage());
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.url == null || item.type.isLive()) throw new IOException(getString(R.string.error_could_not_get_selected_item));
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dest = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.url).getLastPathSegment());
        dest.getParentFile().mkdirs();
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, dest.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : dest.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(dest.getAbsolutePath()), values);
        if (uri == null) throw new IOException(getString(R.string.unable_to_set_sound, dest.getName()));
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /** The asset under the playlist's folder, or the offline cache's copy of a file track. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        String cached = AudioService.cachedPath(item);
        return new FileInputStream(cached != null ? cached : item.url);
    }
}
