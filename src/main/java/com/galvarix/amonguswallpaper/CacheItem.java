package com.galvarix.amonguswallpaper;

/**
 * One entry of an AudioCacheMap: where the downloaded file is, how far its download got, and
 * whether the file is saved.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * A new item has an empty path, READY status, zero state and progress, and saved false.
     */
    public String path = "";
    public Status status = Status.READY;
    public int state;
    public int progress;
    public boolean saved;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
