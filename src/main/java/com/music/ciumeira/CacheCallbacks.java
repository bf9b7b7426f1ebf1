package com.music.ciumeira;

/**
 * The type under which the screens hold the audio cache (AudioCacheService implements it); it asks for
 * nothing beyond the service's own public methods.
 */
public interface CacheCallbacks {
}
