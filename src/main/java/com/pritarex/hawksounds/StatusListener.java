package com.pritarex.hawksounds;

/**
 * Told about every status change of an item in the audio cache.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
