/*
 * Each request names a cache file. The map to write is looked up in AudioCacheService's registry
 * when the worker runs, so the file gets what the map holds then, not what it held when the
 * request was sent. The write goes to a ".part" file that is then renamed over the real one. A
 * local broadcast carrying the file name reports the outcome, and AudioCacheUpdater reuses both
 * save and notification.
 */
package com.mivorio.dev452380.app468728;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a cache file's name (AudioCacheService.getCacheMap) to that
 * file of the app's files directory, then replies SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String P = "com.mivorio.dev452380.app468728.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start, before the request is queued for the worker, so the service is
        // in the foreground while it writes. AudioCacheUpdater uses the same notification id.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(P + "extra.FILENAME");
        String reply = "SAVED";
        try {
            save(this, fileName, AudioCacheService.getCacheMap(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        Intent broadcast = new Intent(P + "AudioCacheSaver.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The notification of a cache helper that runs in the foreground. */
    static android.app.Notification notification(Context context) {
        // "audio_cache" is the channel id, and the title is the saving-cache text.
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.status_saving_cache)).build();
    }

    /** Writes the map to the named cache file, replacing it whole. */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // A file name with no registered map gives ERROR without touching the file.
        if (map == null) throw new IOException("No cache map for " + fileName);
        File file = context.getFileStreamPath(fileName);
        File partial = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(partial)) {
            // The whole JSON text is built in memory before any byte is written.
            out.write(map.toJson().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The rename happens only after the stream is closed, so a failed write leaves the old
        // cache file as it was. A failed rename is reported as ERROR.
        if (!partial.renameTo(file)) throw new IOException("Unable to write " + file);
    }
}
