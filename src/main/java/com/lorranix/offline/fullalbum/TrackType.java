package com.lorranix.offline.fullalbum;

/**
 * Kind of a track, given by the tokens of the _track_types arrays: the lower-case constant names.
 */
public enum TrackType {
    /** A file bundled in the assets. */
    ASSET,
    /** A remote file, which can be streamed or downloaded into the cache. */
    REMOTE,
    /** A live stream: never downloaded, no fixed length. */
    LIVE,
    /** A podcast feed (RSS 2.0): its enclosures become remote tracks when the playlist is built. */
    FEED;

    /** Unknown or missing tokens count as a bundled asset. */
    static TrackType parse(String token) {
        for (TrackType type : values()) {
            if (type.name().equalsIgnoreCase(token != null ? token.trim() : "")) {
                return type;
            }
        }
        return ASSET;
    }

    public boolean isLive() {
        return this == LIVE;
    }
}
