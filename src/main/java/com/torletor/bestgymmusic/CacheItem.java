/*
 * Plain mutable fields that AudioCacheMap writes through its setters and copies field by field
 * into Parcels.
 */
package com.torletor.bestgymmusic;

/**
 * One entry of the audio download cache: whether its file is downloaded,
 * its status, its download progress and its local file path.
 */
public class CacheItem {

    /**
     * AudioCacheMap stores these values by name, so renaming or removing one breaks parcels saved
     * earlier.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public Status state = Status.NONE;
    public int progress;
    public String filePath = "";

    /**
     * @return a new item, not downloaded, with no status
     */
    public static CacheItem empty() {
        // Each call returns a new object, so changing the result never affects other callers or
        // the cache.
        return new CacheItem();
    }
}
