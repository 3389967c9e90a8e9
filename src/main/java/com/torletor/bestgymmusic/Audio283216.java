/*
 * Runs a music player screen. It shows a playlist in a RecyclerView, mirrors a bound AudioService
 * in the play, pause, seek bar, time and title controls, and offers shuffle, repeat, sharing,
 * setting a track as a ringtone, notification or alarm sound, cache downloads and a track details
 * view. The playlist comes either from Audio283216_PlaylistManager, which loads, expands and saves
 * it in the background and reports back through broadcasts caught by PlaylistManagerReceiver, or
 * is built at once from resource arrays. onStart binds the player and cache services and registers
 * three receivers, and onStop undoes each of these steps. Shuffle and repeat modes live in shared
 * preferences and are copied onto each playlist the activity adopts, while CacheSyncTask
 * reconciles cache entries with the player's current track off the main thread. Track details use
 * two managed dialogs: id 3 shows progress while a background task fetches the info, and id 2
 * shows the result.
 */
package com.torletor.bestgymmusic;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio283216 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean autoResume = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not read yet; onCreate fills it from AppUtils.getAppColor, and the share fallbacks
     * pass it to AppUtils.getAppName.
     */
    int appColor = -1;
    /**
     * Tint for controls that are on. applyThemeColors replaces it with a colour from the toolbar
     * theme or with the toolbar text colour.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It stays null until the first bind
     * completes, so callers check it before use.
     */
    private AudioService audioService;
    private AudioCache cacheCallback;
    private boolean cacheServiceBound;
    /**
     * Latest sync pass, kept so onStop can cancel it while it is still walking the playlist.
     */
    private Audio283216.CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Sound action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * pendingTrackIndex holds the track it applies to, and both are reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private Toast toast = null;
    /**
     * Content view of dialog 2. onCreateDialog inflates it and prepareTrackInfoView fills it.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. They are kept in fields so onSaveInstanceState can carry them
     * across recreation and prepareTrackInfoView can redraw from them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details dialog 3 is fetching. It is saved across recreation under
     * GettingTrackInfo and cleared once the fetch ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch for dialog 3, kept so that cancelling the dialog or destroying the activity
     * can cancel it.
     */
    MetadataLoadTask trackInfoTask;
    /**
     * Compared by isNewHtml: a live stream whose url equals this value gets no station metadata
     * fetch. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays must go through Audio283216_PlaylistManager. It decides
     * whether onStop saves the playlist and whether onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupPlaylistView starts track 0 and clears the
     * flag; onCreate always resets it to false.
     */
    private boolean playlistRefreshPending;
    private boolean retainingInstance;
    /**
     * Non-null only while the options menu holds a refresh item, which happens when refreshNeeded
     * was true as the menu was created.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh action that arrived before the menu existed;
     * onCreateOptionsMenu applies it.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    /**
     * Playlist this screen shows. The service may hold another instance; isSamePlaylist decides
     * whether the two count as the same playlist.
     */
    private Playlist playlist;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives. onStart therefore never
     * binds twice, and onStop still unbinds a bind that has not connected yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * Each flag both adds an entry in onCreateTrackContextMenu and lets onContextItemSelected act
     * on that entry. shareMenuEnabled governs the toolbar share item instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True while dialog 2 should be visible; its OK and cancel handlers clear it, and onCreate
     * restores it.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int inactiveColor = 0xdfffffff;
    /**
     * Current phase of the blinking elapsed-time label while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created together with the activity on the main thread, so work posted to it runs on the main
     * thread.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object itself, so the activity calls
            // it directly rather than through messages.
            Audio283216.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio283216.this.serviceBound = true;
            Audio283216.this.updateSeekBar();
            // A player that is already paused gets the blinking time label at once, the same
            // effect the Paused broadcast has.
            if (Audio283216.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio283216.this.blinker != null) {
                Audio283216.this.blinker.start();
            }

            if (Audio283216.this.playlist != null && Audio283216.this.audioService != null) {
                Playlist newPlaylist = Audio283216.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's playlist
                // with autoplay off, so nothing starts on connect.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // When the service already holds the same playlist, its instance replaces the
                    // local one and the adapter is pointed at it, so both sides then refer to one
                    // playlist object.
                    if (Audio283216.this.playlist.isSamePlaylist(newPlaylist)) {
                        Audio283216.this.playlist = newPlaylist;
                        Audio283216.this.audioService.startIndex = 0;
                        Audio283216.this.audioService.setAutoPlay(false);
                        PlaylistAdapter oldAdapter = (PlaylistAdapter) Audio283216.this.recyclerView.getAdapter();
                        if (oldAdapter != null) {
                            oldAdapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    Audio283216.this.audioService.setPlaylist(Audio283216.this.playlist);
                    Audio283216.this.audioService.startIndex = 0;
                    Audio283216.this.audioService.setAutoPlay(false);
                }

                if (Audio283216.this.playlistRefreshPending) {
                    Audio283216.this.playTrack(0);
                    Audio283216.this.playlistRefreshPending = false;
                }
            }

            // The indicators are drawn from the stored preferences, not from either playlist.
            Audio283216.this.updateShuffleIndicator(Audio283216.this.getShuffleMode());
            Audio283216.this.updateRepeatIndicator(Audio283216.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio283216.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // On each connect the cache entries are read from Audio283216_cache.dat, and then a
            // sync pass reconciles them with the playlist.
            Audio283216.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio283216.this.cacheServiceBound = true;
            Audio283216.this.cacheService.loadCache("Audio283216_cache.dat");
            Audio283216.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio283216.this.cacheServiceBound = false;
            Audio283216.this.cacheCallback = null;
        }
    };
    private AudioCacheService cacheService;
    /**
     * Each tick flips the elapsed-time label between visible and invisible. The Paused broadcast
     * starts it; Playing, Preparing and Stopped stop it and force the label visible, because a
     * stop can land on the invisible phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio283216.this.currentTimeView != null) {
                if (Audio283216.this.blinkOn) {
                    Audio283216.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio283216.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio283216.this.blinkOn = !Audio283216.this.blinkOn;
            }

        }
    });
    /**
     * Polls the service once a second while it plays. Each run copies the position to the seek bar
     * and the label, then reposts itself only while isPlaying holds, so the chain ends by itself
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio283216.this.audioService != null) {
                if (Audio283216.this.seekBar != null) {
                    int position = Audio283216.this.audioService.getPosition();
                    // -1 means the service reports no position, and the label then reads 0:00.
                    if (position != -1) {
                        Audio283216.this.seekBar.setProgress(position);
                        Audio283216.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio283216.this.seekBar.setProgress(position);
                        Audio283216.this.setCurrentTimeText("0:00");
                    }

                    if (Audio283216.this.audioService.isPlaying()) {
                        Audio283216.this.seekBar.postDelayed(Audio283216.this.progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Builds share text. The title is followed by artist, album and year in parentheses, leaving
     * out empty parts: title T, no artist, album B, year Y gives "T (B, Y)". Remote items also get
     * a space and their url. With no title, the url alone is used, or "" when the url is missing.
     * The result is always wrapped in the listening_to string, and a null item is wrapped the same
     * way with an empty argument.
     */
    private String getTrackDescription(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            trackName = audioItem.title;
            String artist;
            String album;
            String year;
            if (trackName != null && trackName.length() > 0) {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackName = trackName + " (";
                    if (hasArtist) {
                        trackName = trackName + artist;
                        if (hasAlbum) {
                            trackName = trackName + ", " + album;
                        }

                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackName = trackName + album;
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (hasYear) {
                        trackName = trackName + year;
                    }

                    trackName = trackName + ")";
                }

                // Only remote items carry their url, so local asset names never appear in shared
                // text.
                if (audioItem.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }

                    trackName = trackName + audioItem.url;
                }
            } else {
                trackName = audioItem.url;
                if (trackName != null && trackName.length() > 0) {
                    trackName = audioItem.url;
                } else {
                    trackName = "";
                }
            }
        }

        trackName = this.getString(R.string.listening_to, trackName);
        return trackName;
    }

    /**
     * -1 means no toolbar colour was found, and the control bar keeps its background.
     * applyThemeColors still runs with whatever text colour arrived, so -1 there falls back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(toolbarTextColor);
    }

    /**
     * Checks the cache state of the playlist's tracks. Runs once the cache service is bound and
     * whenever a playlist is set up; without either the task finds nothing to do.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        // A new task is made on every call because an AsyncTask can execute only once. The field
        // keeps the newest task so onStop can cancel it.
        this.cacheSyncTask.owner = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Stores the action first, so the dialog callbacks, onActivityResult and
     * onRequestPermissionsResult can find it later. If storage permission is already granted,
     * requestCode maps straight to a RingtoneManager type and the pending state is cleared.
     * Otherwise the same requestCode serves as the permission request code, so
     * onRequestPermissionsResult can map it back. Example: code 2 with permission granted calls
     * setRingtone(trackIndex, TYPE_NOTIFICATION).
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so an
            // explanation comes first in that case.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to the system permission request;
                        // every other outcome drops the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio283216.this.pendingRequestCode = -1;
                                Audio283216.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored pendingRequestCode because the dialog answers
                                // after this method has returned.
                                ActivityCompat.requestPermissions(Audio283216.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio283216.this.pendingRequestCode);
                                break;
                            default:
                                Audio283216.this.pendingRequestCode = -1;
                                Audio283216.this.pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio283216.this.pendingRequestCode = -1;
                        Audio283216.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // A code outside 1 to 3 does nothing here but still clears the pending state below.
            switch (requestCode) {
                case 1:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * The max age is in milliseconds; callers pass DateUtils.DAY_IN_MILLIS (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The LOAD action asks the manager to read Audio283216_playlist.json. The answer reaches
        // PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads on to
        // expandPlaylist.
        Intent intent = new Intent("com.torletor.bestgymmusic.Audio283216.PlaylistManager.action.LOAD", null, this, Audio283216_PlaylistManager.class);
        intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.FILENAME", "Audio283216_playlist.json");
        intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Fills dialog 2 from a fetched item and its station metadata. It first clears
     * pendingTrackItem and trackInfoTask because the fetch is over. Then, on the main thread, it
     * removes progress dialog 3 and shows dialog 2. Artist, album and year stay blank on this
     * path; only the title, station lines and description are filled.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.pendingTrackItem = null;
        this.trackInfoTask = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio283216.this.removeDialog(3);
                    // A null metadata, or the object returned by TrackMetadata.empty(), counts as
                    // no station data. The check compares references, not contents.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineEnding = System.getProperty("line.separator");
                        // A subtitle goes under the title after a blank line: title S with
                        // subtitle U gives S, two line breaks, then U.
                        if (metadata.getSubtitle().length() > 0) {
                            Audio283216.this.trackInfoTitle = item.title + lineEnding + lineEnding + metadata.getSubtitle();
                        } else {
                            Audio283216.this.trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        Audio283216.this.trackInfoShoutcast = (metadata.online != 0 ? Audio283216.this.getString(R.string.metadata_status_online) : Audio283216.this.getString(R.string.metadata_status_offline))
                                + lineEnding + Audio283216.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineEnding + Audio283216.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineEnding + Audio283216.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineEnding + Audio283216.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Audio283216.this.trackInfoTitle = item.title;
                        Audio283216.this.trackInfoShoutcast = "";
                    }

                    Audio283216.this.trackInfoArtist = "";
                    Audio283216.this.trackInfoAlbum = "";
                    Audio283216.this.trackInfoYear = "";
                    Audio283216.this.trackInfoDescription = item.description;
                    Audio283216.this.trackInfoScrollY = 0;
                    Audio283216.this.showingTrackInfo = true;
                    Audio283216.this.showDialog(2);
                    Audio283216.this.isNewHtml(item.url);
                }
            });
        }

    }

    /**
     * Applies a shuffle mode to both playlists and stores it under PLAYLIST_MODE, where
     * getShuffleMode reads it back. SHUFFLE always reorders the local playlist. The service's
     * playlist is reordered only when matchesContents reports that it differs from the local one,
     * so a list equal to the local one is not shuffled a second time. The indicator is then
     * redrawn and the optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistsAreEqual = this.playlist != null && audioServicePlaylist.matchesContents(this.playlist);
                if (!playlistsAreEqual) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = this.getSharedPreferences("com.torletor.bestgymmusic.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle icon and dim it. SHUFFLE only changes the
     * tint to the active colour and keeps whatever icon is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Unlike shuffle, the service learns the new mode through its own setRepeatMode rather than
     * through a change to its playlist. The mode is stored under REPEAT_MODE in the same
     * preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.torletor.bestgymmusic.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS both use the plain repeat icon
     * and differ only in tint, which is inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * One listener serves both buttons, so it must switch on which button was pressed. The cancel
     * listener covers back presses and outside taps, which bypass the buttons.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this screen's playlist; if the service plays another playlist, play stays
     * visible here. The buttons are looked up lazily because the fields may still be null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isActivePlayer = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isActivePlayer) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isActivePlayer) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for any non-null url other than lastBadHtml; a null url always gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * On OK it opens the system write-settings screen for this package with request code 50, and
     * onActivityResult then resumes through requestSoundPermission. Cancel, dismissal or back
     * clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio283216.this.pendingRequestCode = -1;
                        Audio283216.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torletor.bestgymmusic"));
                        Audio283216.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio283216.this.pendingRequestCode = -1;
                        Audio283216.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio283216.this.pendingRequestCode = -1;
                Audio283216.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the player service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist activePlaylist = this.audioService.getPlaylist();
            // A service that holds no playlist simply receives the new one below.
            if (activePlaylist != null) {
                Playlist.beginSync();
                // When the service holds a playlist other than this screen's instance, the new one
                // is handed over only if isSamePlaylist matches. Otherwise the method returns and
                // the service keeps what it plays.
                if (!activePlaylist.isSameAs(this.playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The active index is trusted only if its item equals the service's current
                    // item. Otherwise that item is looked up in the new playlist, first as an item
                    // and then by url. Example: the service plays a track that now sits at index 6
                    // of the new list, so index 6 becomes current.
                    int activeTrackIndex = activePlaylist.getCurrentIndex();
                    if (activeTrackIndex == -1 || !AudioItem.isSameItem(activePlaylist.getItem(activeTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            activeTrackIndex = newPlaylist.indexOf(audioItem);
                            if (activeTrackIndex == -1) {
                                activeTrackIndex = newPlaylist.indexOf(audioItem.url);
                            }
                        } else {
                            activeTrackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(activeTrackIndex)) {
                        newPlaylist.setCurrentIndex(activeTrackIndex);
                    }
                }

                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast is created lazily and reused, so a new message replaces the one on screen
     * instead of waiting behind it. Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }

    }

    /**
     * With -1, the active color comes from the toolbar theme's text color, if the theme attribute
     * resolves. Otherwise the given text color is used as is. The inactive color starts equal to the
     * active one and is replaced by the theme's secondary color when available.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeResId = ThemeAttributes.getToolbarTheme(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeAttributes.getThemeColor(ThemeAttributes.getTheme(this, themeResId));
            }
        } else {
            this.activeColor = toolbarTextColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeResId = ThemeAttributes.getToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.inactiveColor = ThemeAttributes.blendColor(ThemeAttributes.getTheme(this, toolbarThemeResId), this.activeColor);
        }

        // Play, pause, previous, next, the title and both time labels always take the active
        // colour; only the two mode indicators can be dimmed.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat take the active colour while their mode is on, as
        // updateShuffleIndicator and updateRepeatIndicator tint them.
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? this.activeColor : this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.getRepeatMode() == Playlist.RepeatMode.OFF ? this.inactiveColor : this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid, that the track is not a live stream, and that a ringtone is set only on a
     * device with telephony. The first failure ends in a long toast. If every check passes,
     * SetRingtoneService receives the item, the playlist folder and the type; SetRingtoneReceiver
     * listens for its RINGTONE_SET and ERROR actions.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem audioItem;
            if (this.playlist != null) {
                audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.stream.isLive()) {
                        // getRingtoneTypeName names the sound kind for the message and throws for
                        // any type other than the three RingtoneManager ones.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torletor.bestgymmusic.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.torletor.bestgymmusic.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.torletor.bestgymmusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the label up on first use; if no view is found, the text is dropped without error.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }

    }

    /**
     * Selects trackIndex in the local playlist, hands the playlist to the service with autoplay
     * off, and sends the play action with TRACK_INDEX. If the adapter has no item at that index,
     * or there is no service, nothing is sent, although the local selection has already moved.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.torletor.bestgymmusic.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing titleView makes the next updateSeekBar look the view up again and show the
            // service's now-playing text.
            this.titleView = null;
            // When no connection exists yet, the play intent also serves as the bind intent.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    private void setCurrentTimeText(String currentTimeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }

    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * statusText keeps the last title even when no view exists. onSaveInstanceState stores it, and
     * the Stopped and now-playing handlers compare it with the no_track text.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Publishes an empty descriptor for this playlist id, with the current modes and this class
     * name, through the manager's static current-playlist slot. It then starts EXPAND with the
     * four resource arrays and the same json file name that loadPlaylist uses, asking for a save
     * afterwards. The manager answers with PLAYLIST_EXPANDED or ERROR, and until then the refresh
     * action stays expanded.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torletor.bestgymmusic.Audio283216.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio283216_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio283216/playlist_768043_584538_283216";
        expander.policy = Playlist.Policy.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio283216_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283216_track_files);
        intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283216_track_titles);
        intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283216_track_descriptions);
        intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283216_track_types);
        intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.FILENAME", "Audio283216_playlist.json");
        intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the existing
     * adapter is kept. It scrolls to the saved listIndex row, may start track 0 when a refresh is
     * pending, and begins a cache sync.
     */
    private void setupPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio283216);
                this.recyclerView.setAdapter(newAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlistRefreshPending && this.playlist != null && this.audioService != null) {
                boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this means the service is stopped, or it is paused
                // on a different playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(0);
                }

                this.playlistRefreshPending = false;
            }

            this.startCacheSync();
        }

    }

    /**
     * The stored value decides the mode, with OFF as its default when nothing is stored. A stored
     * name that is not a RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.torletor.bestgymmusic.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getSavedRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default; an unknown stored
     * name also throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.torletor.bestgymmusic.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getSavedShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row under listIndex, which setupPlaylistView reads back,
     * together with the playlist's playback state and current index, in this activity's own
     * preferences. When no row is fully visible the call returns -1, and 0 is stored instead.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Shared test for whether the service's playlist counts as this screen's. The seek bar, the
     * previous and next buttons and the player broadcasts all act only while it holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from Android M, so earlier versions return true without
     * asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * telephony. The result hides the ringtone entry and blocks the ringtone action.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            } else {
                hasPhone = true;
            }
        }

        return hasPhone;
    }

    /**
     * Expands the refresh action now if the menu item exists; otherwise it only records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Clears progressPending even without a menu item, so a later menu creation does not expand
     * the action again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Finds the seek bar again on every call because onStop clears the field. The bar is enabled
     * only while the service plays this playlist: max becomes the duration, the labels show
     * position and duration, and the once-a-second progressUpdater starts if the service is
     * playing. A new change listener is set on every call. Otherwise the bar is disabled and keeps
     * its last values.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }

                    int playbackPosition = this.audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    if (playbackPosition != -1) {
                        this.seekBar.setProgress(playbackPosition);
                        this.setCurrentTimeText(TimeFormat.format(playbackPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set from code also fires this
                        // listener and is ignored here.
                        if (fromUser && Audio283216.this.audioService != null) {
                            if (Audio283216.this.isPlayingCurrentPlaylist()) {
                                Audio283216.this.audioService.seekTo(progress);
                            }

                            Audio283216.this.setCurrentTimeText(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The playlist travels through the same static slot that expandPlaylist uses, and it is set
     * before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.torletor.bestgymmusic.Audio283216.PlaylistManager.action.SAVE", null, this, Audio283216_PlaylistManager.class);
        intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.FILENAME", "Audio283216_playlist.json");
        Audio283216_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative indices from the adapter are ignored; any other index plays that track through
     * playTrack.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            this.playTrack(index);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry's item id is the track index and its group id is the action: 6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share. onContextItemSelected switches on the group and reads the
     * index back from the id. An invalid index adds nothing, while a null item still gets the
     * sound and share entries under a generic header.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio283216_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now granted and a sound
     * action is pending, the flow continues with the storage permission step; if access was
     * refused, the action is dropped. super still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestSoundPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play hands this playlist to the service and starts at its
     * current index, or at 0 without a playlist; pause and stop only send actions. Previous and
     * next go to the service only while it plays this playlist; otherwise they move the local
     * selection and redraw the list. Shuffle toggles between its two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.torletor.bestgymmusic.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.torletor.bestgymmusic.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapterPrev = this.recyclerView.getAdapter();
                    if (adapterPrev != null) {
                        adapterPrev.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapterNext = this.recyclerView.getAdapter();
                    if (adapterNext != null) {
                        adapterNext.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * An item id of -1 marks an entry that is not tied to a track, and it goes to super. Otherwise
     * the id is the track index and the group picks the action. Sound actions need write-settings
     * access first and storage permission second. Groups 11 to 19 handle cache and playback: 11
     * and 12 download with and without autoplay, 13 cancels, 14 and 15 play, 16 pauses, 17 stops,
     * 18 rewinds, 19 deletes the file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            returnValue = super.onContextItemSelected(item);
        } else {
            returnValue = true;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Example: choosing the alarm entry on row 5 arrives as group 3 with id 5,
                        // and calls requestSoundPermission(3, 5) once write access is granted.
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String trackDescription = this.getTrackDescription(audioItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // No fetch starts here. Showing dialog 3 makes onPrepareDialog start the fetch for
                // pendingTrackItem.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.stream.isLive();
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        // Live streams and items that are not downloadable are never queued.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            Intent intent;
                            // A bound cache service is called directly; otherwise an intent starts
                            // the service with the same request. The third argument corresponds to
                            // the AUTOPLAY extra used in the intent.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url, false, true);
                            } else {
                                intent = new Intent("com.torletor.bestgymmusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torletor.bestgymmusic.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.torletor.bestgymmusic.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            Intent intent;
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url, false, false);
                            } else {
                                intent = new Intent("com.torletor.bestgymmusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torletor.bestgymmusic.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.torletor.bestgymmusic.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(trackIndex);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(trackIndex);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playlistsAreEqual = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // Pause and stop act only on this playlist's current track while the
                        // service holds this playlist; any other row is ignored.
                        if (playlistsAreEqual && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playlistsAreEqual = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (playlistsAreEqual && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean rowsChanged = false;
                        boolean playlistsAreEqual = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // For the playing track, the player rewinds to 0 and the cached progress
                        // is reset. For any other row only the cached progress is reset, and only
                        // when the cache service is bound. Rows are redrawn only if something
                        // changed.
                        if (playlistsAreEqual && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                String trackUri = this.playlist.getUrlAt(trackIndex);
                                this.cacheService.setProgress(trackUri, 0);
                            }

                            rowsChanged = true;
                        } else if (this.cacheService != null) {
                            String trackUri = this.playlist.getUrlAt(trackIndex);
                            this.cacheService.setProgress(trackUri, 0);
                            rowsChanged = true;
                        }

                        if (rowsChanged) {
                            RecyclerView.Adapter adapterFinished = this.recyclerView.getAdapter();
                            if (adapterFinished != null) {
                                adapterFinished.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            Intent intent;
                            if (this.cacheService != null) {
                                this.cacheService.deleteFile(audioItem.url);
                            } else {
                                intent = new Intent("com.torletor.bestgymmusic.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torletor.bestgymmusic.extra.FROM_URI", audioItem.url);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    returnValue = super.onContextItemSelected(item);
            }
        }

        return returnValue;
    }

    /**
     * Inflates the control bar and wires its six buttons to onClick, sets up the list, and
     * restores the saved dialog and menu state. Then it gets the playlist: while the manager is
     * still loading or expanding it waits for the broadcast; otherwise an expandable playlist is
     * loaded through the manager, and a plain one is built from resources at once. The services
     * are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio283216_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton navButton = (ImageButton) this.findViewById(R.id.prev);
        if (navButton != null) {
            navButton.setOnClickListener(this);
        }

        navButton = (ImageButton) this.findViewById(R.id.next);
        if (navButton != null) {
            navButton.setOnClickListener(this);
        }

        ImageButton indicatorButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        indicatorButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, since recyclerView is used here and later without
        // a null check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appColor == -1) {
            this.appColor = AppUtils.getAppColor(this);
        }

        // A pending fetch, or an info dialog that was open before recreation, forces the playlist
        // load to use a max age of 0 instead of 24 hours.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            } else {
                trackInfoPending = this.showingTrackInfo;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.playlistRefreshPending = false;
        // A load or expansion started earlier is still running, and its broadcast will deliver the
        // playlist, so none is started here. Only a fresh start computes playlistExpandable and
        // refreshNeeded; a restore has already brought them back from the bundle.
        if (Audio283216_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio283216_track_types, R.array.Audio283216_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Audio283216_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio283216_track_types, R.array.Audio283216_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once, with no round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio283216/playlist_768043_584538_283216";
                Playlist.PlaylistExpander filledExpander = expander.withResources(this, R.array.Audio283216_track_files, R.array.Audio283216_track_titles, R.array.Audio283216_track_descriptions, R.array.Audio283216_track_types);
                filledExpander.policy = Playlist.Policy.AUTOMATIC;
                filledExpander.shuffleMode = this.getShuffleMode();
                filledExpander.repeatMode = this.getRepeatMode();
                filledExpander.className = this.getClass().getName();
                this.playlist = filledExpander.build();
                this.setupPlaylistView();
            }
        }

        // The hardware volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme; onToolbarSwatchReady
        // may apply them again later with a concrete text colour.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details from the trackInfo fields. Dialog 3 is an indeterminate
     * progress dialog shown during the fetch. Any other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio283216.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio283216.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling dialog 3 aborts the fetch and removes the dialog so it is
                        // built fresh next time. If no task is running, cancelling does nothing
                        // more.
                        if (Audio283216.this.trackInfoTask != null) {
                            Audio283216.this.trackInfoTask.cancel(true);
                            Audio283216.this.trackInfoTask = null;
                            Audio283216.this.pendingTrackItem = null;
                            Audio283216.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The refresh item is kept only when refreshNeeded holds, which onCreate sets for expandable
     * playlists, and a show request made before the menu existed is applied here. Depending on
     * shareMenuEnabled, the share item is either forced into the toolbar or removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops references. Unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Items that set returnValue to true end here. All others reach super, including the two
     * shuffle items and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                returnValue = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                returnValue = true;
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    returnValue = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    returnValue = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    returnValue = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                break;
            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the url of a remote item. Without a track it describes the playlist's
            // current item, and with nothing at all it names the app. Example: now-playing text N
            // with a remote item at url U gives the listening_to text for N, a space, then U.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getTrackDescription(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                returnValue = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                returnValue = true;
        }

        return returnValue || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and playback state are saved on every pause, so setupPlaylistView can
     * scroll back after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it refills the view from the fields;
     * for dialog 3 it starts the kind of fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                this.prepareTrackInfoView();
            }
        } else if (id == 3) {
            // A live stream fetches station metadata from its uri, unless isNewHtml rejects it. In
            // that case the info is shown from the item alone.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.stream.isLive()) {
                    if (this.isNewHtml(audioItem.url)) {
                        MetadataTask metadataTask = new MetadataTask(new Audio283216_TrackMetadataCallback(this, audioItem));
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.url});
                    } else {
                        this.mainHandler.post(new Audio283216_ShowTrackInfoRunnable(this, audioItem));
                    }
                } else {
                    // Bundled tracks are read from the app's assets, inside the playlist folder
                    // when one is set: folder audio and url a.mp3 give audio/a.mp3, while a null
                    // or empty folder uses the url alone.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio283216_TrackInfoLoadedCallback(this, audioItem));
                        this.trackInfoTask = assetTask;

                        try {
                            String trackUri = audioItem.url;
                            String folder = this.playlist.folder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Audio283216_TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        // Every other non-live track has its details fetched from its url.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio283216_TrackInfoLoadedCallback(this, audioItem));
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.url});
                    }
                }
            } else if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio283216.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Sets every track info field to "" and the scroll offset to 0.
     */
    void resetTrackInfo() {
        this.trackInfoTitle = "";
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = "";
        this.trackInfoScrollY = 0;
    }

    /**
     * Brings the info dialog back to its top.
     */
    void refreshTrackInfoView() {
        this.trackInfoScrollY = 0;
        View view = this.trackInfoView != null ? this.trackInfoView.findViewById(R.id.scrollview) : null;
        if (view != null) {
            view.scrollTo(0, 0);
        }
    }

    /**
     * Copies the trackInfo fields into dialog 2's view. Artist, album, year, station and
     * description each have a heading, a separator and a text. All three are shown when the value
     * is non-empty and set to GONE otherwise, so empty sections take no space. An empty title
     * shows track_has_no_title instead.
     */
    void prepareTrackInfoView() {
        if (this.trackInfoView == null) {
            return;
        }

        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                titleText.setText(this.trackInfoTitle);
            } else {
                titleText.setText(this.getString(R.string.track_has_no_title));
            }
        }

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistSeparator = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistSeparator != null) {
                artistSeparator.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
                artistText.setText(this.trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }

            if (artistSeparator != null) {
                artistSeparator.setVisibility(View.GONE);
            }

            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumSeparator = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }

            if (albumSeparator != null) {
                albumSeparator.setVisibility(View.VISIBLE);
            }

            if (albumText != null) {
                albumText.setText(this.trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }

            if (albumSeparator != null) {
                albumSeparator.setVisibility(View.GONE);
            }

            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearSeparator = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }

            if (yearSeparator != null) {
                yearSeparator.setVisibility(View.VISIBLE);
            }

            if (yearText != null) {
                yearText.setText(this.trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }

            if (yearSeparator != null) {
                yearSeparator.setVisibility(View.GONE);
            }

            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastSeparator = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if (shoutcastSeparator != null) {
                shoutcastSeparator.setVisibility(View.VISIBLE);
            }

            if (shoutcastText != null) {
                shoutcastText.setText(this.trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }

            if (shoutcastSeparator != null) {
                shoutcastSeparator.setVisibility(View.GONE);
            }

            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        }

        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionSeparator = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }

            if (descriptionSeparator != null) {
                descriptionSeparator.setVisibility(View.VISIBLE);
            }

            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The saved scroll offset is applied in a post, so it runs after the new text has
                // been laid out. It is restored only when a description is present.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio283216.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }

            if (descriptionSeparator != null) {
                descriptionSeparator.setVisibility(View.GONE);
            }

            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each time the menu opens, it checks the submenu entries that match the stored shuffle and
     * repeat modes, so changes made through the indicators appear here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int shuffleMenuId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuId = R.id.shuffle_mode_off;
                }

                item = submenu.findItem(shuffleMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int repeatMenuId;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                }

                item = submenu.findItem(repeatMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestSoundPermission and map to ringtone, notification and alarm. A
     * refusal, or the empty result of an interrupted request, does nothing. The pending state is
     * cleared for every code, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When the user comes back, an expandable playlist is refreshed according to the manager's
     * stored status. An expanded playlist is expanded again, and a saved one is reloaded with a
     * one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Audio283216_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * retainingInstance is true only between this call and the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and menu state that onCreate restores. The scroll offset is read from the
     * live view only while dialog 2 is showing; otherwise the key is left out and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the player and cache services unless they are already bound or
     * requested, registers the three receivers and updates the seek bar. The player bind completes
     * later in onServiceConnected, which runs updateSeekBar again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            intent = new Intent("com.torletor.bestgymmusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torletor.bestgymmusic.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Once connected, cacheConnection loads the cache file and starts a sync pass.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.torletor.bestgymmusic.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torletor.bestgymmusic.broadcast.STATE_CHANGED");
            filter.addAction("com.torletor.bestgymmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torletor.bestgymmusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.torletor.bestgymmusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.torletor.bestgymmusic.broadcast.ERROR");
            // An intent matches this filter when it carries no category or only DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torletor.bestgymmusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torletor.bestgymmusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torletor.bestgymmusic.Audio283216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torletor.bestgymmusic.Audio283216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torletor.bestgymmusic.Audio283216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torletor.bestgymmusic.Audio283216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torletor.bestgymmusic.Audio283216.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync pass, unbinds both services, unregisters the three receivers,
     * and drops cached views so the next start finds them again. The audioService reference itself
     * is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio283216_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind that was requested but never connected is unbound too, since bindService
        // registered the connection either way.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the playlist from the static slot,
     * NOT_LOADED falls back to expanding from resources, and an expansion error ends the refresh
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torletor.bestgymmusic.Audio283216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updatePlayer is true when the service had no playlist, or one matching the
                // playlist shown before this load. Only then is the new playlist pushed to the
                // service further down.
                boolean updatePlayer = Audio283216.this.audioService != null && (Audio283216.this.audioService.getPlaylist() == null || Audio283216.this.audioService.getPlaylist().isSamePlaylist(Audio283216.this.playlist));
                Playlist.RepeatMode repeatMode = Audio283216.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio283216.this.getShuffleMode();
                Playlist loadedPlaylist = Audio283216_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio283216.this.playlist = loadedPlaylist;
                    // The modes stored in preferences override whatever the loaded file held.
                    Audio283216.this.playlist.repeatMode = repeatMode;
                    Audio283216.this.playlist.shuffleMode = shuffleMode;
                    // The service's old playlist was captured in updatePlayer before this.playlist
                    // was replaced. That check has to run first because it compares the service's
                    // playlist with the playlist the activity showed before the load. Evaluated
                    // after the assignment, it would compare against the freshly loaded list
                    // instead.
                    Audio283216.this.syncServicePlaylist(Audio283216.this.playlist);
                    Audio283216.this.setupPlaylistView();
                    Audio283216.this.updateShuffleIndicator(Audio283216.this.getShuffleMode());
                    Audio283216.this.updateRepeatIndicator(Audio283216.this.getRepeatMode());
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    Audio283216.this.savePlaylist();
                    if (updatePlayer) {
                        Audio283216.this.audioService.setPlaylist(Audio283216.this.playlist);
                        Audio283216.this.audioService.startIndex = 0;
                    }

                    Audio283216.this.updateSeekBar();
                    // A paused service on this playlist starts the blinking time label again.
                    if (Audio283216.this.audioService != null && Audio283216.this.isPlayingCurrentPlaylist() && Audio283216.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio283216.this.blinker != null) {
                        Audio283216.this.blinker.start();
                    }
                }
            } else {
                if ("com.torletor.bestgymmusic.Audio283216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No stored playlist could be loaded, so it is built by expansion, and
                    // PLAYLIST_EXPANDED follows.
                    Audio283216.this.expandPlaylist();
                } else if ("com.torletor.bestgymmusic.Audio283216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean updatePlayer = Audio283216.this.audioService != null && (Audio283216.this.audioService.getPlaylist() == null || Audio283216.this.audioService.getPlaylist().isSamePlaylist(Audio283216.this.playlist));
                    Playlist.RepeatMode repeatMode = Audio283216.this.getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = Audio283216.this.getShuffleMode();
                    Playlist expandedPlaylist = Audio283216_PlaylistManager.getCurrentPlaylist();
                    if (expandedPlaylist != null) {
                        Audio283216.this.playlist = expandedPlaylist;
                        Audio283216.this.playlist.repeatMode = repeatMode;
                        Audio283216.this.playlist.shuffleMode = shuffleMode;
                        Audio283216.this.syncServicePlaylist(Audio283216.this.playlist);
                        Audio283216.this.setupPlaylistView();
                        Audio283216.this.updateShuffleIndicator(Audio283216.this.getShuffleMode());
                        Audio283216.this.updateRepeatIndicator(Audio283216.this.getRepeatMode());
                        if (updatePlayer) {
                            Audio283216.this.audioService.setPlaylist(Audio283216.this.playlist);
                            Audio283216.this.audioService.startIndex = 0;
                        }
                    }

                    // The refresh action ends whether or not a playlist came back.
                    Audio283216.this.hideRefreshAction();
                } else {
                    if ("com.torletor.bestgymmusic.Audio283216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        ;
                    } else if ("com.torletor.bestgymmusic.Audio283216.PlaylistManager.broadcast.ERROR".equals(action)) {
                        // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
                        // IllegalArgumentException. Only ERROR_EXPANDING is acted on.
                        String value = intent.getStringExtra("com.torletor.bestgymmusic.PlaylistManager.extra.STATUS");
                        if (value != null) {
                            PlaylistStatus status = PlaylistStatus.valueOf(value);
                            switch (status) {
                                case ERROR_EXPANDING:
                                    Audio283216.this.hideRefreshAction();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts in the controls, but only while the service plays this screen's
     * playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio283216.this.isPlayingCurrentPlaylist()) {
                if ("com.torletor.bestgymmusic.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.torletor.bestgymmusic.extra.STATE");
                    // STATE must be present and name a PlaybackState constant. A missing extra
                    // makes valueOf throw NullPointerException, and an unknown name makes it throw
                    // IllegalArgumentException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Stopped:
                            if (Audio283216.this.seekBar == null) {
                                Audio283216.this.seekBar = (SeekBar) Audio283216.this.findViewById(R.id.seekbar);
                            }

                            if (Audio283216.this.seekBar != null) {
                                Audio283216.this.seekBar.setProgress(0);
                            }

                            Audio283216.this.setCurrentTimeText("0:00");
                            Audio283216.this.updatePlayPauseButtons(false);
                            if (Audio283216.this.blinker != null && Audio283216.this.currentTimeView != null) {
                                Audio283216.this.blinker.stop();
                                Audio283216.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop the title is cleared unless it already shows the no_track
                            // text.
                            if (Audio283216.this.statusText != null && !Audio283216.this.statusText.equals(Audio283216.this.getString(R.string.no_track))) {
                                Audio283216.this.setTitleText("");
                            }
                            break;
                        case Playing:
                            // Playing runs updateSeekBar again to set the max and restart the
                            // once-a-second progress updates.
                            Audio283216.this.updateSeekBar();
                            Audio283216.this.updatePlayPauseButtons(true);
                            if (Audio283216.this.blinker != null && Audio283216.this.currentTimeView != null) {
                                Audio283216.this.blinker.stop();
                                Audio283216.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (Audio283216.this.audioService != null) {
                                Audio283216.this.setTitleText(Audio283216.this.audioService.getNowPlayingText());
                            }

                            Audio283216.this.updatePlayPauseButtons(true);
                            if (Audio283216.this.blinker != null && Audio283216.this.currentTimeView != null) {
                                Audio283216.this.blinker.stop();
                                Audio283216.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio283216.this.seekBar != null) {
                                Audio283216.this.seekBar.setProgress(0);
                            }

                            Audio283216.this.setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            Audio283216.this.updatePlayPauseButtons(false);
                            if (Audio283216.this.blinker != null) {
                                Audio283216.this.blinker.start();
                            }
                    }

                    RecyclerView.Adapter adapter = Audio283216.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.torletor.bestgymmusic.broadcast.POSITION_CHANGED".equals(action)) {
                    // A seek reported by the service moves the bar and the label only if the seek
                    // bar has already been found.
                    if (Audio283216.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.torletor.bestgymmusic.extra.SEEK_POSITION", 0);
                        Audio283216.this.seekBar.setProgress(seekPosition);
                        Audio283216.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.torletor.bestgymmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.torletor.bestgymmusic.extra.NOW_PLAYING_TEXT");
                    // Example: empty text becomes the no_track text. Non-empty text arriving while
                    // the service is Stopped becomes "" unless the title already reads no_track.
                    if (trackTitle != null && trackTitle.length() != 0) {
                        if (Audio283216.this.audioService != null && Audio283216.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio283216.this.statusText != null && !Audio283216.this.statusText.equals(Audio283216.this.getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = Audio283216.this.getString(R.string.no_track);
                    }

                    Audio283216.this.setTitleText(trackTitle);
                } else if ("com.torletor.bestgymmusic.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if ("com.torletor.bestgymmusic.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.torletor.bestgymmusic.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio283216.this.setTitleText(errorMessage);
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torletor.bestgymmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.torletor.bestgymmusic.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Walks the owner's playlist on a background thread and reconciles cache entries: a downloaded
     * entry whose file check fails is marked not downloaded. With the player service present, it
     * also starts queued downloads when autoDownload allows, stops PLAYING or STREAMING entries
     * that are not the current track, and marks the current track STREAMING, PLAYING or PAUSED. It
     * returns whether anything changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by startCacheSync before execute; the task reads all activity state through this
         * field.
         */
        Audio283216 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                // Connectivity is read once per pass, not once per track.
                boolean onWifi = ConnectivityUtils.isWifiConnected();
                boolean autoDownload = ConnectivityUtils.canDownloadOnMobile();
                if (this.owner.audioService != null) {
                    boolean playlistsAreEqual = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // A track counts as current only when the service plays this playlist.
                    // Otherwise every item is compared with the AudioItem.none() placeholder.
                    AudioItem currentAudioItem = playlistsAreEqual ? this.owner.audioService.getCurrentItem() : AudioItem.none();
                    int trackCount = this.owner.playlist.size();

                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
                        AudioItem playlistItem = this.owner.playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String trackUri = playlistItem.url;
                            boolean isCurrentTrack = playlistItem.matches(currentAudioItem);
                            if (this.owner.cacheService.contains(trackUri)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = onWifi && this.owner.cacheService != null
                                        && trackUri != null && trackUri.length() > 0
                                        && new File(this.owner.cacheService.getFilePath(trackUri)).exists();
                                    if (!cacheFileExists) {
                                        this.owner.cacheService.setDownloaded(trackUri, false);
                                        cacheUpdated = true;
                                    }
                                }

                                CacheItem.Status checkState = cacheItem.state;
                                if (autoDownload && checkState == CacheItem.Status.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.stream.isLive()) {
                                        this.owner.cacheService.download(playlistItem.url, false, false);
                                    }
                                } else if (checkState == CacheItem.Status.PLAYING || checkState == CacheItem.Status.STREAMING) {
                                    // Example: with the service streaming track 1 of this
                                    // playlist, a leftover PLAYING entry for track 0 becomes
                                    // STOPPED and track 1 becomes STREAMING. The pass returns true
                                    // and the list is redrawn.
                                    if (!playlistsAreEqual || !isCurrentTrack) {
                                        this.owner.cacheService.setStatus(trackUri, CacheItem.Status.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }

                            // The current track's status is set whether or not the cache already
                            // held an entry for it.
                            if (playlistsAreEqual && isCurrentTrack) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setStatus(trackUri, CacheItem.Status.STREAMING);
                                    } else {
                                        this.owner.cacheService.setStatus(trackUri, CacheItem.Status.PLAYING);
                                    }

                                    cacheUpdated = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setStatus(trackUri, CacheItem.Status.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the downloaded check runs, and the playing
                    // states are left untouched.
                    int trackCount = this.owner.playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
                        AudioItem playlistItem = this.owner.playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String trackUri = playlistItem.url;
                            if (this.owner.cacheService.contains(trackUri)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = onWifi && this.owner.cacheService != null
                                        && trackUri != null && trackUri.length() > 0
                                        && new File(this.owner.cacheService.getFilePath(trackUri)).exists();
                                    if (!cacheFileExists) {
                                        this.owner.cacheService.setDownloaded(trackUri, false);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is boxed to a Boolean for onPostExecute.
            return cacheUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds; a cancelled pass leaves
            // the list alone.
            Boolean cacheUpdated = (Boolean) result;
            if (!this.isCancelled() && cacheUpdated.booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
