/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, folder and
 * type extras and calls setSound, which picks the shared folder for the type, builds the
 * MediaStore row and writes the audio. open chooses the source stream and copy drains it into the
 * destination. Any IOException or RuntimeException along the way becomes an ERROR broadcast
 * carrying its message, so each request ends in a single reply. The row and the file are made in
 * opposite orders on Q and later than before it.
 */
package com.mivorio.dev452380.app468728;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (a bundled asset, the
 * offline cache's file or, when the cache has none, the file read from its URL) to shared storage,
 * registers it with MediaStore and sets it with RingtoneManager. Replies with RINGTONE_SET, or
 * ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared prefix for extras that other components also read, such as extra.ERROR_MESSAGE;
     * PREFIX scopes this service's own action and extra names.
     */
    private static final String P = "com.mivorio.dev452380.app468728.";
    private static final String PREFIX = P + "SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            setSound(item, folder, type);
            reply = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply = new Intent(PREFIX + "ERROR").putExtra(P + "extra.ERROR_MESSAGE", e.getMessage());
        }
        // Every category an intent carries must be listed by a receiving filter, so receivers of
        // these replies have to list CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Live items are refused along with a missing item or URL, and the message becomes the
        // reply's ERROR_MESSAGE.
        if (item == null || item.url == null || item.type.isLive()) throw new IOException(getString(R.string.error_could_not_get_selected_item));
        // Any type other than notification or alarm, including an unknown int, goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // The MIME type is guessed from the name's extension only, not from the content, and may
        // be null for an unknown extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three flags is true for a known type; an unknown type sets none of
        // them.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // The source is opened before any row or file is made, so a source that cannot be opened
        // fails before anything is written.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // shared storage is written through MediaStore
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // On Q and later, the row is inserted first and the audio is written through the
                // URI it returns.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException(getString(R.string.unable_to_set_sound, name));
                copy(in, resolver.openOutputStream(uri));
            } else {
                // Before Q, the file is written to the public folder first, and its absolute path
                // then goes into DATA so that the inserted row points at it.
                File dest = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The public folder may not exist yet; mkdirs' result is not checked, so a folder
                // that cannot be made shows up as the FileOutputStream's exception.
                dest.getParentFile().mkdirs();
                copy(in, new FileOutputStream(dest));
                values.put(MediaStore.MediaColumns.DATA, dest.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(dest.getAbsolutePath()), values);
                if (uri == null) throw new IOException(getString(R.string.unable_to_set_sound, name));
            }
        }
        // Runs only after the source has been closed and the row exists; on both branches, uri is
        // the inserted row.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Closes out whether the copy ends normally or fails, and leaves in for the caller's
     * try-with-resources to close; data moves in 8 KiB chunks.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) target.write(buffer, 0, n);
        }
    }

    /** The asset under the playlist's folder; for a file track, the offline cache's copy, else its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder Audio62950/playlist_5 and url chime.wav, this opens
            // Audio62950/playlist_5/chime.wav; a null or empty folder opens the URL as a top-level
            // asset path.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // A cached copy is read in preference to the network, even for a remote URL.
        String cached = AudioService.cachedPath(item);
        if (cached != null) return new FileInputStream(cached);
        // A URL with no scheme, such as /sdcard/a.wav, is read as a local file path; anything else
        // goes through java.net.URL, which throws MalformedURLException, an IOException, for a
        // scheme it has no handler for.
        return Uri.parse(item.url).getScheme() == null ? new FileInputStream(item.url) : new URL(item.url).openStream();
    }
}
