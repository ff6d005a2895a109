package com.lorranix.offline.fullalbum;

/**
 * Whether the offline cache may use the network and its files. No policy (such as a metered
 * network) is configured, so everything is allowed.
 */
public final class ConnectionPolicy {

    // Queueing downloads and deleting cached files
    public static boolean isAllowed() {
        return true;
    }

    // Cached files may be used and counted as present
    public static boolean isCacheAllowed() {
        return isAllowed();
    }

    // Queued downloads may be started
    public static boolean isDownloadAllowed() {
        return isAllowed();
    }
}
