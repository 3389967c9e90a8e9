/*
 * Reads the chosen player type from the app's default shared preferences, falling back to STREAM
 * when nothing is stored under the key.
 */
package com.torletor.bestgymmusic;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string is not the name of a
        // PlayerType constant, so only constant names may be written under this key.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
