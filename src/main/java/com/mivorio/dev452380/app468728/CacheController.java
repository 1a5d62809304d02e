package com.mivorio.dev452380.app468728;

/** What a screen holds of the bound offline cache; AudioCacheService implements it. */
public interface CacheController {
}
