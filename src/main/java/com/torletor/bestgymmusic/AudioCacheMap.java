/*
 * Keeps in memory one CacheItem per audio url, holding its download flag, status, progress and
 * local file path, and works out where each url's file goes in the cache folder. Any setter
 * creates the url's entry first, so contains() turns true after the first write for that url.
 * Every public method that touches the map is synchronized on the instance, and listener callbacks
 * run on the calling thread while that lock is held. The map can be written to a Parcel and
 * rebuilt from one, with entries kept in insertion order.
 */
package com.torletor.bestgymmusic;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio download cache kept in memory: a CacheItem for each audio url.
 * Its files are kept in the "audio" folder of the app's cache folder.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    /**
     * A single shared instance with no entries, built with the plain constructor and not read from
     * a parcel.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so writeToParcel writes entries in the order they were
     * first touched, and the parcel constructor rebuilds them in that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Reads each entry's fields in exactly the order writeToParcel writes them: key, downloaded as
     * 0 or 1, status name, progress, file path. Changing one side without the other shifts every
     * later read.
     */
    protected AudioCacheMap(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uriPath = in.readString();
            CacheItem item = new CacheItem();
            item.downloaded = in.readInt() != 0;
            // The status is stored by enum name, so valueOf throws IllegalArgumentException if a
            // parcel holds a name that Status no longer has.
            item.state = CacheItem.Status.valueOf(in.readString());
            item.progress = in.readInt();
            item.filePath = in.readString();
            items.put(uriPath, item);
        }
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Returns the url's entry and creates an empty one when none exists yet, which is why every
     * setter below also registers the url.
     */
    private CacheItem obtain(String uriPath) {
        CacheItem item = items.get(uriPath);
        if (item == null) {
            item = new CacheItem();
            items.put(uriPath, item);
        }
        return item;
    }

    /**
     * Notifies the listener only when the status really changes. Setting QUEUED twice, for
     * example, fires one callback.
     */
    private void changeStatus(String uriPath, CacheItem item, CacheItem.Status status) {
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(uriPath, status);
            }
        }
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Updates progress without calling the listener. Only status changes are reported.
     */
    @Override
    public synchronized void setProgress(String uriPath, int progress) {
        obtain(uriPath).progress = progress;
    }

    @Override
    public synchronized void setProgressStatus(String uriPath, int progress,
            CacheItem.Status status) {
        CacheItem item = obtain(uriPath);
        item.progress = progress;
        changeStatus(uriPath, item, status);
    }

    @Override
    public synchronized void setStatus(String uriPath, CacheItem.Status status) {
        changeStatus(uriPath, obtain(uriPath), status);
    }

    @Override
    public synchronized void setFilePath(String uriPath, String filePath) {
        obtain(uriPath).filePath = filePath;
    }

    @Override
    public synchronized void setDownloaded(String uriPath, boolean downloaded) {
        obtain(uriPath).downloaded = downloaded;
    }

    /**
     * True only when an entry exists and its downloaded flag is set. Status and file path are not
     * checked.
     */
    @Override
    public synchronized boolean isCached(String uriPath) {
        CacheItem item = items.get(uriPath);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized boolean contains(String uriPath) {
        return items.containsKey(uriPath);
    }

    /**
     * Holds no state and takes no lock. It only joins the cache folder path with the hashed file
     * name.
     */
    @Override
    public String createFilePath(String uriPath) {
        return getCacheDirectory() + File.separator + getFileName(uriPath);
    }

    /**
     * Only builds the path string. The shown code never creates the folder.
     */
    @Override
    public String getCacheDirectory() {
        return AndromoApplication.getAppContext().getCacheDir().getAbsolutePath()
                + File.separator + "audio";
    }

    /**
     * @return the MD5 hash of the url, followed by the extension of its file name
     */
    @Override
    public String getFileName(String uriPath) {
        // Each digest byte becomes two lowercase hex digits, so an MD5 name is always 32
        // characters before any extension.
        StringBuilder name = new StringBuilder();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (byte b : digest.digest(uriPath.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Without MD5 or UTF-8 the name falls back to the hex form of String.hashCode, which
            // is shorter and not collision resistant.
            name.append(Integer.toHexString(uriPath.hashCode()));
        }
        String segment = Uri.parse(uriPath).getLastPathSegment();
        // Keeps an extension of 1 to 5 letters or digits after the last dot. For
        // ".../track.mp3?x=1" the segment "track.mp3" gives ".mp3", while "track.flac2x" (6
        // characters) gives no extension.
        if (segment != null && segment.matches(".*\\.[A-Za-z0-9]{1,5}")) {
            name.append(segment.substring(segment.lastIndexOf('.')));
        }
        return name.toString();
    }

    /**
     * Returns "" for an unknown url, so callers cannot tell a missing entry from an entry with no
     * path set.
     */
    @Override
    public synchronized String getFilePath(String uriPath) {
        CacheItem item = items.get(uriPath);
        return item != null ? item.filePath : "";
    }

    @Override
    public synchronized CacheItem.Status getStatus(String uriPath) {
        CacheItem item = items.get(uriPath);
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    /**
     * Returns the live entry, so changes to it show up in the map. For an unknown url it returns a
     * new empty item that is not stored.
     */
    @Override
    public synchronized CacheItem getItem(String uriPath) {
        CacheItem item = items.get(uriPath);
        return item != null ? item : CacheItem.empty();
    }
}
