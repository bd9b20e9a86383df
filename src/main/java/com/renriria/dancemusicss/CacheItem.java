/*
 * Holds the mutable state of one cache entry, which AudioCacheMap keeps and writes to JSON field
 * by field.
 */
package com.renriria.dancemusicss;

/**
 * One cached URI: its key, the path of its file, whether the file is cached, and the status and
 * progress of its download.
 */
public class CacheItem {

    /**
     * readFrom restores a status with valueOf on its stored name, so renaming a constant makes
     * files written with the old name fail to load.
     */
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String key;
    public String path;
    public boolean cached;
    public Status status;
    public int progress;

    public CacheItem(String key) {
        this.key = key;
        this.path = "";
        this.cached = false;
        this.status = Status.READY;
        this.progress = 0;
    }

    /**
     * The item returned for a key that is not in the cache: no key, no path, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
