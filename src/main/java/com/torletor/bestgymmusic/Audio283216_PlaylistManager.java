/*
 * Runs playlist work on a background queue: a started intent asks it to load a playlist file,
 * expand the current playlist from string-array resources, save the current playlist, or cancel.
 * Each job sets a PlaylistStatus that is kept both in a field and in private SharedPreferences,
 * then announces the outcome with a broadcast carrying a filename, playlist id or status name. A
 * successful load or expansion replaces the static current playlist, which later expand and save
 * jobs read, so a load normally comes before an expansion or save. Cancel requests are caught in
 * onStartCommand, before they are queued, and flag the loader and expander that the running job is
 * using, while other classes poll progress through the static status helpers.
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

/**
 * IntentService hands each intent to onHandleIntent on a single worker thread, one at a time,
 * while onStartCommand runs on the main thread as each intent arrives.
 */
public class Audio283216_PlaylistManager extends IntentService
{
    /**
     * Static, so one playlist is shared by every instance and by other classes through the two
     * accessors below; load and expand jobs replace it, and expand and save jobs read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Audio283216_PlaylistManager()
    {
        super("Audio283216_PlaylistManager");
    }

    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast read its name.
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the running or most recent load or save job, kept in a field so onStartCommand and
     * onDestroy can switch its mode to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander of the most recent expand job, kept so a cancel request or onDestroy can stop it
     * from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; nothing here sets it back to false, so it holds for the rest of this
     * instance's life and marks later load and expand jobs as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Reads the file and judges freshness from its last-modified time; returns null and leaves the
     * reason in status for stale, missing or unreadable files, and leaves status at the caller's
     * LOADING when the loader was cancelled or reports an error. With the one-day default of
     * 86,400,000 ms, a file modified 2 hours ago has age 7,200,000 and is FRESH, while one
     * modified 2 days ago has age 172,800,000 and is STALE. A maxAgeMillisecs of zero or less
     * skips the age test.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
            try
            {
                // Taken before load so the time spent reading does not count towards the file's
                // age.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasError())
                {
                    long age = currentTime - playlistFile.lastModified;
                    // A negative age means the modification time is later than now; it is treated
                    // as stale, like an age over the limit.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE); // STALE.
                    }
                    else
                    {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH); // FRESH.
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // Caught before the general IOException so a missing file reports NOT_FOUND rather
                // than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND); // NOT_FOUND.
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING); // ERROR_LOADING.
            }
        }
        return playlist;
    }

    @Override
    public void onCreate()
    {
        // Runs once, when the service is created.
        super.onCreate();
    }

    /**
     * Dispatches on the action string; a null intent or an unrecognised action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first so isLoadingOrExpanding reports the job while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING); // LOADING.
                Playlist playlist;
                String filename = intent.getStringExtra(EXTRA_FILENAME); // filename.
                // The default limit is one day, 1000 × 60 × 60 × 24 = 86,400,000 ms; the cast
                // makes the product long arithmetic.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)1000 * 60 * 60 * 24); // one day.

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING); // ERROR_LOADING.
                    broadcastError(filename, null); // error broadcast: filename, not playlist.
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading because a CANCEL intent can arrive on
                    // the main thread while load runs; either the flag or the loader's own state
                    // counts, and it wins over any playlist that was returned.
                    boolean isCancelled = cancelled || (playlistFile != null && playlistFile.isCancelled()); // if cancelled or possibly in the process of being cancelled...
                    boolean expansionCancelled = expander != null && expander.isCancelled(); // if in the process of expanding and being cancelled...
                    if (isCancelled || expansionCancelled)
                    {
                        // User or another process has cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null); // error broadcast: filename, not playlist.
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Broadcast that the playlist has been loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist for use by other classes.
                            currentPlaylist = playlist;

                            // Pass the filename back in the extras.
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            // Sent only after currentPlaylist is assigned, so a receiver calling
                            // getCurrentPlaylist sees the new playlist; status stays FRESH from
                            // loadPlaylist.
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Broadcast that the playlist could not be loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason left by loadPlaylist, for example STALE or NOT_FOUND,
                        // or LOADING when the loader stopped without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name()); // status.
                        broadcast.putExtra(EXTRA_FILENAME, filename); // filename.
                        sendBroadcast(broadcast);
                    }
                }

            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING); // expanding
                // Expansion works on whatever playlist the last load or expansion published; with
                // none, the job fails with ERROR_EXPANDING and an error broadcast carrying neither
                // filename nor id.
                Playlist extractedPlaylist = currentPlaylist;
                String filename = null;
                Playlist expandedPlaylist = null;

                if (extractedPlaylist != null)
                {
                    String playlistId = extractedPlaylist.id;

                    // The four ids name string arrays for files, titles, descriptions and track
                    // types; each defaults to 0 when its extra is missing, so the caller must
                    // supply all four.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // By default do not save the playlist after expanding.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips expansion and reports with the
                    // source playlist's id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); // CANCELLED_EXPANDING.
                        broadcastError(null, extractedPlaylist.id); // error broadcast: filename, playlist id.
                    }
                    else if (extractedPlaylist != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(extractedPlaylist.id, extractedPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                // Policy, shuffle mode, repeat mode and class name are copied from
                                // the source playlist so the expanded one keeps its settings; only
                                // the track lists come from the resources.
                                expander.policy = extractedPlaylist.policy;
                                expander.shuffleMode = extractedPlaylist.shuffleMode;
                                expander.repeatMode = extractedPlaylist.repeatMode;
                                expander.className = extractedPlaylist.className;

                                // Expand the track arrays into a new playlist.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander may have been cancelled from the main thread while expand ran;
                    // that takes priority over any playlist it returned.
                    boolean isCancelled = expander != null && expander.isCancelled(); // if in the process of expanding and being cancelled...
                    if (isCancelled)
                    {
                        // User or another process has cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId); // error broadcast: filename, playlist id.
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED); // EXPANDED.
                        if (expandedPlaylist != null)
                        {
                            // Broadcast that the playlist has been extracted and expanded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist for use by other classes.
                            currentPlaylist = expandedPlaylist;

                            // Pass the playlist id back in the extras.
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving needs both the SAVE_AFTER_EXPANDING flag and a filename other
                        // than the empty string; savePlaylist still rejects a null name with
                        // ERROR_SAVING. A save moves status on from EXPANDED to SAVING and then
                        // SAVED or ERROR_SAVING, and sends its own broadcast after the expanded
                        // one.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled)
                    {
                        // Reached when no playlist was built and no cancel was flagged; the
                        // !cancelled guard keeps a cancelled job from also reporting
                        // ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING); // ERROR_EXPANDING.
                        broadcastError(null, playlistId); // error broadcast: filename, playlist id.
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING); // ERROR_EXPANDING.
                    broadcastError(null, null); // error broadcast: filename, playlist id.
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current when the intent is handled, not when it was
                // sent, so a queued load or expansion ahead of it changes what gets written.
                setStatus(PlaylistStatus.SAVING); // SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Validates inputs, then writes through a loader built from the playlist; success sends
     * PLAYLIST_SAVED with the filename, while a null playlist, a null or empty name, or an
     * IOException send an error with status ERROR_SAVING. The loader is stored in playlistFile,
     * and onDestroy leaves it running while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING); // ERROR_SAVING.
            broadcastError(filename, null); // error broadcast: filename, not playlist.
        }
        else
        {
            setStatus(PlaylistStatus.SAVING); // SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED); // SAVED.
                    // Broadcast that the playlist has been saved.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Pass the filename back in the extras.
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING); // ERROR_SAVING.
                    broadcastError(filename, null); // error broadcast: filename, not playlist.
                }
            }
            // else no op.
        }
    }

    /**
     * Updates the field and the stored preference together; commit writes the change before
     * returning, so the stored status is current when the following broadcast goes out. Callers
     * set status before broadcasting so the broadcast's status extra matches.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PLAYLIST_MANAGER_PREFS_STATUS_KEY, status.name()); // STATUS.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Static so activities and receivers can read progress without a service instance; returns
     * UNKNOWN when no status has been stored yet. It reads only the stored value, so it reflects
     * the last setStatus call even after this service has stopped.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context)
    {
        // Get the current status from the SharedPreferences file.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS_KEY)) // STATUS.
        {
            String statusString = prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()); // STATUS.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or an expansion is in progress, as judged by the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Covers both phases of an expand job that saves afterwards, though not the brief EXPANDED
     * step between them.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends ACTION_ERROR with the current status name; filename and playlist id extras are added
     * only when non-null, so receivers must treat either as optional. Load and save errors pass a
     * filename, expand errors pass a playlist id or nothing.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name()); // status.
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename); // filename.
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); // expanded playlist id.
        }
        sendBroadcast(broadcast);
    }

    /**
     * Runs on the main thread for every intent before it is queued, so a CANCEL takes effect while
     * a job is still running on the worker. It sets the flag, switches the loader to CANCELLED,
     * cancels the expander and asks the service to stop; the intent is still passed to super and
     * queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // startService() -> this method is called repeatedly -> onHandleIntent().
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistFile != null)
                {
                    playlistFile.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader that is in the middle of reading or writing is cancelled unless status is SAVING,
     * so a save job is left to finish its write; an expander that is pending or running is
     * cancelled either way.
     */
    @Override
    public void onDestroy()
    {
        // Runs once, when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistFile !=  null && (playlistFile.isReading() || playlistFile.isWriting()))
        {
            playlistFile.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (expander !=  null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Name of the private preferences file that holds the status under the STATUS key; setStatus
     * writes it and getStoredStatus reads it.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.torletor.bestgymmusic.Audio283216.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_STATUS_KEY = "STATUS"; // status,
    /**
     * Request actions are handled by onHandleIntent, except CANCEL, which is acted on in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.torletor.bestgymmusic.Audio283216.PlaylistManager.action.LOAD"; // load.
    private static final String ACTION_EXPAND = "com.torletor.bestgymmusic.Audio283216.PlaylistManager.action.EXPAND"; // expand,
    private static final String ACTION_SAVE = "com.torletor.bestgymmusic.Audio283216.PlaylistManager.action.SAVE"; // save,
    private static final String ACTION_CANCEL = "com.torletor.bestgymmusic.Audio283216.PlaylistManager.action.CANCEL"; // cancel,
    private static final String ACTION_ERROR = "com.torletor.bestgymmusic.Audio283216.PlaylistManager.broadcast.ERROR";
    /**
     * Broadcast actions are package-visible so receivers can filter on them; each is sent with
     * CATEGORY_DEFAULT.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.torletor.bestgymmusic.Audio283216.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.torletor.bestgymmusic.Audio283216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.torletor.bestgymmusic.Audio283216.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.torletor.bestgymmusic.Audio283216.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys are shared by requests and broadcasts: FILENAME names the file in load and save
     * requests and their replies, STATUS carries a PlaylistStatus name, and PLAYLIST_ID carries
     * the expanded or source playlist's id.
     */
    static final String EXTRA_FILENAME = "com.torletor.bestgymmusic.PlaylistManager.extra.FILENAME"; // filename.
    static final String EXTRA_STATUS = "com.torletor.bestgymmusic.PlaylistManager.extra.STATUS"; // status.
    static final String EXTRA_PLAYLIST_ID = "com.torletor.bestgymmusic.PlaylistManager.extra.PLAYLIST_ID"; // playlist id.
    private static final String EXTRA_FILES_RES_ID = "com.torletor.bestgymmusic.PlaylistManager.extra.FILES_RES_ID"; // files resource id,
    private static final String EXTRA_TITLES_RES_ID = "com.torletor.bestgymmusic.PlaylistManager.extra.TITLES_RES_ID"; // titles resource id,
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torletor.bestgymmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // descriptions resource id,
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torletor.bestgymmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // track types resource id,
    /**
     * Long age limit for load requests; a missing extra means one day, and zero or less disables
     * the staleness test.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torletor.bestgymmusic.PlaylistManager.extra.MAX_AGE_MILLISECS"; // max age in milliseconds,
    /**
     * Boolean, false when missing; honoured only when the expand request also carries a filename.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torletor.bestgymmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // save after expanding,
}
