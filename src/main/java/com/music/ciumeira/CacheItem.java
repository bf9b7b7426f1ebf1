package com.music.ciumeira;

/**
 * The cache entry of one track: its state, whether its file is downloaded and the name of that file
 * in the cache directory (see {@link AudioCacheMap#getPath(String)}).
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
