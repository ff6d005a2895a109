package com.lorranix.offline.fullalbum;

/**
 * Receives, on the main thread, the tags a track info task read; null when the file has none or
 * could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
