package com.lorranix.offline.fullalbum;

import android.content.Context;

/**
 * The user's podcast playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player that plays the tracks. The stream player is the only one this app has.
     */
    public static PlayerType getPlayerType(Context ctx) {
        return PlayerType.STREAM;
    }
}
