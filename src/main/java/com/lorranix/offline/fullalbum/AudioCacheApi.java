package com.lorranix.offline.fullalbum;

/**
 * What AudioCacheService offers to its clients.
 */
public interface AudioCacheApi {

    /**
     * Told of every change of a cache item's state, downloaded flag or path.
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }
}
