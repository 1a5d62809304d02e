/*
 * Reports the player type without reading the context, so the answer is always STREAM.
 */
package com.mivorio.dev452380.app468728;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
