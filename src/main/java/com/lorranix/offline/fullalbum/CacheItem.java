package com.lorranix.offline.fullalbum;

/**
 * One entry of an AudioCacheMap: what is known about the offline copy of a remote track.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    // True once the file at path is complete
    public boolean downloaded;
    // Last segment of path; resolved to a path again through AudioCacheService.getCachedFilePath
    public String fileName = "";
    public String path = "";
    // The screens keep the playback resume position here
    public int progress;

    /**
     * Stands for an untracked URI, so callers never get null.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
