/*
 * One playback mode only, so the ordinal sent is 0.
 */
package com.mivorio.dev452380.app468728;

/** How AudioService plays; the screens send the ordinal as extra.PLAYER_TYPE. */
public enum PlayerType {
    STREAM
}
