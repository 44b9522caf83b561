package com.CynoFen;

/**
 * Events of the audio cache. AudioCacheService implements it and hands its status listener to
 * the cache maps.
 */
public interface CacheEventListener {
    /**
     * Called on every status set in a cache map. uri is the entry's key.
     */
    interface CacheStatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
