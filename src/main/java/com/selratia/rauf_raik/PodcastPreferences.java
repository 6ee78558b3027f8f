package com.selratia.rauf_raik;

import android.content.Context;

/**
 * The user's podcast playback settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** AudioService's streaming player is the only one, so no setting chooses another. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
