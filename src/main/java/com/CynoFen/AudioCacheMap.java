package com.CynoFen;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries by audio URI, oldest first. Past capacity entries the oldest entry is dropped and
 * its file deleted. Methods are synchronized, since the helper services use maps on their worker
 * threads.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * A placeholder for no map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Version of the format written by writeTo.
     */
    private static final int VERSION = 1;

    public CacheEventListener.CacheStatusListener cacheStatusListener;
    public DeleteCallback deleteCallback;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The entry of uri, made (and the oldest one dropped past capacity) if there is none.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while (items.size() > capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> oldest = it.next();
                it.remove();
                deleteFile(oldest.getKey(), oldest.getValue().filePath);
            }
        }
        return item;
    }

    private void deleteFile(String uri, String path) {
        if ((path != null) && (path.length() > 0) && new File(path).exists()) {
            boolean success = new File(path).delete();
            if (deleteCallback != null) {
                deleteCallback.onFileDeleted(uri, path, success);
            }
        }
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A copy of the entry of uri, or an empty item.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isFileCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.cached;
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * Sets the status and reports it to cacheStatusListener.
     */
    public synchronized void setStatus(String uri, CacheItem.Status status) {
        entry(uri).status = status;
        if (cacheStatusListener != null) {
            cacheStatusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setFlag(String uri, boolean cached) {
        entry(uri).cached = cached;
    }

    public synchronized void setSize(String uri, int size) {
        entry(uri).size = size;
    }

    public synchronized void setSizeAndStatus(String uri, int size, CacheItem.Status status) {
        entry(uri).size = size;
        setStatus(uri, status);
    }

    public synchronized void setFilePath(String uri, String path) {
        entry(uri).filePath = path;
    }

    /**
     * The full path of the file of uri, or "" if there is none.
     */
    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /**
     * The last segment of the file path of uri.
     */
    public synchronized String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    /**
     * The folder of cached files. Android sets java.io.tmpdir to the app's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A new unique path in getDirectory(), with the extension of uri if it has one.
     */
    public String generateFileName(String uri) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = UUID.randomUUID().toString() + ((ext.length() > 0) ? "." + ext : "");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Copies the entries of other into this map, replacing entries of the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                entry(e.getKey());
                items.put(e.getKey(), e.getValue());
            }
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copy.put(e.getKey(), e.getValue().copy());
        }
        return copy;
    }

    /**
     * Writes a version header, the entry count, then each entry oldest first.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(VERSION);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            data.writeUTF(e.getKey());
            data.writeUTF(item.filePath);
            data.writeInt(item.size);
            data.writeBoolean(item.cached);
            data.writeUTF(item.status.name());
        }
        data.flush();
    }

    /**
     * Adds the entries written by writeTo, without status reports.
     */
    public synchronized void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        int version = data.readInt();
        if (version != VERSION) {
            throw new IOException("Unknown audio cache version " + version);
        }
        int count = data.readInt();
        for (int i = 0; i < count; ++i) {
            CacheItem item = entry(data.readUTF());
            item.filePath = data.readUTF();
            item.size = data.readInt();
            item.cached = data.readBoolean();
            item.status = CacheItem.Status.valueOf(data.readUTF());
        }
    }
}
