/*
 * The map is sought in three places in turn: the one registered with AudioCacheService, then the
 * saved file, then a new empty map when there is no file. It is updated and written with
 * AudioCacheSaver.save but not registered here. The reply always carries KEY. On success it also
 * carries PATH and the autoplay extras, so a receiver can start playing the downloaded file.
 */
package com.mivorio.dev452380.app468728;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after AudioCacheService switched to another cache file: marks
 * KEY downloaded at PATH in the old file's map and saves that file. Replies SAVED (echoing
 * AUTOPLAY and AUTOPLAY_INTENT) or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String P = "com.mivorio.dev452380.app468728.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes into the foreground on each start, under the same notification id and text as
        // AudioCacheSaver.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String path = intent.getStringExtra(P + "extra.PATH");
        Intent reply = new Intent(P + "AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the download is recorded in a fresh map,
                    // sized by AudioCacheService.
                    map = new AudioCacheMap(AudioCacheService.getMaxItems(), null);
                }
            }
            // setFileName runs first and creates the item through obtain. Only the file's name is
            // stored, and getLocalPath resolves it against getDirectory, so PATH is expected to
            // lie in the cache directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // setDownloaded and setStatus each notify the map's status listener only on a change.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
            reply.putExtra(P + "extra.PATH", path);
            reply.putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false));
            // The cast selects the Parcelable overload of putExtra; a missing extra stays null.
            reply.putExtra(P + "extra.AUTOPLAY_INTENT", (android.app.PendingIntent) intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            // Every IOException arises before the success extras are added, so the ERROR reply
            // carries only KEY.
            reply.setAction(P + "AudioCacheUpdater.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(P + "extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
