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
 * Handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on the worker thread and reports
 * every outcome by broadcast.
 */
public class Audio283178_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read in onDestroy() on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Keep track of a reader and expander objects that may exist so we can cancel their respective operations.
	 * Note that their constructors aren't called until the interested methods are called so we might need
	 * to check for nulls before checking the statuses of the objects.
	 */
	private volatile Playlist.PlaylistLoader reader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so the playlist outlives this service instance; activities read it through
	 * getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Only ever set to true, so after a CANCEL every later LOAD or EXPAND in this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled;

//----------------------------------------------------------------------------\\
//	CONSTRUCTOR																  \\																																								
//----------------------------------------------------------------------------//
	
	public Audio283178_PlaylistManager() {
		super("Audio283178_PlaylistManager");
	}
	
//----------------------------------------------------------------------------\\
//	CLASS METHODS																  \\																																								
//----------------------------------------------------------------------------//	
	
	static boolean isExpanding(ContextWrapper p_context) {
		// Reads the persisted status, not the field, so it works without a service instance.
		return PlaylistStatus.EXPANDING == getStatus(p_context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper p_context) {
		PlaylistStatus playlist_status = getStatus(p_context);
		return PlaylistStatus.LOADING == playlist_status || PlaylistStatus.EXPANDING == playlist_status;
	}

	static boolean isSavingOrExpanding(ContextWrapper p_context) {
		PlaylistStatus playlist_status = getStatus(p_context);
		return PlaylistStatus.SAVING == playlist_status || PlaylistStatus.EXPANDING == playlist_status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p_playlist) {
		currentPlaylist = p_playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper p_context) {
		/**
		 * The status is kept in shared preferences so it can still be read after the activity is recreated.
		 * If shared preferences aren't available then fall back to "UNKNOWN".
		 */
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name as setStatus(). A stored value that is not a
		// PlaylistStatus name makes valueOf() throw.
		SharedPreferences sp = p_context.getSharedPreferences("com.torletor.bestgymmusic.Audio283178.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null) {
			if(sp.contains("STATUS")) {
				String status = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				retval = PlaylistStatus.valueOf(status);
			}
		}
		
		return retval;
	}
	
//----------------------------------------------------------------------------\\
//	PRIVATE METHODS																  \\																																								
//----------------------------------------------------------------------------//

	private void broadcastError(String p_filename, String p_playlist_id) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.torletor.bestgymmusic.Audio283178.PlaylistManager.broadcast.ERROR");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra tells receivers which kind of error this was.
		broadcast_intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.STATUS", status.name());

		if(p_filename != null) {
			broadcast_intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.FILENAME", p_filename);
		}
		
		if(p_playlist_id != null) {
			broadcast_intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.PLAYLIST_ID", p_playlist_id);
		}

		sendBroadcast(broadcast_intent);
	}
	
	/**
	 * Returns null unless the read succeeds, is not cancelled and the file is young enough. A
	 * cancel or a reader error without an exception leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String p_filename, long p_max_age) {
		Playlist playlist = null;
		
		this.reader = new Playlist.PlaylistLoader();
		if(this.reader != null) {
			try {
				// Use the file only if it is no older than the maximum age (a maximum age of zero or less means any age)
				long current_time_millisecs = System.currentTimeMillis();
				this.reader.load(this, p_filename);
				if(!this.reader.isCancelled() && !this.reader.hasError()) {
					long age_of_file_millisecs = current_time_millisecs - this.reader.lastModified;
					// With the default 86400000 ms (24 h), a file written 25 h ago is STALE. A
					// negative age, meaning a modification time in the future, is also STALE
					// unless p_max_age is zero or less.
					if(p_max_age <= 0 || age_of_file_millisecs >= 0 && age_of_file_millisecs <= p_max_age) {
						playlist = this.reader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} 
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, writes nothing and ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist p_playlist, String p_filename) {
		if(p_playlist != null && p_filename != null && !"".equals(p_filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing reader lets a CANCEL stop this write through its mode.
			this.reader = new Playlist.PlaylistLoader(p_playlist);
			if(this.reader == null) {
				return;
			}
			try {
				this.reader.save(this, p_filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast that the playlist was saved
				Intent broadcast_intent = new Intent();
				broadcast_intent.setAction("com.torletor.bestgymmusic.Audio283178.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast_intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.FILENAME", p_filename);
				sendBroadcast(broadcast_intent);
				
				return ; // This is the only successful version of this method so return now
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		
		// If we reached here then one of the checks failed so default to an error broadcast
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(p_filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus p_status) {
		this.status = p_status;
		
		// Write the status to a preference as well so we can still get the most up-to-date status if we recreate the activity
		SharedPreferences shared_prefs = getSharedPreferences("com.torletor.bestgymmusic.Audio283178.PlaylistManager", Context.MODE_PRIVATE);
		if(shared_prefs != null) {
			SharedPreferences.Editor shared_prefs_editor = shared_prefs.edit();
			if(shared_prefs_editor != null) {
				shared_prefs_editor.putString("STATUS", p_status.name());
				// commit() writes synchronously, so getStatus() sees the new value as soon as this
				// returns.
				shared_prefs_editor.commit();
			}
		}
	}
	
//----------------------------------------------------------------------------\\
//	PROTECTED/PUBLIC METHODS													  \\																																								
//----------------------------------------------------------------------------//	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// An in-progress save is never cancelled here; only reads and writes outside SAVING are
		// stopped.
		if(this.status != PlaylistStatus.SAVING) {
			if(this.reader != null && (this.reader.isReading() || this.reader.isWriting())) {
				this.reader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
		}

		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent p_workIntent) {
		if(p_workIntent != null) {
			final String action = p_workIntent.getAction();
			if("com.torletor.bestgymmusic.Audio283178.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the filename check, so even a rejected LOAD passes through LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = p_workIntent.getStringExtra("com.torletor.bestgymmusic.PlaylistManager.extra.FILENAME");
				long max_age_millisecs = p_workIntent.getLongExtra("com.torletor.bestgymmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist_loaded = loadPlaylist(filename, max_age_millisecs);
					
					// A cancel may show up on the service flag, the reader or the expander, so all
					// three are checked.
					if(!this.cancelled && (this.reader == null || !this.reader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if(playlist_loaded != null) {
							if(playlist_loaded != null) {
								// Broadcast that a fresh playlist has been loaded
								Intent broadcast_intent = new Intent();
								broadcast_intent.setAction("com.torletor.bestgymmusic.Audio283178.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers that call getCurrentPlaylist()
								// see the new playlist.
								setCurrentPlaylist(playlist_loaded); // Set our current playlist so any activities that get re-created can get it
								broadcast_intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast_intent);
							}
						} 
						else {
							// Broadcast that no playlist was loaded, along with the reason
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction("com.torletor.bestgymmusic.Audio283178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra tells NOT_FOUND, STALE and ERROR_LOADING apart.
							broadcast_intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.STATUS", status.name());
							broadcast_intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast_intent);
						}
					}
					else {
						// The load was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ("com.torletor.bestgymmusic.Audio283178.PlaylistManager.action.EXPAND".equals(action)) { // Note: this case requires that an existing playlist has been loaded
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local so a later setCurrentPlaylist() cannot change the playlist
				// mid-expansion.
				Playlist current_playlist = currentPlaylist;
				if(current_playlist != null) {
					String playlist_id = current_playlist.id;

					Playlist expanded_playlist = null;
					
					// Make sure the activity didn't invoke the expansion and then quickly cancel
					if(this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current_playlist.id);
					}
					else {
						if(current_playlist != null) {
							Resources res = getResources();
							if(res != null) {
								this.expander = new Playlist.PlaylistExpander(current_playlist.id, current_playlist.name);
								if(this.expander != null) {
									// All four resource-id extras must be supplied; with the
									// default 0, getStringArray() throws
									// Resources.NotFoundException.
									String[] files = res.getStringArray(p_workIntent.getIntExtra("com.torletor.bestgymmusic.PlaylistManager.extra.FILES_RES_ID", 0));
									String[] titles = res.getStringArray(p_workIntent.getIntExtra("com.torletor.bestgymmusic.PlaylistManager.extra.TITLES_RES_ID", 0));
									String[] descriptions = res.getStringArray(p_workIntent.getIntExtra("com.torletor.bestgymmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0));
									String[] track_types = res.getStringArray(p_workIntent.getIntExtra("com.torletor.bestgymmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
									
									// A few settings get copied over from the current playlist
									this.expander.policy = current_playlist.policy;
									this.expander.shuffleMode = current_playlist.shuffleMode;
									this.expander.repeatMode = current_playlist.repeatMode;
									this.expander.className = current_playlist.className;

									expanded_playlist = this.expander.expand(files, titles, descriptions, track_types).build();
								}
							}
						}
					}
						
					// Handle broadcasting an error if one happened during expansion
					if((this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if(expanded_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// If we expanded this playlist successfully, then set the new one as the current playlist
						if(expanded_playlist != null) {
							// Broadcast that the playlist has been expanded
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction("com.torletor.bestgymmusic.Audio283178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded_playlist); // Set our current playlist so any activities that get re-created can get it
							broadcast_intent.putExtra("com.torletor.bestgymmusic.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
							sendBroadcast(broadcast_intent);
						}
						
						// Save the playlist that was just expanded if the intent is to do so
						String filename = p_workIntent.getStringExtra("com.torletor.bestgymmusic.PlaylistManager.extra.FILENAME");
						// A missing filename passes this test, and savePlaylist() then broadcasts
						// ERROR_SAVING.
						boolean save_after_expanding = !"".equals(filename) && p_workIntent.getBooleanExtra("com.torletor.bestgymmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						if(save_after_expanding) {
							// The persisted status then moves on to SAVING and SAVED or
							// ERROR_SAVING.
							savePlaylist(expanded_playlist, filename);
						}						
					}
					else if(!this.cancelled) { // There was a real error and we couldn't expand this playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // For lack of anything sensible to pass
				}
			}
			else if("com.torletor.bestgymmusic.Audio283178.PlaylistManager.action.SAVE".equals(action)) { // Note: this case requires that an existing playlist has been loaded
				setStatus(PlaylistStatus.SAVING);
				
				String filename = p_workIntent.getStringExtra("com.torletor.bestgymmusic.PlaylistManager.extra.FILENAME");
				// Saves whatever the static playlist is at this point; a null one ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if("com.torletor.bestgymmusic.Audio283178.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is acted on in onStartCommand(), so there is nothing left to do here
			}
		}
	}
		
	@Override
	public int onStartCommand(Intent p_intent, int p_flags, int p_start_id) {
		/**
		 * Cancellation intents are acted on here, without waiting for the current job to complete.
		 * The cancelled flag keeps onHandleIntent() from finishing any further work.
		 */
		if(p_intent != null) {
			final String action = p_intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel can interrupt a job
			// already running on the worker thread.
			if("com.torletor.bestgymmusic.Audio283178.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				
				if(this.reader != null) {
					this.reader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED; // This will stop any loading/saving that is in-progress
				}
				
				if(this.expander != null) {
					this.expander.cancel();
				}
				
				// With no start id, stopSelf() does not wait for intents still queued.
				stopSelf();
			}
		}		
		
		// The CANCEL intent is still queued here, and onHandleIntent() does nothing with it.
		return super.onStartCommand(p_intent, p_flags, p_start_id);
	}
}
