/*
 * Drives SoundboardService through its eight intent actions on a three-track playlist. After each
 * action it checks playback state, position and audio focus, advancing the fake clock with
 * AudioServiceTest's idle helper.
 */
package com.torletor.bestgymmusic;

import static com.torletor.bestgymmusic.AudioServiceTest.audioManager;
import static com.torletor.bestgymmusic.AudioServiceTest.idle;
import static com.torletor.bestgymmusic.AudioServiceTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.torletor.bestgymmusic.soundboard.action.";

    @Test
    public void itsEightActionsDriveTheClipPlayer() {
        Playlist clips = AudioServiceTest.trackList(3);
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(clips);

        send(service, ACTION + "PLAY", 0);
        // Waiting PREPARE plus 400 ms lets preparation finish and the clip start playing.
        idle(AudioServiceTest.PREPARE + 400);
        assertTrue(service.isPlaying());
        assertSame(service.getAudioFocusRequest(), audioManager().getLastAudioFocusRequest().audioFocusRequest);
        // The service requests focus with its own AudioFocusRequest, asking for a transient gain
        // that lets others duck.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, service.getAudioFocusRequest().getFocusGain());

        // PLAY while playing restarts the clip from 0.
        send(service, ACTION + "PLAY", 0);
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());

        // After 200 ms of play, pausing and resuming keep the position, so it reads 200; REWIND
        // then brings it back to 0.
        idle(200);
        send(service, ACTION + "PAUSE", null);
        assertTrue(service.isPaused());
        send(service, ACTION + "PLAY_IF_PAUSED", null);
        assertTrue(service.isPlaying());
        assertEquals(200, service.getPosition());
        send(service, ACTION + "PAUSE_IF_PLAYING", null);
        assertTrue(service.isPaused());
        send(service, ACTION + "REWIND", null);
        idle(0);
        assertEquals(0, service.getPosition());

        // SKIP moves to index 1, and the service stays in Preparing until the clock advances.
        send(service, ACTION + "SKIP", null);
        assertEquals(1, clips.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());

        // The URL action selects the playlist entry whose URL matches the intent data, index 2
        // here, and prepares it.
        Intent url = new Intent(ACTION + "URL", Uri.parse(clips.getUrlAt(2)));
        service.onStartCommand(url, 0, 1);
        assertEquals(2, clips.getCurrentIndex());
        idle(AudioServiceTest.PREPARE);
        assertTrue(service.isPlaying());

        send(service, ACTION + "STOP", null);
        assertTrue(service.isStopped());
        // STOP abandons the same focus request object that PLAY acquired.
        assertSame(service.getAudioFocusRequest(), audioManager().getLastAbandonedAudioFocusRequest());
    }
}
