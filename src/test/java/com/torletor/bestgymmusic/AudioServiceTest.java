/*
 * Exercises AudioService under Robolectric with ShadowMediaPlayer. trackList registers each URL
 * with a fixed duration and prepare delay, so playback advances on the main looper's fake clock.
 * Tests send actions through onStartCommand, move time forward with idle, and check the service
 * state, the playlist index, the broadcasts, and the audio focus requests recorded by
 * ShadowAudioManager.
 */
package com.torletor.bestgymmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Each track lasts 1000 ms of looper time and is prepared 100 ms after its source is set;
     * tests add these values up to step from one state to the next.
     */
    static final int DURATION = 1000;
    static final int PREPARE = 100;

    private AudioService service;
    private Playlist playlist;

    /** A playlist of remote tracks that the host's media player knows, as a device would. */
    static Playlist trackList(int count) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String url = "https://example.com/track" + i + ".mp3";
            // Each URL is registered with the shadow player so it can prepare and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE));
            // Every track here gets the kind "url"; the error test uses "asset" for a bundled
            // track.
            items.add(new AudioItem(url, "Track " + i, "", "url"));
        }
        return new Playlist("list", "List", items);
    }

    static void idle(long millis) {
        // idleFor advances the looper clock and runs everything due by then, including the shadow
        // player's prepared, completion and error callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void send(AudioService service, String action, Integer index) {
        Intent intent = new Intent(action);
        if (index != null) {
            // A null index leaves the extra out entirely, as the pause, next, previous and stop
            // sends do.
            intent.putExtra("com.torletor.bestgymmusic.extra.TRACK_INDEX", index.intValue());
        }
        // onStartCommand is called directly, so each action runs synchronously on the test thread.
        service.onStartCommand(intent, 0, 1);
    }

    static List<Intent> broadcasts(String action) {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                // Every broadcast with a checked action must carry CATEGORY_DEFAULT, so each
                // lookup asserts it as well.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                found.add(intent);
            }
        }
        return found;
    }

    static ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.AUDIO_SERVICE));
    }

    @Before
    public void setUp() {
        playlist = trackList(4);
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private void play(int index) {
        send(service, "com.torletor.bestgymmusic.audio.action.PLAY", index);
    }

    @Test
    public void playingATrackPreparesItThenPlaysWithBroadcasts() {
        // Right after PLAY the track is only preparing, yet the index, text and broadcasts have
        // already changed.
        play(1);

        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(1, broadcasts("com.torletor.bestgymmusic.broadcast.TRACK_CHANGED").size());
        assertEquals("Track 1", broadcasts("com.torletor.bestgymmusic.broadcast.NOW_PLAYING_TEXT_CHANGED")
            .get(0).getStringExtra("com.torletor.bestgymmusic.extra.NOW_PLAYING_TEXT"));
        Intent preparing = broadcasts("com.torletor.bestgymmusic.broadcast.STATE_CHANGED").get(0);
        assertEquals("Preparing", preparing.getStringExtra("com.torletor.bestgymmusic.extra.STATE"));
        // PLAYER_TYPE 0 is expected for a playlist of remote URLs.
        assertEquals(0, preparing.getIntExtra("com.torletor.bestgymmusic.extra.PLAYER_TYPE", -1));
        AudioItem item = preparing.getParcelableExtra("com.torletor.bestgymmusic.extra.CURRENT_ITEM");
        assertTrue(item.matches(playlist.getItem(1)));

        // After the 100 ms prepare delay the player starts and the service reports Playing.
        idle(PREPARE);

        List<Intent> states = broadcasts("com.torletor.bestgymmusic.broadcast.STATE_CHANGED");
        assertEquals("Playing", states.get(states.size() - 1).getStringExtra("com.torletor.bestgymmusic.extra.STATE"));
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(DURATION, service.getDuration());
        assertTrue(service.isStreaming());
        // Playback requested full focus, AUDIOFOCUS_GAIN.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN,
            audioManager().getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
    }

    @Test
    public void pausePlaySeekNextPreviousAndStopDriveThePlayer() {
        // The play button with no track selected starts the first one.
        play(-1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        play(1);
        // 100 ms to prepare plus 300 ms of play, so the position is 300 at pause.
        idle(PREPARE + 300);

        send(service, service.getPauseAction(), null);
        assertTrue(service.isPaused());
        // A paused player stays at 300 while time passes.
        idle(300);
        assertEquals(300, service.getPosition());

        // Play on the paused track resumes it where it was.
        play(1);
        assertTrue(service.isPlaying());
        assertEquals(300, service.getPosition());

        service.seekTo(600);
        // The seek completes through the looper, so idle(0) runs it before the position and
        // POSITION_CHANGED are checked.
        idle(0);
        assertEquals(600, service.getPosition());
        assertEquals(600, broadcasts("com.torletor.bestgymmusic.broadcast.POSITION_CHANGED").get(0)
            .getIntExtra("com.torletor.bestgymmusic.extra.SEEK_POSITION", -1));

        // NEXT moves from index 1 to 2 and starts preparing the new track at once.
        send(service, service.getNextAction(), null);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        idle(PREPARE);
        send(service, service.getPreviousAction(), null);
        assertEquals(1, playlist.getCurrentIndex());
        idle(PREPARE);
        assertTrue(service.isPlaying());

        send(service, service.getStopAction(), null);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // Stop drops the track: the position reads -1, and the same focus request that was granted
        // is abandoned.
        assertEquals(-1, service.getPosition());
        assertSame(service.getAudioFocusRequest(), audioManager().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(3);
        // Track 3 is prepared and played to its end; ONE_TRACK restarts it, so it is preparing
        // again at index 3.
        idle(PREPARE + DURATION);
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, completion of the last track wraps around to index 0.
        idle(PREPARE + DURATION);
        assertEquals(0, playlist.getCurrentIndex());
        assertSame(playlist.getItem(0), service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(3);
        // With OFF, the last track's completion stops playback and the index stays at 3.
        idle(PREPARE + DURATION);
        assertTrue(service.isStopped());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistPlaysEveryTrackOnceInItsOrderThenStops() {
        playlist = trackList(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        // The list is shuffled with current index 3 before the service gets it.
        playlist.shuffle();
        service.setPlaylist(playlist);

        // Each step of the loop checks that the service plays the playlist's current item and that
        // no item repeats, then lets the track prepare and finish.
        play(3);
        Set<AudioItem> played = new HashSet<>();
        while (!service.isStopped()) {
            assertSame(playlist.getCurrentItem(), service.getCurrentItem());
            assertTrue(played.add(service.getCurrentItem()));
            idle(PREPARE + DURATION);
        }
        // Six distinct items before stopping means every track played exactly once.
        assertEquals(6, played.size());
    }

    @Test
    public void sourcesThatFailStopWithAnErrorBroadcast() throws Exception {
        // A bundled track missing from the assets, then a remote one the player reports an error for.
        List<AudioItem> items = new ArrayList<>();
        items.add(new AudioItem("missing.mp3", "Missing", "", "asset"));
        String broken = "https://example.com/broken.mp3";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE);
        // The shadow player raises an error 200 ms into playback of this URL.
        info.scheduleErrorAtOffset(200, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
        items.add(new AudioItem(broken, "Broken", "", "url"));
        service.setPlaylist(new Playlist("errors", "Errors", items));

        play(0);
        // A missing asset fails at once, with no looper time, and stops with a single ERROR that
        // names the file.
        assertTrue(service.isStopped());
        List<Intent> errors = broadcasts("com.torletor.bestgymmusic.broadcast.ERROR");
        assertEquals(1, errors.size());
        String message = errors.get(0).getStringExtra("com.torletor.bestgymmusic.extra.ERROR_MESSAGE");
        assertNotNull(message);
        assertTrue(message.contains("missing.mp3"));

        play(1);
        // Prepare time plus the 200 ms offset reaches the scheduled error, and the second ERROR
        // names the URL.
        idle(PREPARE + 200);
        assertTrue(service.isStopped());
        assertTrue(broadcasts("com.torletor.bestgymmusic.broadcast.ERROR").get(1)
            .getStringExtra("com.torletor.bestgymmusic.extra.ERROR_MESSAGE").contains(broken));
    }
}
