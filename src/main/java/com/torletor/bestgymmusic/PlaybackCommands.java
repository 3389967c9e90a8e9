/*
 * Wraps a MediaPlayer with a seekable flag fixed at construction; only SEEK_TO depends on that
 * flag.
 */
package com.torletor.bestgymmusic;

import android.media.MediaPlayer;

/** The commands a prepared player accepts; a live stream cannot seek. */
final class PlaybackCommands {
    enum Command { SEEK_TO }

    private final MediaPlayer player;
    private final boolean seekable;

    PlaybackCommands(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    boolean isCommandAvailable(Command command) {
        return command != Command.SEEK_TO || seekable;
    }

    void seekTo(int millis) {
        // When seeking is not available, the call is silently ignored.
        if (isCommandAvailable(Command.SEEK_TO)) {
            player.seekTo(millis);
        }
    }
}
