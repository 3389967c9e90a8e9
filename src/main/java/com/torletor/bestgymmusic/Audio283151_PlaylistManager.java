/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, choosing the work by the
 * intent action. Progress is kept in the status field and also written to a private
 * SharedPreferences file, so the static isLoading, isExpanding and isSaving helpers can read it
 * from other components. The playlist lives in a static field: a successful LOAD or EXPAND stores
 * its result there, and both EXPAND and SAVE read it. As a result, EXPAND and SAVE have nothing to
 * work on until a LOAD succeeds or setLoadedPlaylist is called. Results go out as broadcasts in
 * CATEGORY_DEFAULT, and a CANCEL request is applied in onStartCommand by setting flags that the
 * worker checks.
 */
package com.torletor.bestgymmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283151_PlaylistManager extends IntentService {

  private static final String PLAYLIST_MANAGER_PREF_FILE_NAME = "com.torletor.bestgymmusic.Audio283151.PlaylistManager";
  private static final String PREF_KEY_STATUS = "STATUS";
  private static final String ACTION_LOAD = "com.torletor.bestgymmusic.Audio283151.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.torletor.bestgymmusic.Audio283151.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.torletor.bestgymmusic.Audio283151.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.torletor.bestgymmusic.Audio283151.PlaylistManager.action.CANCEL";
  private static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.torletor.bestgymmusic.Audio283151.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.torletor.bestgymmusic.Audio283151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.torletor.bestgymmusic.Audio283151.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED_BROADCAST = "com.torletor.bestgymmusic.Audio283151.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_ERROR_BROADCAST = "com.torletor.bestgymmusic.Audio283151.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.torletor.bestgymmusic.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.torletor.bestgymmusic.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.torletor.bestgymmusic.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.torletor.bestgymmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.torletor.bestgymmusic.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.torletor.bestgymmusic.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torletor.bestgymmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torletor.bestgymmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torletor.bestgymmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * This field is static, so it outlives each service instance. It is null until a load or expand
   * succeeds or setLoadedPlaylist is called.
   */
  private static Playlist loadedPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio283151_PlaylistManager() {
    super("Audio283151_PlaylistManager");
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Returns null unless the file is read with no error or cancel and is fresh enough. The age is
   * measured from the time taken just before load(). For example, with maxAge 86400000 and a file
   * modified 2 days earlier, the age is 172800000, which exceeds maxAge, so the status becomes
   * STALE and null is returned. A negative age, meaning the file is stamped in the future, also
   * counts as stale, and a maxAge of 0 or less turns the age check off. After a cancel or a loader
   * error, the status is left unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (!this.loader.isCancelled() && !this.loader.hasError()) {
          long age = now - this.loader.lastModified;
          if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
            updateStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loader.toPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
   * if the stored text does not name a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE_NAME, Context.MODE_PRIVATE);
    if (prefs == null || !prefs.contains(PREF_KEY_STATUS)) {
      return PlaylistStatus.UNKNOWN;
    }
    return PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException while writing all end in
   * ERROR_SAVING plus an error broadcast carrying the filename. Only a completed save sends
   * PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      updateStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so readStatus in another component sees the new value once this
   * method returns. The field copy is what broadcastError reports.
   */
  private void updateStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The current status name is put into every error broadcast, so receivers can tell which step
   * failed, such as ERROR_LOADING or CANCELLED_EXPANDING.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(ACTION_PLAYLIST_ERROR_BROADCAST);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      i.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(i);
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, because an expand can be followed
   * by a save.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish. Only a read, or a write made while the status is not
    // SAVING, is switched to CANCELLED.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
      this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    }
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist = null;
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        boolean cancelledLoading;
        updateStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the intent carries no maximum age, the default is 86400000 ms, which is one day.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
          // A cancel can come either from the service flag set in onStartCommand or from the
          // loader's own mode.
          if (this.cancelled || (this.loader != null && this.loader.isCancelled())) {
            cancelledLoading = true;
          } else {
            cancelledLoading = false;
          }
          if (cancelledLoading || (this.expander != null && this.expander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loaded == null) {
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_STATUS, this.status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(i);
          } else if (loaded != null) {
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before the broadcast so that receivers calling
            // getLoadedPlaylist() already see it.
            loadedPlaylist = loaded;
            i.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(i);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        Playlist toExpand = loadedPlaylist;
        if (toExpand == null) {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String playlistId = toExpand.id;
          // The resource ids default to 0, which is never a valid resource, so getStringArray
          // would throw Resources.NotFoundException. The intent must therefore carry all four ids.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A save needs both the flag and a filename that is not empty. A null filename passes
          // this test, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (this.cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, toExpand.id);
          } else if (toExpand != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander takes id, name, policy, shuffle, repeat and class name from the
              // loaded playlist. The tracks come from four parallel string arrays.
              this.expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.policy = toExpand.policy;
                this.expander.shuffleMode = toExpand.shuffleMode;
                this.expander.repeatMode = toExpand.repeatMode;
                this.expander.className = toExpand.className;
                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked after expand() because onStartCommand can cancel the expander
          // while it runs.
          if (this.expander != null && this.expander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            updateStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent i = new Intent();
              i.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the shared one before the broadcast, so that a
              // following SAVE writes the expanded version.
              loadedPlaylist = playlist;
              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(i);
            }
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else if (!this.cancelled) {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        updateStatus(PlaylistStatus.SAVING);
        // savePlaylist sets SAVING again itself and reports a missing playlist or filename as
        // ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * This runs on the main thread as soon as an intent arrives, while earlier intents may still be
   * running on the worker. Setting the flags here lets the work already running see the cancel.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing with
    // it.
    return super.onStartCommand(intent, flags, startId);
  }
}
