/*
 * Declares per-URI cache state: setters for progress, status, stored file name, download flag and
 * playback position, queries over that state, one status listener, and derivation of a cache file
 * name.
 */
package com.pritarex.hawksounds;

/**
 * The state of cached audio files, kept per source URI.
 */
public interface AudioCache {
    CacheItem getCacheItem(String uri);

    String getCachePath();

    void setStatusListener(StatusListener listener);

    void setItemProgress(String uri, int progress);

    void setItemStatusWithProgress(String uri, int progress, CacheItem.Status status);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    void setPlaybackPosition(String uri, int position);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheItem.Status getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    /**
     * Only derives a name; recording it for the uri is a separate setItemPath call.
     */
    String generateFileName(String uri);
}
