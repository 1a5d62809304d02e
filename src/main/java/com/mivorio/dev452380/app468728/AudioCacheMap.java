/*
 * Each track key maps to a CacheItem (file name, keep flag, state, progress) in an access-ordered
 * LinkedHashMap, so iteration runs from least to most recently used and evict drops entries from
 * the front. Writers go through obtain, which creates an item on first use and may evict. Reads
 * with get also count as use, while contains does not. Public methods lock on the map, and status
 * listeners are called after the lock is released. toJson and fromJson give the cache file's form,
 * which AudioCacheLoader reads and AudioCacheSaver writes.
 */
package com.mivorio.dev452380.app468728;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's map from a track's key (its URL) to its CacheItem. It holds at most
 * maxItems entries; the least recently used one goes first, and its file with it.
 */
public class AudioCacheMap {
    /** Stands for "no map"; compared by reference. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface Listener {
        void onFileDeleted(String key, String path, boolean status);
    }

    /**
     * evict tells it of each file it tries to delete, with whether the delete succeeded.
     */
    public Listener listener;
    /** Told of every status change. */
    public CacheListener statusListener;
    private final int maxItems;
    /**
     * The true flag orders entries by access rather than by insertion; the size and load factor
     * are the usual defaults.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, Listener listener) {
        this.maxItems = maxItems;
        this.listener = listener;
    }

    /** Absolute path of the cache's directory, in the app's files directory. */
    public String getDirectory() {
        return new File(AudioApplication.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A new item enters as the most recent entry, so evict removes older ones first. With maxItems
     * 0 the new item is removed at once but is still returned.
     */
    private synchronized CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Entries are removed through the iterator so the map is never changed behind it. For
        // example, with maxItems 2 and entries a, b, c (a least recent), only a goes.
        while (items.size() > maxItems && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            // The entry is already removed, so getLocalPath finds no item under the file name and
            // treats it as a name in the cache directory, or returns an absolute name as it is.
            String path = entry.getValue().fileName != null ? getLocalPath(entry.getValue().fileName) : "";
            // Only an existing file is deleted and reported; entries without one are dropped
            // silently.
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (listener != null) listener.onFileDeleted(entry.getKey(), path, deleted);
            }
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * obtain creates the item when needed. The listener hears only a real change, so setting
     * QUEUED on a QUEUED item is not reported.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = obtain(key);
        boolean changed;
        synchronized (this) {
            changed = item.state != status;
            item.state = status;
        }
        if (changed && statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * A change of the keep flag is reported with the item's current state, since the listener
     * takes only a state.
     */
    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        boolean changed;
        synchronized (this) {
            changed = item.keep != downloaded;
            item.keep = downloaded;
        }
        if (changed && statusListener != null) statusListener.onStatusChanged(key, item.state);
    }

    /**
     * For an unknown key this returns CacheItem.empty() rather than adding an entry.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The absolute path of a key's file ("" when it has none). A cache file name, as a
     * CacheItem holds it, gives its path in the cache directory.
     */
    public synchronized String getLocalPath(String key) {
        if (key == null || key.length() == 0) return "";
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : (key.contains("://") ? null : key);
        if (name == null || name.length() == 0) return "";
        return name.startsWith("/") ? name : getDirectory() + "/" + name;
    }

    public String getLocalUrl(String key) {
        String path = getLocalPath(key);
        return path.length() > 0 ? "file://" + path : "";
    }

    /** The key's file is downloaded and kept. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Whether the file is still on disk is not checked here; AudioService.cachedPath does
        // that.
        return item != null && item.keep && item.fileName != null && item.fileName.length() > 0;
    }

    public synchronized boolean contains(String key) {
        // A null key gives false, and containsKey does not change the access order.
        return key != null && items.containsKey(key);
    }

    /** A name for the key's file: a hash of the key, then the URL's last segment. */
    public String createFileName(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format("%08x_%s", key.hashCode(), name);
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /** Adds the other map's entries for keys this map does not hold. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // This map is locked first, then the other one. The CacheItem objects are shared, not
        // copied, so later changes through either map reach both.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
            }
        }
        // Merged entries sit at the most recent end, so when the total passes maxItems this map's
        // own oldest entries go first.
        evict();
    }

    /** The map as the cache file holds it. */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Entries are written oldest first, and fromJson puts them back in the same order, so the
        // recency order survives a save and a load.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // A null fileName leaves the field out of the object, and fromJson's optString then
            // reads it back as null.
            array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName).put("keep", item.keep)
                    .put("state", item.state.name()).put("progress", item.progress));
        }
        return array.toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        // The capacity comes from AudioCacheService, not from the file. Items are put directly
        // without evict, so a file with more entries keeps them all until the next obtain or
        // mergeFrom.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxItems(), null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = entry.optString("fileName", null);
            item.keep = entry.getBoolean("keep");
            // An unknown state name throws IllegalArgumentException, which AudioCacheLoader.load
            // turns into IOException. A missing "keep" or "key" throws JSONException.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            // optInt gives 0 when progress is absent.
            item.progress = entry.optInt("progress");
            map.items.put(entry.getString("key"), item);
        }
        return map;
    }
}
