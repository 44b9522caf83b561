package com.CynoFen;

/**
 * One entry of an audio cache map: where the file of an audio URI is kept, its size, whether it
 * is fully downloaded, and the status of its download.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public int size;
    public boolean cached;
    public Status status = Status.READY;

    /**
     * The item of a URI the cache has no entry for.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filePath = filePath;
        item.size = size;
        item.cached = cached;
        item.status = status;
        return item;
    }
}
