package com.lorranix.offline.fullalbum;

/**
 * Kind of player the screens ask for. The PLAYER_TYPE extra is the ordinal, so STREAM stays first.
 */
public enum PlayerType {
    STREAM
}
