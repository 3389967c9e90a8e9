/*
 * Keeps a map of cached audio items and the downloads, deletions and disk load/save jobs that
 * change it, all run through a bound service. Every AudioCache call is passed to the in-memory
 * map, with a fallback value when no map is present. Loading, saving and downloading are handed to
 * helper services started with intents. Inner receivers take their result broadcasts, update the
 * map and rebroadcast app-level events. Switching cache files saves the current file first, keeps
 * the new name in pendingFile, and loads it once the save reports back. onCreate installs the
 * status listener and registers the receivers; onDestroy unregisters them, saves the loaded file
 * and drops the map.
 */
package com.torletor.bestgymmusic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An extension of the AudioCacheMap local download cache which loads
 * from and saves to disk.  Additionally, the class includes the whole
 * library of behaviors around downloading the files, or deleting them
 * if necessary.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Backing map that every AudioCache method delegates to. It is replaced wholesale when a
     * loaded cache arrives and set to null in onDestroy, which is why each delegate checks it for
     * null first.
     */
    private AudioCache cache = new AudioCacheMap();
    /**
     * The one outside listener, called after the STATUS_CHANGE broadcast by the wrapper listener
     * installed on the map, never installed on the map directly.
     */
    private StatusListener listener;
    private final Handler handler = new Handler();
    /**
     * Name of the cache file whose contents are in the map. It stays empty until a load completes,
     * and it is the name queueCacheLoad and onDestroy save back to.
     */
    private String loadedFile = "";
    /**
     * Name of the load in flight. A second loadCache for the same name is skipped, and loader
     * broadcasts naming any other file are ignored.
     */
    private String loadingFile;
    /**
     * File to load once the running save finishes; set by queueCacheLoad and taken by the saver
     * receiver.
     */
    private String pendingFile = "";
    /**
     * Name of the save in flight, used like loadingFile: a repeat save of the same name is
     * skipped, and only saver broadcasts carrying this name are handled.
     */
    private String savingFile;
    private boolean loading;
    private boolean saving;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh ServiceBinder wrapping this instance, so clients call the public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    
    /**
     * Sets a listener for the audio cache map   
     * @param listener
     */
    @Override
    public final void setListener(StatusListener listener) {
        // A later call replaces the earlier listener, and passing null stops forwarding; the
        // STATUS_CHANGE broadcasts continue either way.
        this.listener = listener;
    }


    /**
     * Sets progress for a given audio file in the cache map
     * @param uriPath audio file
     * @param progress current progress
     */
    @Override
    public final void setProgress(String uriPath, int progress) {
        // After onDestroy the map is null, and this and the other setters below then do nothing
        // instead of throwing.
        if (cache != null) {
            cache.setProgress(uriPath, progress);
        }
    }


    /**
     * Sets the progress and status for a given audio file path in the
     * cache map
     * @param uriPath audio file
     * @param progress current progress
     * @param status current status
     */
    @Override
    public final void setProgressStatus(String uriPath, int progress,
            CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressStatus(uriPath, progress, status);
        }
    }


    /**
     * Sets the status of a given audio file path in the cache map
     * @param uriPath audio file
     * @param status
     */
    @Override
    public final void setStatus(String uriPath, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uriPath, status);
        }
    }


    /**
     * Sets the downloaded item file path for the given <code>uriPath</code>
     * @param uriPath audio url
     * @param filePath downloaded file path
     */
    @Override
    public final void setFilePath(String uriPath, String filePath) {
        if (cache != null) {
            cache.setFilePath(uriPath, filePath);
        }
    }


    /**
     * Sets the download status for a given audio file path
     * @param uriPath audio file path
     * @param downloaded true if the file exists in local storage 
     */
    @Override
    public final void setDownloaded(String uriPath, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uriPath, downloaded);
        }
    }


    /**
     * @param uriPath audio file path to check
     * @return true if the audio file is marked as cached
     */
    @Override
    public final boolean isCached(String uriPath) {
        // With no map, each query answers as for an unknown path: false, an empty string,
        // Status.NONE or CacheItem.empty().
        return cache != null ? cache.isCached(uriPath) : false;
    }


    /**
     * @param uriPath audio file path 
     * @return true if the audio cache map contains the given path
     */
    @Override
    public final boolean contains(String uriPath) {
        return cache != null ? cache.contains(uriPath) : false;
    }


    /**
     * Generates a new file path based on the given <code>uriPath</code>
     * @param uriPath audio file path
     * @return new local file path
     */
    @Override
    public final String createFilePath(String uriPath) {
        return cache != null ? cache.createFilePath(uriPath) : "";
    }


    /**
     * @return the audio cache directory path 
     */
    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }


    /**
     * Returns the item's local file name (not full path) from the given
     * <code>uriPath</code>
     * @param uriPath audio file path
     * @return new local file name
     */
    @Override
    public final String getFileName(String uriPath) {
        return cache != null ? cache.getFileName(uriPath) : "";
    }


    /**
     * Returns the item's local file path for the given <code>uriPath</code>
     * @param uriPath audio file path
     * @return new local file path
     */
    @Override
    public final String getFilePath(String uriPath) {
        return cache != null ? cache.getFilePath(uriPath) : "";
    }

    
    /**
     * @param uriPath audio file path
     * @return the cached item's status or <code>CacheItem.Status.NONE</code> if not found
     */
    @Override
    public final CacheItem.Status getStatus(String uriPath) {
        return cache != null ? cache.getStatus(uriPath) : CacheItem.Status.NONE;
    }

    
    /**
     * @param uriPath audio file path
     * @return the cached item or a new empty <code>CacheItem</code> if not found
     */
    @Override
    public final CacheItem getItem(String uriPath) {
        return cache != null ? cache.getItem(uriPath) : CacheItem.empty();
    }
    
    
    /**
     * Loads the cached audio file list from the given file. If another
     * cache file is currently loaded, it is saved first and the given
     * file is loaded afterwards.
     * @param filename the file name to load
     */
    public final void queueCacheLoad(String filename) {
        // An empty name is ignored. Example: with "a.dat" loaded, a call with "b.dat" sets
        // pendingFile to "b.dat" and saves "a.dat"; the saver receiver then loads "b.dat". A call
        // with "a.dat" again reloads nothing and clears any pending name.
        if (filename.length() > 0) {
            // Nothing loaded yet, so there is nothing to save first and the load starts at once.
            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(filename);
            } else {
                if (!filename.equals(loadedFile)) {
                    pendingFile = filename;
                    // If a save of loadedFile is already running, saveCache skips it, but the
                    // pending name is still loaded when that running save reports back.
                    saveCache(loadedFile);
                } else {
                    pendingFile = "";
                }
            }
        }
    }


    /**
     * Saves the cached audio file list to local storage, so it can be
     * accessed for use in broadcasting for other receivers
     * @param filename of the file to save to out of files
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // Duplicate guard: savingFile is cleared when the saver reports saved, cancelled or
            // error, so the same name can be saved again after that.
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The cast requires the map to be an AudioCacheMap here; the whole map travels to
                // the saver service as an extra along with the target file name.
                intent.putExtra("com.torletor.bestgymmusic.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                intent.putExtra("com.torletor.bestgymmusic.extra.FILENAME", filename);
                saving = true;
                savingFile = filename;
                // Runs asynchronously; the outcome arrives later through AudioCacheSaverReceiver,
                // matched by file name.
                startService(intent);
            }
        }
    }


    /**
     * Loads the cached audio file list from local storage
     * @param filename
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // A repeat request for the file already loading is dropped; loadingFile is cleared
            // only by a loader broadcast for that name.
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.torletor.bestgymmusic.extra.FILENAME", filename);
                loading = true;
                loadingFile = filename;
                startService(intent);
                // Starting the pending file directly clears it, so the saver receiver does not
                // start the same load a second time.
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }


    /**
     * Downloads an audio file from a resource path to the expected local
     * file storage 
     * @param uriPath audio resource path to download
     * @param overwrite true to overwrite existing local files
     */
    public final boolean download(String uriPath, boolean overwrite,
            boolean autoplay) {
        // Returns false for an empty URI or no map. Otherwise returns true when the file is
        // already cached on disk or a download was started, and false when a download is needed
        // but there is no connection.
        if (cache != null && uriPath != null && uriPath.length() > 0) {
            boolean okToDownload = true;
            boolean handledDownload = false;
            if (!overwrite) {
                // Only a cached entry whose file still exists counts; an entry whose file was
                // removed from disk falls through to a fresh download.
                if (cache.isCached(uriPath)) {
                    String filePath = cache.getFilePath(uriPath);
                    if (new File(filePath).exists()) {
                        okToDownload = false;
                        handledDownload = true;
                        // Status becomes READY with no downloader involved, so the item is usable
                        // at once.
                        cache.setStatus(uriPath, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.torletor.bestgymmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.torletor.bestgymmusic.extra.FROM_URI", uriPath);
                        intent.putExtra("com.torletor.bestgymmusic.extra.TO_PATH", filePath);
                        intent.putExtra("com.torletor.bestgymmusic.extra.AUTOPLAY", autoplay);
                        // Receivers get the same FROM_URI, TO_PATH and AUTOPLAY extras as after a
                        // finished download, so an autoplay request is still carried through
                        // without downloading.
                        sendBroadcast(intent);
                    }
                }
            }
            if (okToDownload) {
                // When offline, status is left untouched, nothing is broadcast, and
                // handledDownload stays false.
                if (ConnectivityUtils.isConnected()) {
                    // QUEUED is set before the downloader starts; cancelDownload ignores items in
                    // this state until the downloader reports DOWNLOADING.
                    cache.setStatus(uriPath, CacheItem.Status.QUEUED);
                    // The cache directory must exist before the downloader writes into it; mkdirs
                    // leaves an existing directory as it is.
                    new File(cache.getCacheDirectory()).mkdirs();
                    // A new path is created on every download and stored in the map, replacing any
                    // earlier path for this URI.
                    final String filePath = cache.createFilePath(uriPath);
                    cache.setFilePath(uriPath, filePath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.torletor.bestgymmusic.extra.FROM_URI", uriPath);
                    // Read back from the map rather than using filePath, so the extra matches what
                    // the map holds.
                    intent.putExtra("com.torletor.bestgymmusic.extra.TO_PATH", cache.getFilePath(uriPath));
                    intent.putExtra("com.torletor.bestgymmusic.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.torletor.bestgymmusic.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.torletor.bestgymmusic.extra.OVERWRITE", false);
                    List<String> nonAudioTypes = new ArrayList<>();
                    nonAudioTypes.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.torletor.bestgymmusic.extra.UNACCEPTABLE_MIME_TYPES", 
                            (ArrayList<String>)nonAudioTypes);
                    startService(intent);
                    handledDownload = true;
                }
            }
            return handledDownload;
        }
        return false;
    }


    /**
     * Cancel an in-progress audio download
     * @param uriPath audio resource path to download
     */
    public final void cancelDownload(String uriPath) {
        if (cache != null && uriPath != null && uriPath.length() > 0) {
            // Only an item whose status is DOWNLOADING gets a cancel request; QUEUED and every
            // other status are left alone. The CANCELLED status is set later, when the downloader
            // broadcasts back.
            CacheItem.Status downloadStatus = cache.getStatus(uriPath);
            if (downloadStatus != CacheItem.Status.QUEUED) {
                if (downloadStatus == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent(
                            "com.torletor.bestgymmusic.FileDownloader.action.CANCEL", 
                            null,
                            getApplicationContext(), 
                            FileDownloader.class);
                    intent.putExtra("com.torletor.bestgymmusic.extra.FROM_URI", uriPath);
                    startService(intent);
                }
            }
        }
    }


    /**
     * Deletes an audio file at the given <code>uriPath</code>
     * @param uriPath audio resource path
     */
    public final boolean deleteFile(final String uriPath) {
        // Returns false when the URI is empty, there is no map or the URI is not cached. Any
        // cached URI returns true, even when its stored path is empty and nothing is done.
        boolean handledRequest = true;
        if (cache != null && uriPath != null && uriPath.length() > 0
                && cache.isCached(uriPath)) {
            final String path = cache.getFilePath(uriPath);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file != null && file.exists()) {
                    // Deletion runs in FileDeleteTask; the map is updated and a broadcast sent
                    // only from the callback once the task finishes.
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        // The entry stays in the map, marked as not downloaded and
                                        // READY, and the DELETED broadcast names both the URI and
                                        // the removed path.
                                        cache.setDownloaded(uriPath, false);
                                        cache.setStatus(uriPath, CacheItem.Status.READY);
                                        Intent intent = new Intent();
                                        intent.setAction("com.torletor.bestgymmusic.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.torletor.bestgymmusic.extra.FROM_URI", uriPath);
                                        intent.putExtra("com.torletor.bestgymmusic.extra.TO_PATH", path);
                                        sendBroadcast(intent);
                                    }
                                    else {
                                        // The error text comes from a string resource formatted
                                        // with the file path, and is broadcast with the URI as
                                        // FILE.
                                        String errorMsg = getString(
                                                R.string.unable_to_delete_file,
                                                path);
                                        Intent intent = new Intent();
                                        intent.setAction("com.torletor.bestgymmusic.AudioCache.broadcast.ERROR");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.torletor.bestgymmusic.extra.ERROR_MESSAGE", errorMsg);
                                        intent.putExtra("com.torletor.bestgymmusic.extra.FILE", uriPath);
                                        sendBroadcast(intent);
                                    }
                                }
                    });
                    deleteTask.execute(path);
                } else {
                    // The file is already gone, so the map is brought in line with the disk
                    // without a DELETED or ERROR broadcast.
                    cache.setDownloaded(uriPath, false);
                    cache.setStatus(uriPath, CacheItem.Status.READY);
                }
            }
        }
        else {
            handledRequest = false;
        }
        return handledRequest;
    }


    @Override
    public void onCreate() {
        // The EMPTY instance is replaced as well as null, so the listener below is always set on a
        // map this service owns.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Wrapper listener: every status change is broadcast first and then passed to the outside
        // listener. The loader receiver installs the same wrapper on each map it loads.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String uriPath, CacheItem.Status status) {
                broadcastStatus(uriPath, status);
                if (listener != null) {
                    listener.onStatusChanged(uriPath, status);
                }
            }
        });
        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.torletor.bestgymmusic.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.torletor.bestgymmusic.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.torletor.bestgymmusic.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.torletor.bestgymmusic.FileDownloader.broadcast.ERROR");
            // Only intents carrying CATEGORY_DEFAULT match, and the helper services' broadcasts
            // are expected to add it.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.torletor.bestgymmusic.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torletor.bestgymmusic.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torletor.bestgymmusic.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // No save can be in flight for a freshly registered receiver, so the save state is
                // reset.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.torletor.bestgymmusic.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torletor.bestgymmusic.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torletor.bestgymmusic.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                // Same reset for loading; without it a stale loadingFile would block a load of
                // that name.
                loading = false;
                loadingFile = "";
            }
        }
    }


    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On TIRAMISU and later the receiver is registered as not exported, so it receives only
        // this app's broadcasts; earlier versions use the plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }


    @Override
    public void onDestroy() {
        // Each receiver is unregistered once and its field nulled, and the matching in-flight
        // state is reset.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Saves the loaded file before the map is dropped; an empty loadedFile makes this a no-op.
        // The saver's reply is not received here, because its receiver was unregistered above.
        saveCache(loadedFile);
        if (cache != null) {
            cache.setListener(null);
        }
        // From here on every delegate returns its fallback value and every setter does nothing.
        cache = null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service, which runs onCreate if
        // needed.
        if (action.equals("com.torletor.bestgymmusic.AudioCache.action.START")) {
        }
        else if (action.equals("com.torletor.bestgymmusic.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torletor.bestgymmusic.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty FILENAME extra falls back to the default cache file name;
                // LOAD_CACHE below does the same.
                filename = "com.torletor.bestgymmusic_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.torletor.bestgymmusic.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torletor.bestgymmusic.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.torletor.bestgymmusic_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals("com.torletor.bestgymmusic.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.torletor.bestgymmusic.AudioCache.action.DOWNLOAD")) {
            String uriPath = intent.getStringExtra("com.torletor.bestgymmusic.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torletor.bestgymmusic.extra.OVERWRITE",
                    false);
            boolean autoplay = intent.getBooleanExtra("com.torletor.bestgymmusic.extra.AUTOPLAY", false);
            // The boolean result is dropped; callers through intents learn the outcome only from
            // broadcasts and status changes.
            download(uriPath, overwrite, autoplay);
        }
        else if (action.equals("com.torletor.bestgymmusic.AudioCache.action.DELETE")) {
            String uriPath = intent.getStringExtra("com.torletor.bestgymmusic.extra.FROM_URI");
            deleteFile(uriPath);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver a command.
        return START_NOT_STICKY;
    }
    
    
    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }


    /**
     * The status is sent by enum name, so receivers read it back with CacheItem.Status.valueOf.
     */
    final void broadcastStatus(String uriPath, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.torletor.bestgymmusic.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torletor.bestgymmusic.extra.STATUS", status.name());
        intent.putExtra("com.torletor.bestgymmusic.extra.FILE", uriPath);
        sendBroadcast(intent);
    }


    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE, used when no detail is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torletor.bestgymmusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torletor.bestgymmusic.extra.FILE", "");
        sendBroadcast(intent);
    }


    /**
     * Shared by load and save cancellations; only the file name tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torletor.bestgymmusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torletor.bestgymmusic.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
    
    
    /**
     * Inner class so it can swap the outer map and reset the load fields directly.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torletor.bestgymmusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torletor.bestgymmusic.extra.FILENAME");
                // Broadcasts naming a file other than loadingFile are ignored, so a late reply
                // from an earlier load does not replace the map.
                if (filename != null && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    // The loaded map replaces the current one entirely; anything stored in the
                    // previous map is no longer reachable through this service.
                    cache = (AudioCacheMap) intent.getParcelableExtra(
                            "com.torletor.bestgymmusic.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // The fresh map has no listener yet, so the wrapper is installed again or
                    // status changes would stop broadcasting.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String uriPath, CacheItem.Status status) {
                            broadcastStatus(uriPath, status);
                            if (listener != null) {
                                listener.onStatusChanged(uriPath, status);
                            }
                        }
                    });
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.torletor.bestgymmusic.AudioCache.broadcast.LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.torletor.bestgymmusic.extra.FILENAME", filename);
                    sendBroadcast(newIntent);
                    // Cleared last, after the LOADED broadcast, so the same file can be loaded
                    // again.
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.torletor.bestgymmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torletor.bestgymmusic.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // A cancelled load leaves the previous map and loadedFile untouched.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.torletor.bestgymmusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torletor.bestgymmusic.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
    
    
    /**
     * Inner class so it can clear the save state and start the pending load directly.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torletor.bestgymmusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torletor.bestgymmusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.torletor.bestgymmusic.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.torletor.bestgymmusic.extra.FILENAME", filename);
                    sendBroadcast(newIntent);
                    saving = false;
                    savingFile = "";
                    // The pending load starts whether the save succeeded, was cancelled or failed,
                    // so a queued switch always goes ahead.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.torletor.bestgymmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torletor.bestgymmusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Same handling as SAVED apart from the outgoing broadcast.
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.torletor.bestgymmusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torletor.bestgymmusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }


    /**
     * A Broadcast Receiver which receives the downloading, downloaded,
     * cancelled or error states of an audio download
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles downloader status broadcast intents for "downloading",
         * "cancelled", "downloaded", and "error"
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch drops broadcasts whose URI is empty or unknown to the map, so downloads
            // started for other caches are not tracked here.
            final String action = intent.getAction();
            if ("com.torletor.bestgymmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.torletor.bestgymmusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.torletor.bestgymmusic.extra.TO_PATH");
                    // Moving to DOWNLOADING is what lets cancelDownload send a cancel request for
                    // this URI.
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.torletor.bestgymmusic.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.torletor.bestgymmusic.extra.FROM_URI", fromUri);
                    newIntent.putExtra("com.torletor.bestgymmusic.extra.TO_PATH", toPath);
                    sendBroadcast(newIntent);
                }
            }
            if ("com.torletor.bestgymmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torletor.bestgymmusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.torletor.bestgymmusic.extra.TO_PATH");
                    // Marked downloaded before the status change, so anything reacting to
                    // DOWNLOADED already sees the flag set.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(
                            "com.torletor.bestgymmusic.extra.AUTOPLAY", false);
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.torletor.bestgymmusic.AudioCache.broadcast.DOWNLOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.torletor.bestgymmusic.extra.FROM_URI", fromUri);
                    newIntent.putExtra("com.torletor.bestgymmusic.extra.TO_PATH", toPath);
                    // AUTOPLAY is passed through from the downloader, which got it from
                    // download(), so the caller's choice reaches the final receiver.
                    newIntent.putExtra("com.torletor.bestgymmusic.extra.AUTOPLAY", autoplay);
                    sendBroadcast(newIntent);
                }
            }
            else if ("com.torletor.bestgymmusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torletor.bestgymmusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cache.contains(fromUri)) {
                    // Only the status is updated here; no CANCELLED broadcast of this service's
                    // own is sent.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            }
            else if ("com.torletor.bestgymmusic.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.torletor.bestgymmusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cache.contains(fromUri)) {
                    final String errorMessage = intent.getStringExtra(
                            "com.torletor.bestgymmusic.extra.ERROR_MESSAGE");
                    // With a message, the error is forwarded with it and the URI; without one,
                    // broadcastError sends the generic form with an empty FILE.
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.torletor.bestgymmusic.AudioCache.broadcast.ERROR");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.torletor.bestgymmusic.extra.ERROR_MESSAGE", errorMessage);
                        newIntent.putExtra("com.torletor.bestgymmusic.extra.FILE", fromUri);
                        sendBroadcast(newIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }


}
