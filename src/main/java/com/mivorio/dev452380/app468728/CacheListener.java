/*
 * Callback that takes a track key and its new cache state.
 */
package com.mivorio.dev452380.app468728;

public interface CacheListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
