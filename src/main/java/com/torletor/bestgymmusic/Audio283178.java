/*
 * Drives a playlist screen that lists tracks in a RecyclerView, plays them through a bound
 * AudioService and tracks cached downloads through a bound AudioCacheService. The list itself
 * comes from Audio283178_PlaylistManager, which this activity starts with LOAD, EXPAND and SAVE
 * intents and hears back from through PlaylistManagerReceiver broadcasts. onStart binds both
 * services and registers the receivers, and onStop undoes all of it, so service references and
 * cached views are only dependable between those two calls. Playback changes flow back through
 * AudioServiceReceiver and playbackConnection, which drive the seek bar, play/pause buttons, title
 * and blinking time. Shuffle and repeat modes live in one shared preferences file and are pushed
 * into both the local and the service playlists.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/*
 * Audio playlist activity.
 */
@SuppressWarnings("deprecation")
public class Audio283178 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean initialized = true;
	/**
	 * One checker shared by every instance; isParentReachable asks it whether the parent named
	 * "material" can be reached from this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// App color (-1 = not yet read)
	int appColor = -1;
	/**
	 * Set only by onToolbarSwatchReady when it receives a color other than -1, and applied there
	 * as the music controls background.
	 */
	private int toolbarColor;

	// Request codes for request permission callbacks
	private static final int RINGTONE_REQUEST_CODE = 1;
	/**
	 * These codes are also stored in pendingRequestCode, which onActivityResult hands back to
	 * setAsSound after the settings screen returns, so all three must stay distinct.
	 */
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;

	/**
	 * Arrives through onActivityResult from the system write-settings screen, not through
	 * onRequestPermissionsResult, so it lives in a separate channel from the three codes above.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	// Dialog identifiers
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Both ids go through showDialog, onCreateDialog and onPrepareDialog; the getting-info dialog
	 * starts the fetch and the track-info dialog shows its result.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Request code and argument of a pending permission request (-1 = none)
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist index chosen in the context menu, because the permission callbacks only
	 * carry the request code and need to know which track to use.
	 */
	private int pendingRequestArg = -1;

	/**
	 * The list bound to the adapter; it may be swapped for the service's copy on connect or for
	 * the manager's result on load or expand, and stays null until one of those paths supplies it.
	 */
	private Playlist playlist;
	private AudioCache cacheObserver;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One Toast is created lazily and reused, so a quick series of mode changes replaces the text
	 * of the visible toast instead of queueing several; null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both are created in onCreate and live for the whole activity; savePosition and setupAdapter
	 * read and restore the scroll position through layoutManager.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Mirrors whatever setTrackTitle last showed; it is saved in instance state and compared
	 * against the no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh action stays in the menu; it is true for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * replay it once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Non-null only after onCreateOptionsMenu kept the refresh action; the spinner helpers fall
	 * back to startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;

	private Toast toast = null;

	// Color to use for control buttons that indicate an "on" state
	private int selectedTint = 0xdfffffff;

	// Color to use for control buttons that indicate an "off" state
	private int normalTint = 0xdfffffff;

	// Audio service
	private AudioService audioService;
	/**
	 * serviceBound is set by the connect callback, while serviceBinding is set before bindService
	 * so onStart does not issue a second bind during a pending one; onStop clears both together.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers only when the field is null, and onStop unregisters and nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Set while the activity retains its instance across a configuration change
	private boolean retainingInstance;

	/**
	 * True when the track resources describe a list that must be expanded by the playlist manager;
	 * it is saved in instance state and gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	// Audio cache service
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * When true, the next playback-service connection or setupAdapter call starts track 0 and
	 * clears it; onCreate always resets it to false.
	 */
	private boolean refreshPending;

	// Context menu options
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Each flag both adds the matching entry in onCreateTrackContextMenu and gates the action in
	 * onContextItemSelected.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	// Show the share action in the toolbar
	private boolean shareActionEnabled = true;

	// Current visibility state of the blinking time display
	private boolean blinkVisible = false;

	/**
	 * The manager receives the file name and an age limit in milliseconds; callers pass 0 or 24
	 * hours. The outcome comes back later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMilliSecs) {
		// Start the playlist manager's load action
		Intent intent = new Intent(
			"com.torletor.bestgymmusic.Audio283178.PlaylistManager.action.LOAD",
			null, this, Audio283178_PlaylistManager.class);
		intent.putExtra(
			"com.torletor.bestgymmusic.PlaylistManager.extra.FILENAME",
			"Audio283178_playlist.json");
		intent.putExtra(
			"com.torletor.bestgymmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliSecs);
		startService(intent);
	}

	// Handler used to post dialog updates to the UI thread
	private final Handler handler = new Handler();
	/**
	 * Captured once in onCreate; stays -1 when no default display is available.
	 */
	private int displayRotation = -1;

	/**
	 * Lower-casing "Audio" and appending "_event" yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Track-info dialog state; all of these fields are written to the saved instance state so the
	 * dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched while the progress dialog is up; being non-null on
	 * restore makes onCreate load the playlist with a zero age limit.
	 */
	AudioItem pendingTrackInfoItem;

	// Most recently encountered bad HTML from metadata call
	volatile String lastBadHtml;

	/**
	 * Connection to the audio playback service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Reconciles the two playlists: when the service already holds a non-empty list that
		// isSamePlaylist matches, the activity adopts the service's instance so both share one
		// current index; when the service has none, it receives the local list. A different
		// non-empty service list is left untouched. startIndex and auto-play are reset in both
		// handover branches.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder and the service is taken from its
			// serviceReference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service resumes the blinking time display when the screen reconnects.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service's copy of the same playlist
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// The adapter must be switched too, otherwise rows would keep reading the
						// replaced local instance.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh requested before the service was available is carried out now by
				// starting the first track.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// Indicators are redrawn after the connection so the icons reflect the stored modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// After the cache file is loaded, a CacheStateTask reconciles each track's cache status;
		// it is kept in cacheStateTask so onStop can cancel it.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.loadCache("Audio283178_cache.dat");
			cacheStateTask = new CacheStateTask();
			cacheStateTask.activity = Audio283178.this;
			cacheStateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Builds "title (artist, album, year)" from whatever parts are non-empty, appends the URL for
	 * remote items, and falls back to the URL when there is no title; the result is always wrapped
	 * in the listening_to string, even when nowPlaying stays empty.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";
		String title = null;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				// Append artist, album and whatever else we have
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistExists = (artist != null) && (artist.length() > 0);
				boolean albumExists = (album != null) && (album.length() > 0);
				boolean yearExists = (year != null) && (year.length() > 0);
				// Example: title "Run", artist "Ana", no album, year "1999" gives "Run (Ana,
				// 1999)"; with none of the three present the parentheses are left out.
				if (artistExists || albumExists || yearExists) {
					title += " (";
					if (artistExists) {
						title += artist;
						if (albumExists) {
							title += ", " + album;
						}
						if (yearExists) {
							title += ", " + year;
						}
					} else {
						// Without an artist, album "Beats" and year "2001" give "Run (Beats,
						// 2001)".
						if (albumExists) {
							title += album;
							if (yearExists) {
								title += ", " + year;
							}
						} else {
							if (yearExists) {
								title += year;
							}
						}
					}
					title += ")";
				}
				// A remote item adds a space and its URL, e.g. "Run (Ana) http-url"; the space is
				// skipped only if title were empty, which cannot happen in this branch.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				nowPlaying = title;
			} else {
				// With no title, the URL alone is used; if both are empty, nowPlaying stays "" and
				// only the listening_to frame remains.
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Records the request so the permission callbacks can finish it, then either asks for storage
	 * permission and returns early, leaving the real work to onRequestPermissionsResult, or, when
	 * permission is already held, dispatches straight to setItemAsSound with the matching
	 * RingtoneManager type and clears the pending pair.
	 */
	private void setAsSound(int requestCode, int which) {
		pendingRequestCode = requestCode;
		pendingRequestArg = which;

		// Request the WRITE_EXTERNAL_STORAGE permission if we don't already have it
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the request is only sent after the user
			// presses OK in the explanation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need permission then request it again
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling clears the pending pair so a later callback cannot act on a
						// stale track index.
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode equals requestCode here, so the result lands
								// in the matching case of onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio283178.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, clickListener, cancelListener);
				return;
			} else {
				// Request the permission directly
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
				return;
			}
		}

		// Otherwise we already have permission and can proceed
		switch (requestCode) {
			// An unknown requestCode falls through every case and just clears the pending pair.
			case RINGTONE_REQUEST_CODE:
				setItemAsSound(which, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_REQUEST_CODE:
				setItemAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_REQUEST_CODE:
				setItemAsSound(which, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Cleared only after the work is started; the early returns above keep the pair for the
		// permission callback.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * The result only carries the code, so the track index comes from pendingRequestArg; unknown
	 * codes go to the base class, and the pending pair is cleared afterwards whether permission
	 * was granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case Audio283178.RINGTONE_REQUEST_CODE: {
				// An empty result array is treated the same as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case Audio283178.NOTIFICATION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case Audio283178.ALARM_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reset pending request arguments
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// We'll handle the toolbar UI
		setToolbarTitle(R.string.Audio283178_activity_title);

		// Initialize the audio control buttons if present in layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub; with NO_ID the inflated root keeps the id
		// from its own layout instead of taking one from the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are cached in fields here; updatePlayPauseButtons looks them up again if a field
		// is still null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Every control is optional; only those found get this activity as their click listener,
		// and onClick dispatches by view id.
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Initialize the list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that content changes never resize the view itself, so
		// updates skip a full layout pass.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks appColor as unread, so the lookup happens once per instance.
		if (appColor == -1) {
		    appColor = AppUtils.getAppColor(this);
		}

		// Restore previous state
		boolean itemIsPending = false;
		// Keys must match those written in onSaveInstanceState, including the "LastBad7Html"
		// spelling.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				// Track info was being retrieved when the activity was destroyed
				itemIsPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored text is written to statusText and pushed into the title view in one
			// step.
			if (null != (statusText = savedInstanceState.getString("StatusText"))) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
				.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		// When the manager is idle, an expandable list is loaded from its saved file and the
		// result arrives by broadcast, while a fixed list is built synchronously from the resource
		// arrays and bound to the adapter right away.
		if (!Audio283178_PlaylistManager.isLoadingOrExpanding(this)) {
			// Update the playlistExpandable flag
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio283178_track_types,
				R.array.Audio283178_track_files);

			// An expandable list is loaded from its saved copy; the saved copy may
			// be up to a day old unless track info was being shown or retrieved.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// A zero age limit is passed while track info is shown or being fetched; otherwise
				// the limit is 1000*60*60*24 = 86,400,000 ms, which still fits in an int.
				if (showingTrackInfo || itemIsPending) {
					maxAge = 0;
				} else {
					maxAge = 1000 * 60 * 60 * 24; // 24 hours
				}
				startPlaylistLoad(maxAge);
			} else {
				// Uses the same id, policy and mode settings as expandPlaylist, plus the title,
				// description and type arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio283178/playlist_768043_584538_283178";
				expander.withResources(
						this,
						R.array.Audio283178_track_files,
						R.array.Audio283178_track_titles,
						R.array.Audio283178_track_descriptions,
						R.array.Audio283178_track_types);
				expander.policy = Playlist.Policy.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				setupAdapter();
			}
		} else {
			// While the manager is busy, the expandable flag is only recomputed on a fresh start;
			// restored state already carries it. The pending result arrives through the receiver
			// registered in onStart.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio283178_track_types,
					R.array.Audio283178_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio283178_PlaylistManager.isExpanding(this)) {
				// Show the loading indicator for immediate feedback
				showRefreshSpinner();
			}
		}

		// Ensure that hardware audio buttons control the proper audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the ad view
		AdBannerHelper.load(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		// The rotation stays -1 if no display is returned.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Set default control colors
		applyThemeColors(-1);
	}

	/**
	 * Updates the seek bar progress and time according to the current playback position.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Polls the service once a second and reposts itself only while it reports playing, so the
		// loop ends by itself on pause or stop; updateSeekBar starts it again. A position of -1 is
		// shown as "0:00".
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Receives broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service's playlist is the one shown here, so
		 * another screen's playback cannot change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.torletor.bestgymmusic.broadcast.STATE_CHANGED".equals(action)) {
					// Broadcast indicating the service playback state changed
					String statusName = intent
						.getStringExtra("com.torletor.bestgymmusic.extra.STATE");
					intent.getIntExtra("com.torletor.bestgymmusic.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException when the STATE extra is missing.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusName);
					switch (state) {
					// The blink timer may have left the time hidden, so stopping it is paired with
					// forcing the view visible; progress restarts at zero for the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused is the only state that starts blinking; every other handled state
					// stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// seekBar is looked up again because onStop nulls it. The title is blanked
					// unless it already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Rows are redrawn so per-row play state matches the new service state.
					RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.torletor.bestgymmusic.broadcast.POSITION_CHANGED"
					.equals(action)) {
					// Broadcast indicating the playback position changed
					if (seekBar != null) {
						// The position in the extra is used directly as both progress and the
						// formatted current time; a missing extra gives 0.
						int position = intent
							.getIntExtra(
								"com.torletor.bestgymmusic.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.torletor.bestgymmusic.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
					// Empty text becomes no_track; a non-empty text arriving while the service is
					// stopped and the title shows something other than no_track is replaced by ""
					// so the stopped player keeps a blank title.
					String text = intent
						.getStringExtra("com.torletor.bestgymmusic.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText
							.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if ("com.torletor.bestgymmusic.broadcast.TRACK_CHANGED"
					.equals(action)) {
					// Broadcast indicating the playback track changed;
					// currently not handled
				} else if ("com.torletor.bestgymmusic.broadcast.ERROR".equals(action)) {
					// Error notification
					String message = intent
						.getStringExtra("com.torletor.bestgymmusic.extra.ERROR_MESSAGE");
					// A null error message leaves the title unchanged.
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torletor.bestgymmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.torletor.bestgymmusic.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Receives broadcasts from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Loaded and expanded lists replace the local one while keeping the stored shuffle and
		 * repeat modes. samePlaylist is computed before the swap: it is true when the service has
		 * no list or holds one matching the old local list, and false when there is no service, so
		 * the handover below only happens with a live service.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean samePlaylist = true;
			String action = intent.getAction();
			if ("com.torletor.bestgymmusic.Audio283178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				samePlaylist = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap so they carry over onto the new list.
				Playlist.RepeatMode oldRepeat = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();
				Playlist newList;
				if ((newList = Audio283178_PlaylistManager.getCurrentPlaylist()) != null) {
					playlist = newList;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;
					syncPlaylistWithService(playlist);
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back through the manager.
					savePlaylist();

					if (samePlaylist) {
						// Hand the new playlist to the service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A paused service keeps the time blinking after the list is replaced.
					if (audioService != null && isPlayingPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.torletor.bestgymmusic.Audio283178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start the expansion process if the loader couldn't do it
				expandPlaylist();
			} else if ("com.torletor.bestgymmusic.Audio283178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same pre-swap test as for a loaded list.
				samePlaylist = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeat = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();
				Playlist newList;
				if ((newList = Audio283178_PlaylistManager.getCurrentPlaylist()) != null) {
					playlist = newList;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;
					syncPlaylistWithService(playlist);
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist) {
						// Hand the new playlist to the service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager returned no list.
				hideRefreshSpinner();
			} else if ("com.torletor.bestgymmusic.Audio283178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.torletor.bestgymmusic.Audio283178.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for an unknown status name; only ERROR_EXPANDING changes the UI,
				// by hiding the spinner.
				String msg = intent
					.getStringExtra("com.torletor.bestgymmusic.PlaylistManager.extra.STATUS");
				if (msg != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(msg);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Copies the current track position of the service's playlist
	 * into the given playlist and hands it to the service.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// When the service already has a list, a list isSamePlaylist does not match makes the
		// method return early so the service keeps its own list. Otherwise the current index is
		// carried over: the old index is kept if it still points at the service's current item,
		// else that item is looked up in the new list by item and then by URL. Example: service
		// playing the track at 3, new list holds it at 5, so index 5 is set.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// beginSync is always called before the comparisons below.
				Playlist.beginSync();
				// Callers set the playlist field to newPlaylist first, so this compares the
				// service's list against the new one.
				if (!oldPlaylist.isSameAs(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(oldPlaylist.getItem(index),
						audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied even when the two lists are the same, so
				// savePosition later stores an up-to-date state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no list or the lists matched; the service then always
			// receives the new list with startIndex reset.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio283178_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	/**
	 * Each tick flips the current time between VISIBLE and INVISIBLE; blinkVisible only toggles
	 * when the view exists. Code that stops the timer also forces the view VISIBLE because a tick
	 * may have left it hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Expands the refresh action view when the menu is ready; otherwise the request is remembered
	 * and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is always cleared so a saved state cannot bring the spinner back after it was
	 * hidden.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Gives the manager a fresh base playlist built from the id and modes, then starts EXPAND with
	 * the resource array ids and file name, asking it to save afterwards; the result arrives as
	 * PLAYLIST_EXPANDED or ERROR. The intent is built on the application context.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.torletor.bestgymmusic.Audio283178.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Audio283178_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio283178/playlist_768043_584538_283178";
		expander.policy = Playlist.Policy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// Must run before startService so the base list is in place when the manager handles the
		// EXPAND intent.
		Audio283178_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
			"com.torletor.bestgymmusic.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio283178_track_files);
		intent.putExtra(
			"com.torletor.bestgymmusic.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio283178_track_titles);
		intent.putExtra(
			"com.torletor.bestgymmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio283178_track_descriptions);
		intent.putExtra(
			"com.torletor.bestgymmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio283178_track_types);
		intent.putExtra(
			"com.torletor.bestgymmusic.PlaylistManager.extra.FILENAME",
			"Audio283178_playlist.json");
		intent.putExtra(
			"com.torletor.bestgymmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);

		showRefreshSpinner();
	}

	/**
	 * -1 means derive the selected tint from the toolbar theme; when no toolbar theme exists,
	 * selectedTint keeps its previous value. normalTint is a blend of the toolbar theme and
	 * selectedTint, or equals selectedTint when there is no toolbar theme.
	 */
	private void applyThemeColors(int tintColor) {
		// Get the color to apply to various UI elements
		if (tintColor == -1) {
			int toolbarTheme = ThemeAttributes
				.getToolbarTheme(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				selectedTint = ThemeAttributes.getThemeColor(
					ThemeAttributes.getTheme(this, toolbarTheme));
			}
		} else {
			selectedTint = tintColor;
		}

		// Color for buttons is a blend of the play color and the toolbar color
		normalTint = selectedTint;
		int toolbarTheme = ThemeAttributes
			.getToolbarTheme(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			normalTint = ThemeAttributes.blendColor(
				ThemeAttributes.getTheme(this, toolbarTheme), selectedTint);
		}
		ImageView ib = (ImageView) findViewById(R.id.play);
		if (ib != null) {
			ib.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
		}
		ib = (ImageView) findViewById(R.id.pause);
		if (ib != null) {
			ib.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(selectedTint);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(selectedTint);
		}
		ib = (ImageView) findViewById(R.id.prev);
		if (ib != null) {
			ib.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
		}
		ib = (ImageView) findViewById(R.id.next);
		if (ib != null) {
			ib.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
		}

		ib = (ImageView) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			// Shuffle uses the selected tint only while SHUFFLE is on, and repeat uses it for any
			// mode except OFF, so active modes stand out.
			ib.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? selectedTint : normalTint, PorterDuff.Mode.SRC_IN);
		}

		ib = (ImageView) findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setColorFilter(getRepeatMode() == Playlist.RepeatMode.OFF ? normalTint : selectedTint, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(selectedTint);
		}
	}

	/**
	 * A -1 toolbar color leaves the controls background as it is; the text color goes to
	 * applyThemeColors, where -1 again means derive from the theme. Example: (-1, X) leaves the
	 * background and sets selectedTint to X.
	 */
	@Override
	protected void onToolbarSwatchReady(int newToolbarColor, int newToolbarTextColor) {
        // Save the new toolbar color
        if (newToolbarColor != -1) {
            toolbarColor = newToolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

		// Apply the new toolbar text color to the control button tints
		applyThemeColors(newToolbarTextColor);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the list position and playback snapshot even if the process is killed
		// after pausing.
		savePosition();
		// Cleared on every pause and set again only by onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read on every start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service
		if (!serviceBound && !serviceBinding) {
			// serviceBinding is set before bindService so an onStart during a pending bind cannot
			// bind twice.
			serviceBinding = true;
			Intent intent = new Intent("com.torletor.bestgymmusic.audio.action.START",
				null, this, AudioService.class);
			// The PLAYER_TYPE extra is always 0 here and in onClick.
			intent.putExtra("com.torletor.bestgymmusic.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.torletor.bestgymmusic.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register broadcast receivers
		if (audioServiceReceiver == null) {
			// These actions must match the ones checked in AudioServiceReceiver.onReceive; each
			// filter also adds CATEGORY_DEFAULT.
			IntentFilter filter = new IntentFilter("com.torletor.bestgymmusic.broadcast.STATE_CHANGED");
			filter.addAction("com.torletor.bestgymmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torletor.bestgymmusic.broadcast.POSITION_CHANGED");
			filter.addAction("com.torletor.bestgymmusic.broadcast.TRACK_CHANGED");
			filter.addAction("com.torletor.bestgymmusic.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torletor.bestgymmusic.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torletor.bestgymmusic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torletor.bestgymmusic.Audio283178.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torletor.bestgymmusic.Audio283178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torletor.bestgymmusic.Audio283178.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torletor.bestgymmusic.Audio283178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torletor.bestgymmusic.Audio283178.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the seek bar from whatever service reference is held; the connection callback
		// refreshes it again once the bind completes.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is saving or expanding so its own write is not
		// overlapped.
		if (playlistExpandable && !Audio283178_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel any pending background tasks
		if (cacheStateTask != null) {
			// Cancelling with interruption also stops the per-item loop at its next isCancelled
			// check.
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Disconnect from the audio service
		if (serviceBound || serviceBinding) {
	        // Unbinding also covers a bind that is still pending, which is why serviceBinding is
	        // part of the test.
	        unbindService(playbackConnection);
			serviceBound = serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Null out view references so they aren't leaked
		trackTitleView = null;
		// Both views are looked up again on demand by setTrackTitle and updateSeekBar; the time
		// views and buttons stay cached.
		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clean up pending items
		if (trackInfoTask != null) {
			// A running metadata fetch is cancelled and its pending item forgotten; audioService
			// is dropped last.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is written only when a fetch is in progress, which makes onCreate load
		// with a zero age limit.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is omitted and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		// Only expandable lists react: EXPANDED status triggers a fresh expansion, SAVED reloads
		// the saved copy with a 24 hour limit, and any other status does nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdBannerHelper.refresh();

			PlaylistStatus status = Audio283178_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(1000 * 60 * 60 * 24); // 24 hours
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty and a file exists at the
	 * path the cache service maps the URL to.
	 */
	private boolean isFileCached(String url) {
		return audioCacheService != null && url != null && url.length() > 0
			&& (new File(audioCacheService.getFilePath(url))).exists();
	}

	/**
	 * Task to check each track's cache status and adjust status during playback.
	 */
	final class CacheStateTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground reads this activity's fields from the
		 * background thread.
		 */
		Audio283178 activity;

		/**
		 * With a service, each cached track has its downloaded flag checked, a queued download
		 * started when mobile downloads are allowed, and a stale PLAYING or STREAMING status reset
		 * to STOPPED; the current track's status is then set from the service. Without a service
		 * only the downloaded flags are checked. Any change makes the result true.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean onWifi = ConnectivityUtils.isWifiConnected();
				boolean canDownloadOnMobile = ConnectivityUtils.canDownloadOnMobile();
				if (activity.audioService != null) {
					// When the service plays another list, AudioItem.none stands in for the
					// current item so no row matches it.
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playing? activity.audioService.getCurrentItem() : AudioItem.none();
					AudioCacheService audioCacheService = activity.audioCacheService;
					int count = activity.playlist.size();
					for (int i  = 0; i < count; i++) {
						// Checked once per item so a cancel from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;

							// Playlist item is (or was) possibly cached
							boolean isCurrentItem = item.matches(currentItem);
							if (audioCacheService.contains(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);

								// First, make sure the item's downloaded state is correct
								if (cacheItem.downloaded) {
									// A downloaded flag survives only when on Wi-Fi and the file
									// exists; for example, off Wi-Fi every downloaded flag is
									// cleared.
									if (onWifi && activity.isFileCached(url)) {
										// File exists
									} else {
										// Clear the downloaded state
										audioCacheService.setDownloaded(url, false);
										updated = true;
									}
								}

								// Next, see if the item's playback state needs to be updated
								CacheItem.Status state = cacheItem.state;
								// When a queued item is handled here, the stale-status check in
								// the else branch is skipped for it.
								if (canDownloadOnMobile && state == CacheItem.Status.QUEUED) {
									// Start the queued download
									if (item.isDownloadable() && !item.stream.isLive()) {
										audioCacheService.download(item.url, false, false);
									}
								} else {
									if (state == CacheItem.Status.PLAYING
										|| state == CacheItem.Status.STREAMING) {
										// A playing or streaming status is kept only for the
										// service's current item of this list.
										if (!playing || !isCurrentItem) {
											audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
											updated = true;
										}
									}
								}
							}

							// Is the item currently playing?
							if (playing && isCurrentItem) {
								// Sets STREAMING, PLAYING or PAUSED for the current item; a
								// stopped service changes nothing.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
										updated = true; // status text changed
									} else {
										audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
										updated = true; // status text changed
									}
								} else if (activity.audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
									updated = true; // status text changed
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are reconciled; statuses are
					// left unchanged.
					AudioCacheService audioCacheService = activity.audioCacheService;
					int count = activity.playlist.size();
					for (int i  = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;

							// Playlist item is (or was) possibly cached
							if (audioCacheService.contains(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);

								// Make sure the item's downloaded state is correct
								if (cacheItem.downloaded) {
									if (onWifi && activity.isFileCached(url)) {
										// File exists
									} else {
										// Clear the downloaded state
										audioCacheService.setDownloaded(url, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			// The boolean is boxed to Boolean, which onPostExecute unboxes.
			return updated;
		}

		/**
		 * Runs on the UI thread; rows are redrawn only when something changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private CacheStateTask cacheStateTask;

	private void updateSeekBar() {
		// The seek bar is looked up again on each call, which also restores the field after onStop
		// nulled it.
		if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
			// The seek bar is active only while the service plays this screen's list; otherwise it
			// is disabled and left unchanged.
			if (audioService != null && isPlayingPlaylist()) {
				// Audio service is running with playlist currently active:
				// set the active state of the seek bar
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only set when the view is not cached yet; playTrackAt nulls the
					// view to force this refresh.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int dur = audioService.getDuration();
					// An unknown duration of -1 shows as "0:00".
					if (dur != -1) {
						setTotalTimeText(TimeFormat.format(dur));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the one-second progress loop, which keeps reposting itself while
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						// Only user drags are acted on; seeking is sent to the service only while
						// it plays this list, but the time text follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
				});
				// Reconnects the play/pause visibility with the service's current state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disable the seek bar
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(
			"com.torletor.bestgymmusic.Audio283178.PlaylistManager.action.SAVE",
			null, this, Audio283178_PlaylistManager.class);
		intent.putExtra(
			"com.torletor.bestgymmusic.PlaylistManager.extra.FILENAME",
			"Audio283178_playlist.json");
		// The manager reads the list from this static holder, so it must be set before the SAVE
		// intent is sent.
		Audio283178_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its list, then scrolls to the index
	 * savePosition stored under "listIndex". A pending refresh plays track 0 when the service is
	 * stopped, or paused on a different list.
	 */
	private void setupAdapter() {

		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283178));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				int index = sharedPreferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (refreshPending && playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	private void savePosition() {
		// Get the topmost visible item and save it in the preferences
		if (layoutManager != null) {
			// Example: if row 7 is the first fully visible row, 7 is stored; an empty list gives
			// NO_POSITION, which is stored as 0.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				// List is empty (zero childCount)
				firstVisibleItem = 0;
			}

			// Save it to preferences
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						// The playback state name and current index are stored next to the scroll
						// index.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The running metadata fetch; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	MetadataLoadTask trackInfoTask;

	/**
	 * The handler was created with the activity on the main thread, so posting moves the dialog
	 * work there. The task and pending item are cleared first so a later cancel or restore does
	 * not act on a finished fetch.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Compared by identity against the shared empty metadata object; both null and
					// that object produce the title-only view.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String nl = System.getProperty("line.separator");
						if (metadata.getSubtitle().length() > 0) {
							// With a subtitle the title becomes the item title, a blank line, then
							// the subtitle, joined by the platform line separator.
							trackInfoTitle = item.title + nl + nl + metadata.getSubtitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero online value selects the online text; listener counts and
						// bitrate follow on separate lines.
						trackInfoShoutcast = (metadata.online != 0? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)) + nl
							+ getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners) + nl
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, year and album are blanked, so prepareTrackInfoView hides those
					// sections for this dialog.
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoAlbum = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.url);
				}
			});
		}
	}

	/**
	 * Sets the local current index, looks the item up through the adapter, hands the list to the
	 * service and sends its play action with the index. Nothing reaches the service when it is not
	 * connected or the adapter has no item at that index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Start playing the selected track in the service
			Intent intent = new Intent(
				audioService.getPlayAction(), null,
				Audio283178.this, audioService.getClass());
			intent.putExtra("com.torletor.bestgymmusic.extra.TRACK_INDEX",
				index);
			startService(intent);

			// Refresh the track info display
			trackTitleView = null;

			// Connect to the audio service if needed
			if (!serviceBound) {
				// Binding with the play intent reconnects a service that was not bound; the
				// connect callback then refreshes the controls.
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	@Override
	public void onClick(View button) {
		if (button != null) {
			int id = button.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());
					// The current index of the local list is played, or 0 when there is no list.
					intent.putExtra("com.torletor.bestgymmusic.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.torletor.bestgymmusic.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this list the step is sent to it; otherwise only the
				// local current index moves and the rows are redrawn to show it.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Turning shuffle on reshuffles the local list; the service's list is shuffled separately only
	 * when there is no local list or matchesContents says the two differ. The mode is then stored
	 * under "PLAYLIST_MODE", where getShuffleMode reads it. Menu callers pass null to skip the
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffle, String toastMessage) {
		// Always apply to current list
		if (playlist != null) {
			playlist.shuffleMode = newShuffle;
			if (newShuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Apply to audio service if playing
		Playlist pl = (audioService != null)? audioService.getPlaylist() : null;
		if (pl != null) {
			pl.shuffleMode = newShuffle;
			if (newShuffle == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !pl.matchesContents(playlist)) {
					pl.shuffle();
				}
			}
		}

		updateShuffleIndicator(newShuffle);
		SharedPreferences prefs = getSharedPreferences(
			"com.torletor.bestgymmusic.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffle.name());
				editor.commit();
			}
		}

		// Show the mode to the user
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and uses the selected tint; SEQUENTIAL and any other mode
	 * reset the icon and use the normal tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newShuffle) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (newShuffle) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Stored preferences come first, with SEQUENTIAL as the default, so the playlist and service
	 * fallbacks only apply when no preferences object is returned. valueOf throws if an unknown
	 * name was stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
			"com.torletor.bestgymmusic.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getSavedShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon but with
	 * the selected tint, so only the tint tells it apart from OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newRepeat) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (newRepeat) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads "REPEAT_MODE" with OFF as the default; the same fallback order as getShuffleMode
	 * applies.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
			"com.torletor.bestgymmusic.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getSavedRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * The service gets the mode first, then the local list; the stored value is what getRepeatMode
	 * and the menu read later.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(
			"com.torletor.bestgymmusic.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show the mode to the user
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing and the service holds this list; exactly one of the two
		// buttons is visible after each call.
		boolean playOrPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playOrPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playOrPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Tests whether the service's list is this screen's list, not whether sound is playing; many
	 * handlers use it as their gate.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M this always returns true; from M on it needs Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores the pending request and explains why access is needed; OK opens the system
	 * write-settings page for this package, and onActivityResult resumes through setAsSound.
	 */
	private void requestWriteSettingsPermission(int requestCode, int which) {
		pendingRequestCode = requestCode;
		pendingRequestArg = which;
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.torletor.bestgymmusic"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		};
		final String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener handles back-press and outside taps.
	 */
	private void showPermissionDialog(
		String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used; write access is checked directly, so returning by any route
		// gives the same outcome.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
			// Returning from settings
			if (canWriteSettings()) {
				// With access granted, the flow continues into setAsSound, which may still ask for
				// storage permission.
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					setAsSound(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, a non-live stream,
	 * and phone service for ringtones. Each failure shows its own toast; success starts
	 * SetRingtoneService with the item, folder and type.
	 */
	private void setItemAsSound(int which, int type) {
		boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED
			.equals(Environment.getExternalStorageState());
		if (!isExternalStorageAvailable) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(which)) {
					item = playlist.getItem(which);
				}
				if (item == null) {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				} else {
					// Live streams are refused for every sound type, with the type name in the
					// message.
					if (item.stream.isLive()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							// Never set ringtone on a device without phone service
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							// Start the set ringtone service
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.torletor.bestgymmusic.SetRingtoneService.AUDIO_ITEM",
								item);
							intent.putExtra("com.torletor.bestgymmusic.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							intent.putExtra("com.torletor.bestgymmusic.SetRingtoneService.RINGTONE_TYPE",
								type);
							startService(intent);
						}
					}
				}
			} else {
				Toast.makeText(
					this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Any type other than the three RingtoneManager types throws IllegalArgumentException; callers
	 * here pass only those three.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so saved state and the Stopped
		// checks see the latest text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The view is found lazily and stays cached after onStop.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * seekBar and trackTitleView are nulled in onStop and found again on demand; the other view
	 * fields stay cached.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	//////////////////////////////////////////////////////////////////////
	// Menu callbacks
	//////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set up the sharing icon if needed
		if (shareActionEnabled) {
			// When sharing is enabled, the share item is forced into the toolbar with its icon;
			// otherwise it is removed.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed, and a spinner requested before the menu
		// existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the appropriate item for shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		// The radio item matching the stored shuffle mode is checked each time the menu opens.
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Check the appropriate item for repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int resId;
				// OFF and any unknown mode both check the off item.
				switch (getRepeatMode()) {
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					resId = R.id.repeat_mode_off;
					break;
				}
				menuItem = subMenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh saves the scroll position and re-expands the list. Shuffle and repeat items set
		// handled to false, so the base class also sees them; any item not handled here goes to
		// the base class.
		boolean handled = true;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share:

			// Text comes from the service's now-playing text (skipped when it equals no_track)
			// plus the URL of a remote item, else from the list's current item, else from the app
			// name.
			String text = "";

			// Send the current track info
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// No playing track so use the playlist's current track
				text = formatNowPlaying(playlist.getCurrentItem());
			}

			// Use the app name if there's no track info available
			if (text.length() == 0) {
				// Reached only when neither source produced text.
				text = getString(R.string.listening_to,
					AppUtils.getAppName(this, appColor));
			}

			// Open the share dialog
		   	Intent sendIntent = new Intent();
		   	sendIntent.setAction(Intent.ACTION_SEND);
		   	sendIntent.setType("text/plain");
		   	sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		   	startActivity(sendIntent);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The mode is applied, and handled stays false so the base class also processes the
			// item.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_single:
			// Repeat items change the mode only when a list exists; otherwise the base class gets
			// them.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
					audioService.getStopAction(), null,
					Audio283178.this, audioService.getClass()));
			}
			break;
		case R.id.goto_current_track:
			// This item only shows the no_current_track message.
			Toast.makeText(
				this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
			case CONTEXT_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						// User already has permission to write settings
						setAsSound(RINGTONE_REQUEST_CODE, itemId);
					} else {
						requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemId);
					}
				}
				break;
			case CONTEXT_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						// User already has permission to write settings
						setAsSound(NOTIFICATION_REQUEST_CODE, itemId);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, itemId);
					}
				}
				break;
			case CONTEXT_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						// User already has permission to write settings
						setAsSound(ALARM_REQUEST_CODE, itemId);
					} else {
						requestWriteSettingsPermission(ALARM_REQUEST_CODE, itemId);
					}
				}
				break;
			case CONTEXT_SHARE:
				if (shareMenuEnabled) {
					Intent intent = null;
					// The selected row's text is built with formatNowPlaying and sent with
					// ACTION_SEND; missing items or lists show a toast instead.
					if (playlist != null) {
						AudioItem selected;
						selected = playlist.getItem(itemId);
						if (selected != null) {
							String text = formatNowPlaying(selected);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
						   	intent.setType("text/plain");
						   	intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
					   	startActivity(intent);
					}
				}
				break;
			case CONTEXT_TRACK_INFO:
				// Stores the item and shows the progress dialog; onPrepareDialog reads
				// pendingTrackInfoItem and starts the fetch.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						selectedItem.stream.isLive();
						pendingTrackInfoItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Play and resume both start the selected track from playTrackAt.
			case CONTEXT_PLAY:
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_RESUME:
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_PAUSE:
				// Pause and stop act only on the current track of the list the service is playing.
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null,
							Audio283178.this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_STOP:
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null,
							Audio283178.this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_REWIND:
				// The active current track is sought to 0 and its cached progress reset; any other
				// track only has its cached progress reset, which needs a bound cache service.
				// Either way the rows are redrawn.
				if (audioService != null && playlist != null) {
					boolean validTrack = false;
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrlAt(itemId), 0);
						}
						validTrack = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrlAt(itemId), 0);
						validTrack = true;
					}
					if (validTrack) {
						// Force change to redraw the item
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Live or non-downloadable items are skipped; without a bound cache service the same
			// request goes out as a DOWNLOAD intent with AUTOPLAY true.
			case CONTEXT_DOWNLOAD:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null
						&& selectedItem.isDownloadable() && !selectedItem.stream.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.url, false, true);
						} else {
							Intent intent = new Intent("com.torletor.bestgymmusic.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.torletor.bestgymmusic.extra.FROM_URI", selectedItem.url);
							intent.putExtra(
								"com.torletor.bestgymmusic.extra.AUTOPLAY",
								true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Same as download, but the direct call passes false as its third argument and the
			// intent sets AUTOPLAY to false.
			case CONTEXT_PRECACHE:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null
						&& selectedItem.isDownloadable() && !selectedItem.stream.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.url, false, false);
						} else {
							Intent intent = new Intent("com.torletor.bestgymmusic.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.torletor.bestgymmusic.extra.FROM_URI", selectedItem.url);
							intent.putExtra(
								"com.torletor.bestgymmusic.extra.AUTOPLAY",
								false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; there is no intent path.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.url);
					}
				}
				break;
			case CONTEXT_DELETE:
				// Deletes the cached file directly when bound, otherwise through a DELETE intent.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(selectedItem.url);
						} else {
							Intent intent = new Intent("com.torletor.bestgymmusic.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.torletor.bestgymmusic.extra.FROM_URI", selectedItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/*
	 *
	 * Context menu constants
	 *
	 */
	static final int CONTEXT_RINGTONE = 1;
	/**
	 * Group ids passed to menu.add and matched in onContextItemSelected; each value must be
	 * unique.
	 */
	static final int CONTEXT_NOTIFICATION_SOUND = 2;
	static final int CONTEXT_ALARM_SOUND = 3;
	static final int CONTEXT_SHARE = 4;
	static final int CONTEXT_TRACK_INFO = 6;
	static final int CONTEXT_DOWNLOAD = 11;
	static final int CONTEXT_PRECACHE = 12;
	static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	static final int CONTEXT_PLAY = 14;
	static final int CONTEXT_RESUME = 15;
	static final int CONTEXT_PAUSE = 16;
	static final int CONTEXT_STOP = 17;
	static final int CONTEXT_REWIND = 18;
	static final int CONTEXT_DELETE = 19;

	//////////////////////////////////////////////////////////////////////
	// List item callbacks
	//////////////////////////////////////////////////////////////////////

	/**
	 * Plays the track selected in the list.
	 *
	 * @param position
	 */
	@Override
	public void onTrackSelected(int position) {
	    // Negative positions such as RecyclerView.NO_POSITION are ignored.
	    if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
	    }
	}

	/**
	 * Creates a list item context menu (called when item is long-pressed).
	 * @param menu
	 * @param position
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Entries are built only for a valid index; each uses the position as its item id so the
		// handler knows the track. Track info needs an item, and the ringtone entry also needs
		// phone service.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (hasPhoneService()) {
					menu.add(CONTEXT_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_NOTIFICATION_SOUND, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_ALARM_SOUND, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Dialogs
	//////////////////////////////////////////////////////////////////////

	@Override
	protected Dialog onCreateDialog(int id) {
		// The track-info view is inflated once and kept in trackInfoView for onPrepareDialog and
		// onSaveInstanceState; OK or cancel clears showingTrackInfo so the dialog is not restored.
		Dialog dialog;
		switch(id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and forgets its item; nothing
					// happens when no task is running.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Returns false for a null URL and for one equal to lastBadHtml; any other URL returns true.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private View trackInfoView;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a dialog is shown, including after recreation. The getting-info dialog
		// starts the fetch that matches the item: live streams use MetadataTask unless the URL
		// matches lastBadHtml, assets use AssetInfoTask and other items use RemoteInfoTask;
		// results go to callback objects built with this activity and the item.
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.stream.isLive()) {
					if (isDifferentFromLastHtml(item.url)) {
						MetadataTask task = new MetadataTask(new Audio283178_TrackMetadataCallback(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					} else {
						// Same URL as the last bad response: show the item without metadata
						handler.post(new Audio283178_ShowTrackInfoRunnable(this, item));
					}
				} else {
					TrackInfoCallback listener = new Audio283178_TrackInfoLoadedCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String filename = item.url;
							// Example: folder "music" and URL "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and an
							// error runnable is posted.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio283178_TrackInfoErrorRunnable(this));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					}
				}
			} else {
				// With no pending item, an error dialog is posted instead of starting a fetch.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showErrorDialog(
								getString(
									R.string.audio_error_no_selected_item),
								false);
						}
					});
				}
			}
			break;
		case DIALOG_TRACK_INFO:
			// The view is filled only while the dialog is flagged as shown and its view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			prepareTrackInfoView();
			break;
		}
	}

	/**
	 * Empty strings make prepareTrackInfoView hide every optional section and show the no-title
	 * text.
	 */
	void resetTrackInfo() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoShoutcast = trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	void refreshTrackInfoView() {
		// Both the stored offset and the live scroll position go back to the top.
		trackInfoScrollY = 0;
		View view = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
		if (view != null) {
			view.scrollTo(0, 0);
		}
	}

	/**
	 * Each section (artist, album, year, trackInfoShoutcast, description) shows its heading,
	 * divider and text only when its text is non-empty; otherwise all three are GONE. A missing
	 * title shows track_has_no_title.
	 */
	void prepareTrackInfoView() {
		if (trackInfoView == null) {
			return;
		}
		TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
		if (tv != null) {
			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				tv.setText(trackInfoTitle);
			} else {
				tv.setText(getString(R.string.track_has_no_title));
			}
		}
		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (tv != null) {
				tv.setText(trackInfoArtist);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		View albumLine = trackInfoView.findViewById(R.id.album_line);
		tv = (TextView) trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (albumHeading != null) {
				albumHeading.setVisibility(View.VISIBLE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.VISIBLE);
			}
			if (tv != null) {
				tv.setText(trackInfoAlbum);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (albumHeading != null) {
				albumHeading.setVisibility(View.GONE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.GONE);
			}
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		View yearLine = trackInfoView.findViewById(R.id.year_line);
		tv = (TextView) trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (yearHeading != null) {
				yearHeading.setVisibility(View.VISIBLE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.VISIBLE);
			}
			if (tv != null) {
				tv.setText(trackInfoYear);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (yearHeading != null) {
				yearHeading.setVisibility(View.GONE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.GONE);
			}
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (shoutcastHeading != null) {
				shoutcastHeading.setVisibility(View.VISIBLE);
			}
			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.VISIBLE);
			}
			if (tv != null) {
				tv.setText(trackInfoShoutcast);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (shoutcastHeading != null) {
				shoutcastHeading.setVisibility(View.GONE);
			}
			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.GONE);
			}
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		tv = (TextView) trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.VISIBLE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.VISIBLE);
			}
			if (tv != null) {
				tv.setText(trackInfoDescription);
				tv.setVisibility(View.VISIBLE);
				// The scroll is posted so it runs after layout has measured the description;
				// scrolling before that could be clamped to zero.
				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.GONE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.GONE);
			}
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
	}

}
