package com.music.ciumeira;

/**
 * Told by an {@link AudioCacheMap} when an item of it changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
