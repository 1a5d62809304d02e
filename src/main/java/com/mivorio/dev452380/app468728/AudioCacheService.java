/*
 * Keeps a map from audio URLs to locally cached files and runs the work around it by starting
 * helper services (downloader, saver, loader, updater) with intents and reacting to their local
 * broadcasts through four inner receivers. A download marks its item QUEUED, records the URL in
 * queuedUrls and raises activeDownloads while a foreground notification is shown; each DOWNLOADED,
 * CANCELLED or ERROR reply lowers the count, and at zero the map is saved if it changed and the
 * foreground state ends. The map in use belongs to a named cache file; switching files saves the
 * old one, registers maps in a static name-keyed registry and requests a load that is merged in
 * when LOADED arrives. Every item status change is timestamped and rebroadcast, and the save logic
 * compares that time with the last confirmed save. pendingLoadName and pendingSaveName suppress
 * repeat requests for a load or save already in flight.
 */
package com.mivorio.dev452380.app468728;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind (onBind hands out a binder wrapping this instance) and call the public final
 * methods directly, or start the service with an intent whose action onStartCommand dispatches.
 * Both routes end in the same methods, so map state, queue and counters are shared between them.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Capacity handed to every AudioCacheMap this service creates, in the field initializer,
     * switchFile and onCreate; getMaxItems exposes it to other classes in the package.
     */
    private static final int MAX_ITEMS = 1024;

    /**
     * Assigned in onCreate and used for every outgoing broadcast and receiver registration, so
     * nothing that broadcasts may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file whose map is cacheMap. It is stamped onto each downloader intent as
     * AUDIO_CACHE_FILENAME, and replies compare it to decide whether they belong to the current
     * file. Empty means no file has been chosen yet, which makes setCurrentFile keep the entries
     * collected so far.
     */
    private String currentFileName = "";
    /**
     * File to load once the pending save finishes; the saver receiver loads it after SAVED,
     * CANCELLED or ERROR, and loadFile and the LOADED handler clear it when that file is loaded by
     * another route.
     */
    private String nextFileName = "";
    /**
     * Name of the load or save currently in flight. A second request for the same name is dropped
     * until the matching loader or saver reply clears the field back to empty.
     */
    private String pendingLoadName;
    private String pendingSaveName;

    /**
     * lastChangeTime is stamped on every item status change and after each successful load or
     * merge; lastSaveTime only when the saver confirms the pending save. hasUnsavedChanges
     * compares the two.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Number of downloads holding the foreground notification. It rises once per started download
     * and falls on each settled reply; the handlers clamp it at zero before leaving the
     * foreground, so extra replies cannot drive it negative.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs handed to the downloader and not yet settled. Created lazily and reset to null whenever
     * it empties, so null simply means nothing is queued; isQueued copes with both states.
     */
    private Set<String> queuedUrls;

    /**
     * Reports the outcome of file deletions performed by a map: success becomes a DELETED
     * broadcast with the key and path, failure an ERROR broadcast carrying a localized message
     * that names the path.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
                @Override
                public void onFileDeleted(String key, String path, boolean status) {
                    if (status) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Attached to whichever map is current. Each status change marks the map as changed for
     * hasUnsavedChanges, broadcasts STATUS_CHANGE with the state name and key, and is forwarded to
     * listener when one is set.
     */
    private CacheListener statusListener =
        new CacheListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState status) {
                lastChangeTime = System.currentTimeMillis();
                Intent in = new Intent();
                in.setAction("com.mivorio.dev452380.app468728.AudioCache.broadcast.STATUS_CHANGE");
                in.addCategory(Intent.CATEGORY_DEFAULT);
                in.putExtra("com.mivorio.dev452380.app468728.extra.STATUS", status.name());
                in.putExtra("com.mivorio.dev452380.app468728.extra.FILE", key);
                broadcastManager.sendBroadcast(in);
                if (listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
        };

    /**
     * The map all item operations act on. switchFile and the merge path in the loader receiver
     * replace it; onDestroy sets it to null, which is why nearly every public accessor first
     * checks it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(MAX_ITEMS, mapListener);
    /**
     * Registry of maps by cache file name. Saver and loader intents carry only a file name, so a
     * map is put here under that name before a save starts, and the loader receiver looks up the
     * map registered under a loaded name. It is static, so entries outlive a single service
     * instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    static int getMaxItems() {
        return MAX_ITEMS;
    }

    /**
     * Set semantics: queuing the same URL twice leaves one entry, while each startDownload call
     * still raises activeDownloads by one.
     */
    private void addQueued(final String key) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(key);
    }

    /**
     * Sent instead of starting a download when the file for the key is already on disk, so callers
     * get the local path at once.
     */
    private void broadcastAlreadyCached(final String key, final String path) {
        Intent in = new Intent();
        in.setAction("com.mivorio.dev452380.app468728.AudioCache.broadcast.ALREADY_IN_CACHE");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", key);
        in.putExtra("com.mivorio.dev452380.app468728.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(in);
    }

    final void broadcastCancelled(String fileName) {
        Intent in = new Intent();
        in.setAction("com.mivorio.dev452380.app468728.AudioCache.broadcast.CANCELLED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivorio.dev452380.app468728.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(in);
    }

    final void broadcastDeleted(final String key, final String path) {
        Intent in = new Intent();
        in.setAction("com.mivorio.dev452380.app468728.AudioCache.broadcast.DELETED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", key);
        in.putExtra("com.mivorio.dev452380.app468728.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(in);
    }

    final void broadcastDownloaded(final String key, final String path) {
        Intent in = new Intent();
        in.setAction("com.mivorio.dev452380.app468728.AudioCache.broadcast.DOWNLOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", key);
        in.putExtra("com.mivorio.dev452380.app468728.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(in);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when a reply gives no details or
     * names no particular item.
     */
    final void broadcastError() {
        Intent in = new Intent();
        in.setAction("com.mivorio.dev452380.app468728.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivorio.dev452380.app468728.extra.FILE", "");
        broadcastManager.sendBroadcast(in);
    }

    final void broadcastErrorMessage(final String key, final String message) {
        Intent in = new Intent();
        in.setAction("com.mivorio.dev452380.app468728.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivorio.dev452380.app468728.extra.ERROR_MESSAGE", message);
        in.putExtra("com.mivorio.dev452380.app468728.extra.FILE", key);
        broadcastManager.sendBroadcast(in);
    }

    final void broadcastLoaded(String fileName) {
        Intent in = new Intent();
        in.setAction("com.mivorio.dev452380.app468728.AudioCache.broadcast.LOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivorio.dev452380.app468728.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(in);
    }

    /**
     * Built once and reused, so every progress update changes the same notification. The channel
     * id matches the channel created in onCreate on Android O and later; only-alert-once keeps
     * repeated progress updates from sounding again, and ongoing keeps the user from dismissing
     * it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * True once a status change is newer than the last confirmed save. Example: a save confirmed
     * at time 1000 and a status change at 1200 gives true; a later SAVED reply at 1500 makes it
     * false again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Null-safe: a null key or a never-created set both answer false, which lets startDownload
     * test a null key before its own null check.
     */
    final boolean isQueued(String key) {
        return (queuedUrls != null && key != null && queuedUrls.contains(key));
    }

    /**
     * Null, empty and the load already in flight are ignored. The request goes to AudioCacheLoader
     * and its result arrives later through AudioCacheLoaderReceiver, which also clears
     * pendingLoadName.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(pendingLoadName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev452380.app468728.extra.FILENAME", fileName);
            pendingLoadName = fileName;
            startService(intent);
            // A file loaded here no longer needs to wait for the pending save, so it is removed as
            // the deferred load target.
            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * Persists a per-file flag in private preferences under "notfound_" plus the file name; it is
     * set after a file is merged and deleted or is reported missing, so mergeAndDelete does not
     * request it again.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(
                "AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same preference key as markNotFound; null or empty names and a missing key all
     * give false.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(
                "AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * A null map removes the entry for that name instead of storing null, which ConcurrentHashMap
     * would reject. Null or empty names are ignored.
     */
    public static void putCacheMap(
        String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Null when the name is null or empty, when the registry has never been created or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; for any other state no intent is sent. The
     * downloader's reply comes back as CANCELLED to FileDownloaderReceiver, which updates the
     * status and the download count.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                    "com.mivorio.dev452380.app468728.FileDownloader.action.CANCEL", null, getApplicationContext(),
                    FileDownloader.class);
                intent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev452380.app468728.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev452380.app468728.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * fileName must not be null. Selecting the file already current does nothing.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // With a current file present, its map is registered and saved under the old name
                // first; the new file then starts from its registered map or a fresh one.
                if (currentFileName != null && currentFileName.length() > 0) {
                    saveCurrent();
                } else {
                    // No file chosen yet: the entries gathered so far are kept and carried over to
                    // the new name, so nothing collected before the first file selection is lost.
                    switchFile(fileName, true);
                    return;
                }
            }
            switchFile(fileName, false);
        }
    }

    /**
     * Marks the item as downloaded or not in the map; the map may report this as a status change
     * through statusListener.
     */
    public final void setKeep(String key, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, keep);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgressStatus(
        String key, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setStatus(
        String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Registers the current map under its name before saving, so the map stays in the registry
     * after cacheMap is replaced by switchFile.
     */
    private void saveCurrent() {
        putCacheMap(currentFileName, cacheMap);
        saveFile(currentFileName);
    }

    private void saveFile(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Saves only after a status change newer than the last confirmed save; used whenever
     * activeDownloads drops to zero and on destroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // the timestamp is not used
            System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Each call counts one more active download; startForeground with the same id and notification
     * updates the existing notification rather than adding another.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Needs a non-null, non-empty name and a map, and is skipped while a save with the same name
     * is still pending. It starts AudioCacheSaver as a foreground service, which ContextCompat
     * maps to startForegroundService on Android O and later.
     */
    private void startSaving(
        String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null &&
            !fileName.equals(pendingSaveName)) {
            Intent svc = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the map has to be registered under
            // that name before the service starts.
            putCacheMap(fileName, cacheMap);
            svc.putExtra("com.mivorio.dev452380.app468728.extra.FILENAME", fileName);
            pendingSaveName = fileName;
            ContextCompat.startForegroundService(this, svc);
        }
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Falls back to CacheItem.empty() once the map has been released, so callers do not receive
     * null from this path.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final String getCachedPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getLocalPath(key);
        } else {
            return "";
        }
    }

    public final String getLocalUrl(String key) {
        if (cacheMap != null) {
            return cacheMap.getLocalUrl(key);
        } else {
            return "";
        }
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    /**
     * Ready means the map holds an entry for the key, whether or not its file has been downloaded;
     * isCached asks the map for the cached state instead.
     */
    public final boolean isReady(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        } else {
            return false;
        }
    }

    /**
     * Returns false without changes unless the map exists, the key is non-empty, the network is
     * reported available and the item is cached. Past those checks it returns true, even when the
     * item has no local path and nothing changes.
     */
    public final boolean deleteCached(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && NetworkChecker.isNetworkAvailable()
            && cacheMap.isCached(key)) {
            final String localPath = cacheMap.getLocalPath(key);
            // An existing file is deleted off the calling thread by FileDeleteTask; the map is
            // reset and DELETED broadcast only in its callback, while a failed delete leaves the
            // entry and reports an ERROR.
            if (localPath != null && localPath.length() > 0) {
                if (new File(localPath).exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean status) {
                                if (status) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, localPath);
                                } else {
                                    broadcastErrorMessage(key, getString(
                                        R.string.unable_to_delete_file, localPath));
                                }
                            }
                        });
                    task.execute(localPath);
                } else {
                    // The file is already gone, so the entry is reset at once and no broadcast is
                    // sent.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Plain download with no overwrite and no autoplay, so an item whose file is already present
     * is answered with ALREADY_IN_CACHE.
     */
    public final boolean downloadIfNeeded(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already queued, already on disk, or was handed to the
     * downloader; false for a missing map, an empty key or no network.
     */
    public final boolean startDownload(
        final String key, final boolean overwrite, final boolean autoplay,
        PendingIntent autoplayIntent) {

        // A key already in flight is not requested again, and activeDownloads is not raised a
        // second time.
        if (isQueued(key)) {
            return true;
        }
        if (cacheMap == null || key == null || key.length() == 0) {
            return false;
        }
        // Without overwrite, a cached entry whose file still exists short-circuits the download; a
        // cached entry whose file has vanished falls through and is downloaded again.
        if (!overwrite) {
            if (cacheMap.isCached(key)) {
                String path = cacheMap.getLocalPath(key);
                File file = new File(path);
                if (file.exists()) {
                    // don't download; keep the existing file
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyCached(key, path);
                    return true;
                }
            }
        }
        // From here the map is updated before the intent is built: QUEUED fires statusListener,
        // the directory is created, and the generated file name is stored so that getLocalPath
        // returns the target path put into TO_PATH.
        if (NetworkChecker.isNetworkAvailable()) {
            String from = key;
            cacheMap.setStatus(from, CacheItem.CacheState.QUEUED);
            new File(cacheMap.getDirectory()).mkdirs();
            String to = cacheMap.createFileName(from);
            cacheMap.setFileName(from, to);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", from);
            intent.putExtra("com.mivorio.dev452380.app468728.extra.TO_PATH", cacheMap.getLocalPath(from));
            intent.putExtra(
                "com.mivorio.dev452380.app468728.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.mivorio.dev452380.app468728.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.mivorio.dev452380.app468728.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent !=null) {
                intent.putExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.mivorio.dev452380.app468728.extra.OVERWRITE", false);
            // text/html is sent under the unacceptable MIME types key, as a list the downloader
            // reads from the intent.
            ArrayList<String> acceptableMimeTypes = new ArrayList<>();
            acceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev452380.app468728.extra.UNACCEPTABLE_MIME_TYPES",
                    acceptableMimeTypes);
            // The foreground notification and the activeDownloads increment happen once for each
            // started download; the matching decrement comes from the reply handlers.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(intent);
            // The key is recorded after the service is started, so a later startDownload for it
            // returns early through isQueued.
            addQueued(key);
            return true;
        } else {
            return false;
        }
    }

    /**
     *  Loads the given cache file so that it is merged into the current cache
     *  and deleted afterwards. Files already marked as not found and the
     *  current file are skipped.
     */
    public final void mergeAndDelete(String fileName) {
        // fileName must not be null. The reply comes back as LOADED with MERGE_AND_DELETE set and
        // is handled by AudioCacheLoaderReceiver; a missing file is answered with FILE_NOT_FOUND,
        // which sets the not-found flag.
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName)) {
            if (!fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev452380.app468728.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev452380.app468728.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes fileName current. If no map is registered under the name, the current map (with keep)
     * or a fresh one is registered and a load is requested; currentFileName changes at once,
     * before the load finishes. When the LOADED reply arrives, this runs again with keep set, so
     * whatever map is then registered under the name takes over and absorbs the entries collected
     * in the meantime.
     */
    private void switchFile(String fileName, boolean keep) {
        // The map registered under the new name decides the branch: none registered means a load
        // is still needed, one registered means it can take over straight away.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            if (!keep || cacheMap == null) {
                cacheMap = new AudioCacheMap(MAX_ITEMS, mapListener);
            }
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            // A registered map may have been built elsewhere, so it is bound to this service's
            // listeners before use; otherwise its status changes and deletions would not be
            // broadcast.
            map.listener = mapListener;
            map.statusListener = statusListener;
            if (keep) {
                // Merging only when the maps differ avoids merging a map into itself.
                if (cacheMap != null && map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
                cacheMap = map;
            } else {
                cacheMap = map;
            }
        }
        // Set in both branches, so replies that compare against currentFileName treat the new name
        // as current even while its load is still pending.
        currentFileName = fileName;
    }

    /**
     * A new ServiceBinder wraps this instance on each bind, letting bound clients call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the low-importance,
        // hidden-on-lockscreen channel must exist before getNotificationBuilder's notifications
        // are posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY sentinel with a private map, so
        // statusListener is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(MAX_ITEMS, mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered with the local broadcast manager only once per instance and
        // unregistered in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter in = new IntentFilter("com.mivorio.dev452380.app468728.FileDownloader.broadcast.DOWNLOADED");
            in.addAction("com.mivorio.dev452380.app468728.FileDownloader.broadcast.DOWNLOADING");
            in.addAction("com.mivorio.dev452380.app468728.FileDownloader.broadcast.PROGRESS");
            in.addAction("com.mivorio.dev452380.app468728.FileDownloader.broadcast.CANCELLED");
            in.addAction("com.mivorio.dev452380.app468728.FileDownloader.broadcast.ERROR");
            in.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, in);
            }
        }

        if (saverReceiver == null) {
            IntentFilter in = new IntentFilter("com.mivorio.dev452380.app468728.AudioCacheSaver.broadcast.SAVED");
            in.addAction("com.mivorio.dev452380.app468728.AudioCacheSaver.broadcast.CANCELLED");
            in.addAction("com.mivorio.dev452380.app468728.AudioCacheSaver.broadcast.ERROR");
            in.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, in);
                // A fresh instance starts with no save or load in flight, so the pending names are
                // reset when their receivers are registered.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter in = new IntentFilter("com.mivorio.dev452380.app468728.AudioCacheLoader.broadcast.LOADED");
            in.addAction("com.mivorio.dev452380.app468728.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            in.addAction("com.mivorio.dev452380.app468728.AudioCacheLoader.broadcast.CANCELLED");
            in.addAction("com.mivorio.dev452380.app468728.AudioCacheLoader.broadcast.ERROR");
            in.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, in);
                pendingLoadName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter in = new IntentFilter("com.mivorio.dev452380.app468728.AudioCacheUpdater.broadcast.SAVED");
            in.addAction("com.mivorio.dev452380.app468728.AudioCacheUpdater.broadcast.CANCELLED");
            in.addAction("com.mivorio.dev452380.app468728.AudioCacheUpdater.broadcast.ERROR");
            in.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, in);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no reply can reach this instance after cacheMap is
     * released below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A final save is started for unsaved changes; startSaving registers the map under the
        // current name, so the saver can still find it after cacheMap is set to null.
        saveIfChanged();
        // Detaching both listeners stops a map left in the static registry from calling back into
        // this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every start intent must carry an action; START and SET_ITEM only return. Every branch
     * returns START_NOT_STICKY, so the system does not restart the service with the last intent
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev452380.app468728.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev452380.app468728.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; when neither is set,
            // startSaving ignores the empty name.
            if ((fileName == null || fileName.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean saveOnlyIfChanged = intent.getBooleanExtra(
                "com.mivorio.dev452380.app468728.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED true skips the save while hasUnsavedChanges is false; without it the
            // save always runs, subject to the pending-save check in startSaving.
            if (!saveOnlyIfChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev452380.app468728.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev452380.app468728.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev452380.app468728.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev452380.app468728.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev452380.app468728.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.FROM_URI");
            deleteCached(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved( Intent rootIntent ) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes Android call onRebind instead of onBind when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles the downloader's replies. A reply counts as relevant when it carries the current
     * file name or when the current map already has an entry for the key; irrelevant replies leave
     * the map and counters alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrentFile;
            String action = intent.getAction();

            // The file name is the one stamped on the download when it started; it differs from
            // currentFileName when the cache switched files while the download ran.
            String fileName = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName)) {
                isCurrentFile = true;
            } else {
                isCurrentFile = false;
            }

            if ("com.mivorio.dev452380.app468728.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // The downloaded state, autoplay and broadcast happen only for relevant
                    // replies; the update of an older file below runs independently of this check.
                    if (isCurrentFile || cacheMap.contains(key)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.TO_PATH");

                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        boolean usePendingIntent =
                            intent.getBooleanExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", false);
                        if (usePendingIntent) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.mivorio.dev452380.app468728.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // guess we won't be playing
                                }
                            }
                        }

                        // Computed before the key is removed from the queue, because after removal
                        // isQueued would always answer false and the count would never fall.
                        boolean queued = isCurrentFile || isQueued(key);
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        broadcastDownloaded(key, toPath);

                        // Example: two downloads raise activeDownloads to 2; the first DOWNLOADED
                        // lowers it to 1 and the notification stays; the second reaches 0, saves
                        // if changed and removes the notification.
                        if (queued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // ensure that the downloaded item will be added to the old file if the
                    // cache has been switched to another file
                    boolean sendAddIntent = false;
                    // The file name, key and path must all be non-empty, or the older file is left
                    // without an update.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && key != null &&
                            !key.isEmpty() && path != null && !path.isEmpty()) {
                            sendAddIntent = true;
                        }
                    }

                    if (sendAddIntent) {
                        // pass the information to the cache updater to be added to the old file
                        Intent updaterIntent;
                        // All downloader extras, autoplay ones included, are copied, then file
                        // name, key and path are set under the updater's own extra names; its
                        // SAVED, CANCELLED or ERROR reply arrives at AudioCacheUpdaterReceiver.
                        updaterIntent = new Intent(
                            "com.mivorio.dev452380.app468728.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.mivorio.dev452380.app468728.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.mivorio.dev452380.app468728.extra.KEY", key);
                        String path = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.TO_PATH");
                        updaterIntent.putExtra("com.mivorio.dev452380.app468728.extra.PATH", path);
                        ContextCompat.startForegroundService(
                            AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ("com.mivorio.dev452380.app468728.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        addQueued(key);
                        Intent in = new Intent();
                        in.setAction("com.mivorio.dev452380.app468728.AudioCache.broadcast.DOWNLOADING");
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        in.putExtra("com.mivorio.dev452380.app468728.extra.FROM_URI", key);
                        in.putExtra("com.mivorio.dev452380.app468728.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(in);
                    }
                }
            }
            if ("com.mivorio.dev452380.app468728.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        long done = intent.getLongExtra(
                            "com.mivorio.dev452380.app468728.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra(
                            "com.mivorio.dev452380.app468728.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.TO_PATH");
                        String text = "";
                        if (path != null) {
                            // Only the file name is shown: text after the last '/' or, failing
                            // that, the last '\\'. Example: "/data/cache/abc.mp3" becomes
                            // "abc.mp3"; a path with neither separator is shown as is.
                            int last = path.lastIndexOf('/');
                            if (last < 0) {
                                last = path.lastIndexOf('\\');
                            }
                            if (last >= 0) {
                                path = path.substring(last+1);
                            }
                            text = path;
                        }
                        // Both byte counts default to 0 when absent, and setProgress with a
                        // maximum of 0 removes the progress bar instead of showing an empty one.
                        Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) total, (int) done, false).build();
                        notificationManager.notify(
                            R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev452380.app468728.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // CANCELLED and ERROR settle the download the same way as DOWNLOADED: the key
                    // leaves the queue and the count falls, with a save and foreground stop at
                    // zero.
                    if (isCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isQueued(key)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(key);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev452380.app468728.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // The downloader's message is forwarded when non-empty; otherwise the generic
                    // error without details is sent.
                    if (isCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent in = new Intent();
                            in.setAction("com.mivorio.dev452380.app468728.AudioCache.broadcast.ERROR");
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            in.putExtra("com.mivorio.dev452380.app468728.extra.ERROR_MESSAGE", message);
                            in.putExtra("com.mivorio.dev452380.app468728.extra.FILE", key);
                            broadcastManager.sendBroadcast(in);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFile || isQueued(key)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(key);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies for the save in flight only; replies for any other name are
     * ignored, so pendingSaveName stays set until its own reply arrives.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app468728.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.FILENAME");
                // Only a confirmed save advances lastSaveTime; a cancelled or failed save leaves
                // hasUnsavedChanges true so a later save retries.
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent in = new Intent();
                    in.setAction("com.mivorio.dev452380.app468728.AudioCache.broadcast.SAVED");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra("com.mivorio.dev452380.app468728.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(in);
                    pendingSaveName = "";
                    // A file load deferred until the save finished is started here for every
                    // outcome, so a failed save does not block it.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev452380.app468728.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev452380.app468728.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies both for plain loads and for merge-and-delete requests, told apart by
     * the MERGE_AND_DELETE extra echoed back in the reply.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app468728.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    // Merging into the current file is skipped, and nothing happens unless a map
                    // is registered under the loaded name.
                    if (intent.getBooleanExtra("com.mivorio.dev452380.app468728.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;

                        if (fileName.length() > 0) {
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                                if (map != null) {
                                    map.listener = mapListener;
                                    map.statusListener = statusListener;
                                    // The loaded map absorbs the current entries and becomes
                                    // current, so the merged result is what later saves write
                                    // under currentFileName.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    // The merged map is re-registered under the current name,
                                    // because the entry under the loaded name is removed below.
                                    AudioCacheService.putCacheMap(currentFileName, cacheMap);
                                    // The merged file lives in the app's private files directory;
                                    // it is deleted in the background and the delete result is not
                                    // checked.
                                    File file = getFileStreamPath(fileName);
                                    String localPath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDeleted(boolean result) {
                                                    // the result is not used
                                                }
                                            });
                                        task.execute(localPath);
                                    }
                                    // The not-found flag makes mergeAndDelete skip this file from
                                    // now on, even though the delete above may not have finished
                                    // yet.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                    success = true;
                                }
                            }
                        }

                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // if the loaded filename is the same as the filename that was set
                        if (fileName.equals(currentFileName)) {
                            // keep is true, so whatever is registered under the name now, usually
                            // the loaded map, takes over and merges in the entries gathered while
                            // the load ran. A LOADED reply for a file that is no longer current is
                            // ignored.
                            switchFile(fileName, true);
                            if (fileName.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            pendingLoadName = "";
                        }
                    }
                }
            }
            if ("com.mivorio.dev452380.app468728.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
            }
            // A missing file in a merge is only recorded so it is not requested again; for a plain
            // load, only the load in flight is reported as an error.
            if ("com.mivorio.dev452380.app468728.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev452380.app468728.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
            }
            // Errors during a merge are not reported; only a failed plain load that is still
            // pending produces an ERROR broadcast.
            if ("com.mivorio.dev452380.app468728.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev452380.app468728.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads that finished after the cache switched files.
     * When the downloader receiver left the key queued, because the current map did not know it,
     * this is where the key leaves the queue and activeDownloads falls.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app468728.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.PATH");

                    boolean usePendingIntent =
                        intent.getBooleanExtra("com.mivorio.dev452380.app468728.extra.AUTOPLAY", false);
                    if (usePendingIntent) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                            "com.mivorio.dev452380.app468728.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // guess we won't be playing
                            }
                        }
                    }

                    // Autoplay has already been fired above; the DOWNLOADED broadcast goes out
                    // either way, and only a still-queued key also lowers the count.
                    boolean queued = isQueued(key);

                    if (queued) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // The key was already settled by the downloader receiver, so only the
                        // broadcast is repeated and the counters stay as they are.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.mivorio.dev452380.app468728.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.KEY");

                if (key != null && key.length() > 0) {
                    boolean queued = isQueued(key);

                    if (queued) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev452380.app468728.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev452380.app468728.extra.KEY");

                if (key != null && key.length() > 0) {
                    boolean queued = isQueued(key);

                    if (queued) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
