/*
 * Runs a MediaPlayer over the current Playlist. Start-command actions choose play, pause, stop,
 * skip, previous, rewind or play-by-url. playItem builds a fresh player and prepares it
 * asynchronously, onPrepared starts it, and onCompletion advances the playlist or stops. State
 * changes, the now-playing text, track changes and errors go out as broadcasts and an ongoing
 * notification. Audio focus is requested on each start and given up on stop or a user pause, and a
 * transient focus loss can resume play later. The action strings, player type and playback hooks
 * can be overridden by subclasses.
 */
package com.torletor.bestgymmusic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the items of a playlist with a MediaPlayer and broadcasts its state to the audio screens.
 * SoundboardService plays its clips through the same machinery.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the gap between prepareAsync and onPrepared. A track has a position and a
     * duration only while Playing or Paused.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { HasFocus, NoFocus }

    private static final String NOTIFICATION_CHANNEL = "playback";

    /** Position in milliseconds at which the next prepared track starts. */
    public int startIndex;
    /**
     * Always changed through setPlaybackState, which copies it into the playlist and broadcasts
     * it.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Created on the first startPlayer for the current player and cleared in releasePlayer, so
     * seekTo does nothing before a track has first started.
     */
    PlaybackCommands commands;
    /**
     * Updated only when a focus request or abandon is granted, or by focus callbacks. requestFocus
     * and abandonFocus use it to skip calls that would change nothing.
     */
    FocusState focusState = FocusState.NoFocus;
    AudioFocusListener focusListener;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Only the START action checks this, so only START depends on the autoplay setting.
     */
    private boolean autoPlay;
    /**
     * Set when a transient focus loss paused a playing track. The next focus gain resumes it and
     * then clears the flag.
     */
    private boolean resumeOnFocusGain;
    /**
     * Built once and reused, because on API 26 and later focus must be given up with the same
     * request object it was requested with.
     */
    private AudioFocusRequest audioFocusRequest;

    /** Asks the AudioManager for focus for this service and pauses or resumes it as focus changes. */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        AudioFocusListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        /**
         * Used on API 26 and later. The change listener is attached to the request object itself.
         */
        boolean requestAudioFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Used before API 26. This listener is passed directly with the music stream.
         */
        boolean requestAudioFocus(int durationHint) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.HasFocus;
                if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
                    resume();
                }
                resumeOnFocusGain = false;
            } else {
                // A transient loss pauses until focus comes back; a permanent loss just pauses.
                focusState = FocusState.NoFocus;
                boolean wasPlaying = playbackState == PlaybackState.Playing;
                // Passes false so the focus the system already took is not abandoned a second
                // time. Only a user pause gives focus up.
                pause(false);
                // Example: Playing followed by AUDIOFOCUS_LOSS_TRANSIENT sets the flag, so the
                // next gain resumes. A plain AUDIOFOCUS_LOSS leaves it false.
                resumeOnFocusGain = wasPlaying && focusChange != AudioManager.AUDIOFOCUS_LOSS;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, focusListener is null, and requestFocus and abandonFocus do nothing.
        focusListener = new AudioFocusListener((AudioManager) getSystemService(Context.AUDIO_SERVICE));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.torletor.bestgymmusic.audio.action.START".equals(action)) {
                // START does nothing unless autoplay is on and nothing is loaded, so it never
                // interrupts a paused or playing track.
                if (autoPlay && playbackState == PlaybackState.Stopped) {
                    play(intent);
                }
            }
            else if (getPlayAction().equals(action)) {
                play(intent);
            }
            else if (getPauseAction().equals(action)) {
                pause(true);
            }
            else if (getStopAction().equals(action)) {
                stop();
            }
            else if (getPreviousAction().equals(action)) {
                previous();
            }
            else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            }
            else if (getRewindAction().equals(action)) {
                rewind();
            }
            else if ("com.torletor.bestgymmusic.audio.action.URL".equals(action)) {
                handleUrlIntent(intent);
            }
            else if ("com.torletor.bestgymmusic.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.torletor.bestgymmusic.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before focus is dropped and the notification removed, so nothing
        // keeps playing after destroy.
        releasePlayer();
        abandonFocus();
        updateNotificationText(null);
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.torletor.bestgymmusic.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.torletor.bestgymmusic.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.torletor.bestgymmusic.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.torletor.bestgymmusic.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.torletor.bestgymmusic.audio.action.NEXT";
    }

    public String getSkipAction() {
        return "com.torletor.bestgymmusic.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.torletor.bestgymmusic.audio.action.REWIND";
    }

    /**
     * Sent with every state broadcast, and plus one it gives the notification id, so each player
     * type gets its own notification.
     */
    int getPlayerType() {
        return 0;
    }

    int getOtherPlayerType() {
        return 1;
    }

    /**
     * Plays the playlist's track at the intent's TRACK_INDEX (the current track without one, the
     * first in play order without a current one).
     * The track already loaded resumes when paused and goes on when playing or preparing.
     */
    void play(Intent intent) {
        // Without a playlist there is nothing to pick from, so play intents are ignored.
        if (playlist == null) {
            return;
        }
        int index = playlist.getCurrentIndex();
        if (intent != null) {
            index = intent.getIntExtra("com.torletor.bestgymmusic.extra.TRACK_INDEX", index);
        }
        // Example: with current index -1 and no TRACK_INDEX extra, the index is reset to -1 and
        // next(MANUAL) picks the first track in play order. If that fails, nothing plays.
        if (!playlist.isValidIndex(index)) {
            // Nothing selected yet: start at the head of the play order.
            playlist.setCurrentIndex(-1);
            if (!playlist.next(Playlist.AdvanceType.MANUAL)) {
                return;
            }
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // The index is stored before the comparison, so the playlist points at the requested track
        // even when no new player is built.
        playlist.setCurrentIndex(index);
        // A different track, or no player at all, starts from scratch. Asking again for the same
        // track while it is Playing or Preparing changes nothing.
        if (player == null || !AudioItem.isSameItem(item, currentItem)) {
            playItem(item);
        } else if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    /**
     * Only a playing track with a player is paused. Pausing while Preparing or Stopped does
     * nothing.
     */
    void pause(boolean abandon) {
        if (playbackState == PlaybackState.Playing && player != null) {
            player.pause();
            // The state is set before the notification is rebuilt, so the notification stops being
            // ongoing and can be swiped away.
            setPlaybackState(PlaybackState.Paused);
            updateNotificationText(getCurrentTitle());
            if (abandon) {
                abandonFocus();
            }
            onPlaybackPaused();
        }
    }

    /** Moves on to the next track in play order and plays it. */
    void skip() {
        // playItem always rebuilds the player, even when next() lands on the same item, as in
        // single-track repeat.
        if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    void previous() {
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentItem());
        }
    }

    /**
     * Goes through seekTo, so it does nothing until the current player has started once.
     */
    void rewind() {
        seekTo(0);
    }

    void stop() {
        // The player is released before the state check, so a repeated stop still frees resources
        // but broadcasts Stopped only once.
        releasePlayer();
        abandonFocus();
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            onPlaybackStopped();
        }
        updateNotificationText(null);
        // Ends the started service. A bound client keeps it alive until it unbinds.
        stopSelf();
    }

    /** Plays the playlist's track whose url is the intent's data. */
    void handleUrlIntent(Intent intent) {
        String url = intent.getDataString();
        if (url != null && playlist != null) {
            int index = playlist.indexOf(url);
            // A url not in the playlist is ignored, and the current track keeps playing.
            if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
                playItem(playlist.getItem(index));
            }
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    private void resume() {
        // The state is set before the notification so that it is built as ongoing.
        setPlaybackState(PlaybackState.Playing);
        updateNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    private void playItem(AudioItem item) {
        // Releasing first also clears commands, so startPlayer builds new PlaybackCommands bound
        // to the new player.
        releasePlayer();
        currentItem = item;
        onUrlChanged(item.url);
        // The title is broadcast before preparing, so screens show the new track while it loads.
        onTrackUpdate(item.title, -1);
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // An asset url is relative to the playlist's folder. Folder "tracks" and url
                // "a.mp3" open "tracks/a.mp3", and an empty or null folder opens the url as given.
                AssetFileDescriptor afd = getAssets().openFd(
                    folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once the data source is set, because the player has
                // already taken what it needs from it.
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
            // Preparing is only broadcast after the source was accepted, so a bad source goes
            // straight to fail() without a Preparing state.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // Only IOException is caught here. Later failures arrive through onError.
            fail();
        }
    }

    /** Starts the prepared (or paused) player, from startIndex when one is set. */
    void startPlayer() {
        if (player == null) {
            return;
        }
        // The player starts whether or not focus was granted. A denied request leaves NoFocus so
        // the next start asks again.
        requestFocus();
        if (commands == null) {
            // A live stream gets commands built with false, which is presumably how
            // PlaybackCommands decides whether seeking is allowed.
            commands = new PlaybackCommands(player, currentItem == null || !currentItem.stream.isLive());
        }
        // A pending start position is applied once before start and then reset. Example:
        // startIndex 30000 seeks to 30 seconds, and the following tracks start at 0.
        if (startIndex > 0) {
            commands.seekTo(startIndex);
            startIndex = 0;
        }
        player.start();
        onPlaybackStarted();
    }

    private void releasePlayer() {
        commands = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops and broadcasts that the current track's source could not be played. */
    private void fail() {
        // The message is built from currentItem before stop() runs.
        String message = getString(R.string.audio_error_file_not_found, currentItem.url);
        stop();
        Intent intent = new Intent("com.torletor.bestgymmusic.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torletor.bestgymmusic.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * Reached only after prepareAsync succeeds. The state must be Playing before startPlayer, so
     * the notification and state broadcast show playback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        updateNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /** Moves on by the playlist's repeat and shuffle modes; stops at the end of a non-repeating list. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The hook runs before the playlist advances, while currentItem is still the finished
        // track.
        onPlaybackCompleted();
        // AUTOMATIC lets the playlist apply repeat and shuffle itself. false means the list is
        // done.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Broadcasts on every call, even when the state does not change, and sends the current item,
     * which may be null.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent("com.torletor.bestgymmusic.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torletor.bestgymmusic.extra.STATE", state.name());
        intent.putExtra("com.torletor.bestgymmusic.extra.PLAYER_TYPE", getPlayerType());
        intent.putExtra("com.torletor.bestgymmusic.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    protected void onTrackUpdate(String title, long trackLength) {
        // A null title becomes "", so getNowPlayingText never returns null.
        nowPlayingText = title != null ? title : "";
        Intent intent = new Intent("com.torletor.bestgymmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torletor.bestgymmusic.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(intent);
    }

    protected void onUrlChanged(String newUrl) {
        Intent intent = new Intent("com.torletor.bestgymmusic.broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * Empty hooks that subclasses can override. They are called after the state and notification
     * for each transition are updated.
     */
    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    String getCurrentTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** Shows the text in the service's notification; null removes the notification. */
    void updateNotificationText(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Player type 0 uses notification id 1.
        int id = getPlayerType() + 1;
        if (text == null) {
            manager.cancel(id);
            return;
        }
        // Notification channels exist from API 26 on. Creating the same channel again on each
        // update leaves the existing one as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        manager.notify(id, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(playbackState == PlaybackState.Playing)
            .build());
    }

    /**
     * Shared by each new player and the focus request, so both describe the audio as media music.
     */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusListener)
                .build();
        }
        return audioFocusRequest;
    }

    /**
     * Does nothing without a listener or when focus is already held, so several starts make one
     * request.
     */
    void requestFocus() {
        if (focusState != FocusState.HasFocus && focusListener != null) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestAudioFocus(getAudioFocusRequest())
                : focusListener.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
            if (granted) {
                focusState = FocusState.HasFocus;
            }
        }
    }

    /**
     * Only focus this service holds is given back, and a failed abandon leaves HasFocus so the
     * next stop tries again.
     */
    void abandonFocus() {
        if (focusState == FocusState.HasFocus && focusListener != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonAudioFocus(getAudioFocusRequest())
                : focusListener.abandonAudioFocus();
            if (abandoned) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The playback position in milliseconds, or -1 without a prepared track. */
    public int getPosition() {
        // -1 while Preparing or Stopped, because hasTrack only allows Playing or Paused.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 without a prepared track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean hasTrack() {
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether the track being played comes over the network. */
    public boolean isStreaming() {
        // True from playItem on for an http or https item, including while it is still preparing.
        return player != null && currentItem != null && currentItem.isRemote();
    }

    public void seekTo(int millis) {
        // Seeks are ignored, with no broadcast, until commands exist and report SEEK_TO as
        // available.
        if (commands != null && commands.isCommandAvailable(PlaybackCommands.Command.SEEK_TO)) {
            commands.seekTo(millis);
            Intent intent = new Intent("com.torletor.bestgymmusic.broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torletor.bestgymmusic.extra.SEEK_POSITION", millis);
            sendBroadcast(intent);
        }
    }

    /**
     * Changes only the in-memory playlist and does nothing without one. Nothing is saved to
     * preferences here.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Reads the stored shuffle mode name, SEQUENTIAL by default. A stored name that ShuffleMode no
     * longer has makes valueOf throw.
     */
    public Playlist.ShuffleMode getSavedShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getModePreferences()
            .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    public Playlist.RepeatMode getSavedRepeatMode() {
        return Playlist.RepeatMode.valueOf(getModePreferences()
            .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The service only reads this private preferences file. No code here writes to it.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.torletor.bestgymmusic.AudioActivity", Context.MODE_PRIVATE);
    }
}
