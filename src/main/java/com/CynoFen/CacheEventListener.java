package com.CynoFen;

/**
 * Events of the audio cache. AudioCacheService implements it and hands its status listener to
 * the cache maps.
 */
public interface CacheEventListener {
    /**
     * Called on every status set in a cache map. fileName is the entry's key, the audio URI.
     */
    interface CacheStatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
