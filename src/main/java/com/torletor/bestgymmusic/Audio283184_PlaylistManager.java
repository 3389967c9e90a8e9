package com.torletor.bestgymmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
**	Background service that loads, expands and saves the current playlist.
**	Every request is handled on the IntentService worker thread, and the
**	result is announced to the app with a broadcast intent.
**
**	The current task status is kept both in a member variable and in a
**	shared preferences file (key "STATUS"), so that other components can
**	query it with the static isXxx() methods even after this service has
**	been destroyed.
*/
public class Audio283184_PlaylistManager extends IntentService {
	
	//==== Static constants for the intents we listen for
	
	//---- Constants for causing Load/Expand/Save/Cancel tasks:
	
	/**
	**	Loads the playlist file named in EXTRA_FILENAME.
	**
	**	EXTRA_MAX_AGE_MILLISECS gives the maximum age of a file that
	**	may still be used; an older file is reported as STALE. If the
	**	extra is missing, the default is 86,400,000 milliseconds
	**	(24 hours). A value of zero or less disables the age check.
	*/
	public static final String ACTION_LOAD = 
				"com.torletor.bestgymmusic.Audio283184.PlaylistManager.action.LOAD";
	
	/**
	**	Expands the current playlist with the string-array resources
	**	given by EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
	**	EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID.
	**
	**	If EXTRA_SAVE_AFTER_EXPANDING is true (default false) and
	**	EXTRA_FILENAME is not empty, the expanded playlist is then
	**	saved to that file.
	*/
	public static final String ACTION_EXPAND = 
				"com.torletor.bestgymmusic.Audio283184.PlaylistManager.action.EXPAND";
	
	/**
	**	Saves the current playlist to the file named in EXTRA_FILENAME.
	*/
	public static final String ACTION_SAVE = 
				"com.torletor.bestgymmusic.Audio283184.PlaylistManager.action.SAVE";
	
	/**
	**	Cancels a running load or expansion and stops the service.
	**	This is handled in onStartCommand().
	*/
	public static final String ACTION_CANCEL = 
				"com.torletor.bestgymmusic.Audio283184.PlaylistManager.action.CANCEL";
	
	//---- Intents we send out when we change status --------------------------
	
	/**
	**	Broadcast after the playlist has been saved.
	**	Extra: EXTRA_FILENAME -- the file the playlist was saved to.
	*/
	public static final String BROADCAST_PLAYLIST_SAVED = 
				"com.torletor.bestgymmusic.Audio283184.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	**	Broadcast after the playlist has been loaded.
	**	Extra: EXTRA_FILENAME -- the file the playlist was loaded from.
	*/
	public static final String BROADCAST_PLAYLIST_LOADED = 
				"com.torletor.bestgymmusic.Audio283184.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	**	Broadcast when a load finished without producing a playlist,
	**	e.g. because the file was stale or missing.
	**	Extras: EXTRA_STATUS -- the PlaylistStatus name,
	**		EXTRA_FILENAME -- the file that was to be loaded.
	*/
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
				"com.torletor.bestgymmusic.Audio283184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	**	Broadcast after the playlist has been expanded.
	**	Extra: EXTRA_PLAYLIST_ID -- the ID of the expanded playlist.
	*/
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
				"com.torletor.bestgymmusic.Audio283184.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	**	Broadcast when loading, expanding or saving failed or was
	**	cancelled.
	**	Extras: EXTRA_STATUS -- the PlaylistStatus name,
	**		EXTRA_FILENAME -- the file involved, if any,
	**		EXTRA_PLAYLIST_ID -- the playlist involved, if any.
	*/
	public static final String BROADCAST_ERROR = 
				"com.torletor.bestgymmusic.Audio283184.PlaylistManager.broadcast.ERROR";
	
	
	//---- Extras -------------------------------------------------------------
	
	public static final String EXTRA_FILENAME = 
				"com.torletor.bestgymmusic.PlaylistManager.extra.FILENAME";
	
	/**
	 * Read with getLongExtra(); a missing extra gives 86,400,000 (24 hours), and zero or less
	 * turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
				"com.torletor.bestgymmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Holds PlaylistStatus.name(), so receivers can turn it back into a PlaylistStatus with
	 * PlaylistStatus.valueOf().
	 */
	public static final String EXTRA_STATUS = 
				"com.torletor.bestgymmusic.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_PLAYLIST_ID = 
				"com.torletor.bestgymmusic.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * This and the other three resource-ID extras are ints; a missing one reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = 
				"com.torletor.bestgymmusic.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = 
				"com.torletor.bestgymmusic.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
				"com.torletor.bestgymmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
				"com.torletor.bestgymmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
				"com.torletor.bestgymmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	//---- Status preferences -------------------------------------------------
	
	/**
	**	Name of the shared preferences file where we record what the
	**	PlaylistManager is currently doing.
	*/
	public static final String STATUS_PREFERENCES_FILE = 
				"com.torletor.bestgymmusic.Audio283184.PlaylistManager";
	
	/**
	**	Key under which the status is stored in STATUS_PREFERENCES_FILE.
	*/
	public static final String STATUS_PREFERENCES_KEY = "STATUS";
	
	
	//-------------------------------------------------------------------------
	//	Member variables
	//-------------------------------------------------------------------------

	/**
	**	Set by an ACTION_CANCEL request and never reset.
	*/
	private volatile boolean cancelled = false;
	
	/**
	**	The last playlist that was loaded or expanded, shared by the
	**	whole process.
	*/
	private static Playlist currentPlaylist;
	
	/**
	**	The loader used for the current load or save task.
	*/
	private volatile Playlist.PlaylistLoader loader;

	/**
	**	The expander used for the current expansion task.
	*/
	private volatile Playlist.PlaylistExpander expander;

	/**
	**	Current status of the task in progress. Only updated through
	**	setStatus(), which also stores it in the preferences file.
	*/
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	//---- getCurrentPlaylist() -----------------------------------------------
	//
	/**
	**	Accessor method for the currentPlaylist member variable.
	*/
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	//---- setCurrentPlaylist() -----------------------------------------------
	//
	/**
	**	Replaces the shared current playlist.
	*/
	static void setCurrentPlaylist(Playlist _playlist)
	{
		currentPlaylist = _playlist;	
	}

	
	//---- loadPlaylist() ---------------------------------------------------
	//
	/**
	**	Loads a playlist from the given file and returns it, or returns 
	**	null if the file is too old, missing or unreadable. The outcome
	**	is recorded with setStatus().
	*/
	private Playlist loadPlaylist(String filename, long desiredMaxAge)
	{
		Playlist playlist = null;
		
		// Each load or save replaces the loader, so onDestroy() and a cancel only reach the loader
		// of the latest task.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so the time spent reading is not counted in
				// the file's age.
				long currentTime = System.currentTimeMillis();

				loader.load(this, filename);
				// If the loader was cancelled or reported an error, no status is set here and null
				// is returned; the caller's status stays as it was.
				if (!loader.isCancelled() && !loader.hasError())
				{
					// Example: with the default limit of 86,400,000 ms, a file modified 25 hours
					// ago has an age of 90,000,000 ms and is reported as STALE.
					long age = currentTime - loader.lastModified;
					// A negative age means the file's modification time lies after the current
					// time; it is treated as stale too, unless the age check is off.
					if ((desiredMaxAge > 0) && 
					   ((age < 0) || (age > desiredMaxAge)))
					{
						/*
						**	The playlist file is too old to reuse.
						*/
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// or it would count as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	//---- getStatus() --------------------------------------------------------
	//
	/**
	**	Returns the status stored in the preferences file, or UNKNOWN
	**	if none has been stored yet.
	*/
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = 
			contextWrapper.getSharedPreferences(
				STATUS_PREFERENCES_FILE, 
				Context.MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			// Without this check the default UNKNOWN would come back anyway; the check only skips
			// the parse.
			if (sharedPreferences.contains(
				STATUS_PREFERENCES_KEY))
			{
				// valueOf() throws IllegalArgumentException for a stored name that is no longer a
				// PlaylistStatus constant, so renaming a constant affects values stored earlier.
				retStatus = PlaylistStatus.valueOf(
					sharedPreferences.getString(
					STATUS_PREFERENCES_KEY,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retStatus;
	}
	
	//---- savePlaylist() ---------------------------------------------------
	//
	/**
	**	Saves the playlist to the given file and broadcasts the result.
	*/
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips writing and ends with ERROR_SAVING.
		if ((playlist != null) && 
			(filename != null) && 
			!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// While status is SAVING, onDestroy() leaves this loader running, so a save is not cut
			// off.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					EXTRA_FILENAME,
					filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		/*
		**	Either the arguments were invalid or the file could 
		**	not be written.
		*/
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here; broadcastError() then leaves out the EXTRA_FILENAME extra.
		broadcastError(filename, null);
	}
	
	
	
	/**
	**	Stores the status in the member variable status and in the
	**	shared preferences file.
	*/
	private void setStatus(PlaylistStatus _status)
	{
		// The member is set first because broadcastError() and the NOT_LOADED broadcast read it
		// rather than the preferences file.
		this.status = _status;
		SharedPreferences sharedPreferences =
			getSharedPreferences(
				STATUS_PREFERENCES_FILE, 
				Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = 
				sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(
					STATUS_PREFERENCES_KEY,
					_status.name());
				// commit() writes synchronously, so a getStatus() call from another component sees
				// the new status as soon as this returns.
				editor.commit();
			}
		}
	}
	
	
	//---- broadcastError() -------------------------------------------------
	//
	/**
	**	Sends BROADCAST_ERROR with the current status and, if given, 
	**	the file name and playlist ID involved.
	*/
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the member value, so callers must call setStatus() before
		// broadcastError().
		broadcastIntent.putExtra(
			EXTRA_STATUS,
			status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(
				EXTRA_FILENAME,
				filename);
		}
		if (playlistID != null)
		{
			broadcastIntent.putExtra(
				EXTRA_PLAYLIST_ID,
				playlistID);
		}
		sendBroadcast(broadcastIntent);
	}
	
	//---- isExpanding() ------------------------------------------------------
	//
	/**
	**	Returns true if the stored status says the playlist is being 
	**	expanded.
	*/
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	//---- isLoadingOrExpanding() ---------------------------------------------
	//
	/**
	**	Returns true if the stored status says the playlist is being 
	**	loaded or expanded.
	*/
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return 
			(status == PlaylistStatus.LOADING) || 
			(status == PlaylistStatus.EXPANDING);
	}
	
	//---- isSavingOrExpanding() ----------------------------------------------
	//
	/**
	**	Returns true if the stored status says the playlist is being 
	**	saved or expanded.
	*/
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return 
			(status == PlaylistStatus.SAVING) || 
			(status == PlaylistStatus.EXPANDING);
	}

	
	//-------------------------------------------------------------------------
	//	Constructor (no-arg)
	//-------------------------------------------------------------------------
	
	/**
	**	Passes the worker thread name to the super constructor.
	*/
	public Audio283184_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio283184_PlaylistManager");
	}
	
	//-------------------------------------------------------------------------
	//	methods
	//-------------------------------------------------------------------------
	
	//---- onCreate() ---------------------------------------------------------
	//
	/**
	**	Called when the runtime creates the service
	*/
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	//---- onDestroy() --------------------------------------------------------
	//
	/**
	**	Called when the runtime stops the service. Stops any loader 
	**	(unless it is saving) or expander that is still at work.
	*/
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only reads and other writes are cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isReading() || loader.isWriting()))
			{
				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
		}
		// Only an expander that has started or is running is cancelled.
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	//---- onHandleIntent routine ---------------------------------------------
	//
	/**
	**	Handles the load, expand and save requests on the worker thread.
	*/
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			boolean saveAfterExpanding = false;
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the extras are checked, so isLoadingOrExpanding() is
				// true for the whole request, even with a bad filename.
				setStatus(PlaylistStatus.LOADING);
				String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				long desiredMaxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(
						filename, desiredMaxAge);
					// cancelled is never reset, so after one ACTION_CANCEL every later load in
					// this service instance ends as CANCELLED_LOADING.
					if (!cancelled && 
						((loader == null) || !loader.isCancelled()) &&
						((expander == null) || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so receivers
								// calling getCurrentPlaylist() already get it.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(
									EXTRA_FILENAME,
									filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							/*
							**	Loading finished without a playlist,
							**	e.g. the file was stale or missing.
							*/
							Intent broadcastIntent = new Intent();
							// The status sent here can be STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING when the loader stopped with an error.
							broadcastIntent.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
								EXTRA_STATUS,
								status.name());
							broadcastIntent.putExtra(
								EXTRA_FILENAME,
								filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A null or empty filename is reported as ERROR_LOADING without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				/*
				**	Prepare to expand the existing playlist.
				*/
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					// The ID is kept for the error broadcasts below.
					String playlistID = playlist.id;
					// With the default 0, getStringArray() below throws
					// Resources.NotFoundException.
					int filesResID = 
						intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0);
					int titlesResID = 
						intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResID = 
						intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResID = 
						intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0);
					String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test; savePlaylist() then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						/*
						**	The caller may want the result saved.
						*/
						saveAfterExpanding = 
							intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false);
					}
					
					Playlist expanded = null;
					// A cancel that arrived before this point skips building the expander
					// altogether.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.name);

							if (expander != null)
							{
								// All four arrays are read before the expander runs; an unknown
								// resource ID throws Resources.NotFoundException.
								String[] files =
									resources.getStringArray(filesResID);
								String[] titles =
									resources.getStringArray(titlesResID);
								String[] descriptions =
									resources.getStringArray(descriptionsResID);
								String[] trackTypes =
									resources.getStringArray(trackTypesResID);

								/*
								**	Give the expander the info it needs 
								**	before actually executing.
								*/
								expander.policy = playlist.policy;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.className = playlist.className;
								// expand() runs on the worker thread; ACTION_CANCEL reaches it
								// from onStartCommand() through expander.cancel().
								expanded = 
									expander.expand(
										files,
										titles,
										descriptions,
										trackTypes).
									build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as cancelled even if expand() returned a playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast, so
							// receivers already see it.
							setCurrentPlaylist(expanded);
							broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								expanded.id);
							sendBroadcast(broadcastIntent);
						}
						
						/*
						**	If requested, save the expanded playlist.
						*/
						if (saveAfterExpanding)
						{
							// Status then moves from EXPANDED to SAVING and on to SAVED or
							// ERROR_SAVING, each with its own broadcast.
							savePlaylist(expanded, filename);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					// Expanding needs a current playlist; with none, the error broadcast carries
					// neither filename nor playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist() sets SAVING again; a null currentPlaylist ends with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	//---- onStartCommand() ---------------------------------------------------
	//
	/**
	**	Handles ACTION_CANCEL immediately on the calling thread, before 
	**	the request is queued: sets the cancelled flag, stops the loader 
	**	and expander and stops the service.
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread while onHandleIntent() runs on the worker thread,
				// which is why cancelled, loader and expander are volatile.
				cancelled = true;
				if (loader != null)
				{
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf() without a start ID stops the service even if other requests are still
				// queued.
				stopSelf();
			}
		}
		// The cancel intent is still passed to IntentService and queued; onHandleIntent() does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
