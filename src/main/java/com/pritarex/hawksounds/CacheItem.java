package com.pritarex.hawksounds;

/**
 * The cache entry of one audio URI.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared, so it must never be written to.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    public int progress;
    /**
     * The file name in the cache folder, "" when there is none.
     */
    public String path = "";
    public boolean downloaded;
    public int playbackPosition;

    public static CacheItem empty() {
        return EMPTY;
    }
}
