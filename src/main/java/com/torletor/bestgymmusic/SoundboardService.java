/*
 * Plays short soundboard clips on top of AudioService. onStartCommand maps each soundboard action
 * string to one of the base class's playback methods. The track, URL and playback-event hooks are
 * left empty. Audio focus is asked for as transient with ducking allowed. On Android O and later,
 * a single cached AudioFocusRequest is shared by requestFocus and abandonFocus. focusState changes
 * only when the listener reports that the request or abandon succeeded. The service returns
 * START_NOT_STICKY, so the system does not recreate it on its own after killing it.
 */
package com.torletor.bestgymmusic;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final void play(Intent intent) {
        // When a clip is already playing and the commands allow seeking, it is rewound to position
        // 0 before super.play handles the intent. Repeated presses therefore restart the clip from
        // its start.
        if (playbackState == AudioService.PlaybackState.Playing && commands != null && commands.isCommandAvailable(PlaybackCommands.Command.SEEK_TO)) {
            commands.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    protected final void onTrackUpdate(String title, long trackLength) {
        // do nothing
    }

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    final int getOtherPlayerType() {
        return 2;
    }

    @Override
    protected final void onUrlChanged(String newUrl) {
        // do nothing
    }

    @Override
    public final String getPlayAction() {
        return "com.torletor.bestgymmusic.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.torletor.bestgymmusic.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.torletor.bestgymmusic.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.torletor.bestgymmusic.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.torletor.bestgymmusic.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // The request is built on first use and then cached, so both focus methods pass the very
        // same object.
        if (audioFocusRequest == null) {
            // Uses the same focus gain as the pre-O requestFocus path, so both API paths ask for
            // the same kind of focus.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(getAudioAttributes())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusListener)
                .build();
        }

        return audioFocusRequest;
    }

    @Override
    final void abandonFocus() {
        // The AudioFocusRequest API exists only from Android O, so older devices take the else
        // branch instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == AudioService.FocusState.HasFocus && focusListener != null) {
                // If abandoning fails, focusState stays HasFocus and a later call tries again.
                if (focusListener.abandonAudioFocus(getAudioFocusRequest())) {
                    focusState = AudioService.FocusState.NoFocus;
                }
            }
        }
        else {
            if (focusState == AudioService.FocusState.HasFocus && focusListener != null) {
                if (focusListener.abandonAudioFocus()) {
                    focusState = AudioService.FocusState.NoFocus;
                }
            }
        }
    }

    /** Interface for clients that bind to this service. */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing and the notification is updated before the player actually
        // starts.
        setPlaybackState(PlaybackState.Playing);
        // For example, a clip titled "Air horn" shows as "Air horn (" followed by the playing
        // string and ")".
        updateNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. An unrecognised action matches no branch and does nothing.
        if (intent != null) {
            String action = intent.getAction();

            // The PLAY, PAUSE, SKIP, STOP and REWIND strings are the same values the get*Action
            // methods return. URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter here.
            if ("com.torletor.bestgymmusic.soundboard.action.PLAY".equals(action)) {
                play(intent);
            }
            else if ("com.torletor.bestgymmusic.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            }
            else if ("com.torletor.bestgymmusic.soundboard.action.SKIP".equals(action)) {
                skip();
            }
            else if ("com.torletor.bestgymmusic.soundboard.action.STOP".equals(action)) {
                stop();
            }
            else if ("com.torletor.bestgymmusic.soundboard.action.REWIND".equals(action)) {
                rewind();
            }
            else if ("com.torletor.bestgymmusic.soundboard.action.URL".equals(action)) {
                handleUrlIntent(intent);
            }
            else if ("com.torletor.bestgymmusic.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.torletor.bestgymmusic.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    protected final void onPlaybackStarted() {
        // do nothing
    }

    @Override
    protected final void onPlaybackPaused() {
        // do nothing
    }

    @Override
    protected final void onPlaybackStopped() {
        // do nothing
    }

    @Override
    protected final void onPlaybackCompleted() {
        // do nothing
    }

    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is requested only when it is not already held, so repeated plays do not ask
            // again. If focusListener is null, focusState is left unchanged.
            if (focusState != AudioService.FocusState.HasFocus && focusListener != null) {
                if (focusListener.requestAudioFocus(getAudioFocusRequest())) {
                    focusState = AudioService.FocusState.HasFocus;
                }
            }
        }
        else {
            if (focusState != AudioService.FocusState.HasFocus && focusListener != null) {
                // Before O, the gain constant is passed directly in place of a request object.
                if (focusListener.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                    focusState = AudioService.FocusState.HasFocus;
                }
            }
        }
    }
}
