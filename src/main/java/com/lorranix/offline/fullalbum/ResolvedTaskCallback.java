package com.lorranix.offline.fullalbum;

/**
 * Receives, on the main thread, the status a stream task read; ResolvedItem.empty() when there was
 * none.
 */
public interface ResolvedTaskCallback {
    void onComplete(ResolvedItem item);
}
