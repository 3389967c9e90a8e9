/*
 * A single constant, so STREAM is the only value code can pass.
 */
package com.torletor.bestgymmusic;

/** How the audio screens play their tracks. */
enum PlayerType {
    STREAM
}
