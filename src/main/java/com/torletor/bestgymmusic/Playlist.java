/*
 * Keeps a screen's tracks in a fixed list, with currentIndex marking the playing track. In SHUFFLE
 * mode, shuffleOrder holds a permutation that maps play positions to item indexes; itemAt and
 * positionOf translate between the two, and next, previous and matchesContents walk play order
 * through them. PlaylistExpander builds a playlist from resource arrays, reading .m3u files from
 * assets or over HTTP, and PlaylistLoader round-trips a playlist through a JSON file. remember()
 * stores a static application context from every entry point that receives a context, and a static
 * Random shared by all playlists drives shuffling.
 */
package com.torletor.bestgymmusic;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, their play order and the position in it. Built from a screen's
 * resource arrays by PlaylistExpander and kept as a JSON file by PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum Policy { AUTOMATIC, MANUAL }

	public enum AdvanceType { MANUAL, AUTOMATIC }

	/** The asset folder the screens' bundled tracks and .m3u playlists live in. */
	static final String FOLDER = "audio";

	/** Kept so an expander made without a context can still read the bundled .m3u assets. */
	private static volatile Context appContext;
	/**
	 * Created lazily by beginSync and shared by all playlists.
	 */
	private static Random random;

	public String id;
	public String name;
	public String folder = FOLDER;
	public String className;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public Policy policy = Policy.AUTOMATIC;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Indexes of items in shuffled play order; null until shuffle() makes one. */
	private int[] shuffleOrder;
	private int currentIndex = -1;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = items;
	}

	/**
	 * Keeps the application context rather than the given one, falling back to the given context
	 * if that is null; a null context leaves the stored one unchanged.
	 */
	private static void remember(Context context) {
		if (context != null) {
			Context app = context.getApplicationContext();
			appContext = app != null ? app : context;
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one Random.
	 */
	public static synchronized void beginSync() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * Only a "playlist" track (an .m3u asset or URL) makes a screen's list expandable.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		remember(context);
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Scans the parallel arrays up to the shorter length; a "playlist" entry with an empty
		// file name doesn't count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if ("playlist".equals(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrlAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index clears the selection to -1 instead of being stored.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// With no current track (-1), no index counts as current, including -1 itself.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// The first item that matches wins, so duplicates resolve to the lowest index.
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			String itemUrl = items.get(i).url;
			// A null url never matches, so indexOf(null) returns -1.
			if (itemUrl != null && itemUrl.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes a new random play order. The current item leads it, so every other track follows once.
	 */
	public void shuffle() {
		beginSync();
		int count = items.size();
		int[] order = new int[count];
		for (int i = 0; i < count; i++) {
			order[i] = i;
		}
		// Fisher–Yates shuffle over the identity order, drawing from the shared Random.
		for (int i = count - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// Moves currentIndex to the front by swapping it with whatever led: with currentIndex 2,
		// the order [3,2,0,1] becomes [2,3,0,1]. With currentIndex -1, nothing moves.
		for (int i = 0; i < count; i++) {
			if (order[i] == currentIndex) {
				order[i] = order[0];
				order[0] = currentIndex;
			}
		}
		shuffleOrder = order;
	}

	private boolean isShuffled() {
		return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null;
	}

	private int itemAt(int position) {
		return isShuffled() ? shuffleOrder[position] : position;
	}

	private int positionOf(int index) {
		if (isShuffled()) {
			for (int i = 0; i < shuffleOrder.length; i++) {
				if (shuffleOrder[i] == index) {
					return i;
				}
			}
			// An index absent from the order, such as -1, gives -1, just as the unshuffled branch
			// does.
			return -1;
		}
		return index;
	}

	/**
	 * Moves to the next track in play order. A completed track (AUTOMATIC) repeats under ONE_TRACK
	 * and ends the list under OFF; a user's next (MANUAL) always wraps.
	 */
	public boolean next(AdvanceType type) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		// Turning on shuffle mode without a shuffle order makes one lazily on the first move.
		if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder == null) {
			shuffle();
		}
		// With no current track, the first item in play order starts, whatever the advance type.
		if (currentIndex == -1) {
			currentIndex = itemAt(0);
			return true;
		}
		// Repeating one track leaves currentIndex unchanged and still reports success, so the
		// caller replays it.
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// With 3 tracks in sequence and current index 2: AUTOMATIC under OFF returns false and
		// keeps index 2, while MANUAL, or AUTOMATIC under ALL_TRACKS, wraps to 0.
		int position = positionOf(currentIndex) + 1;
		if (position >= count) {
			if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = itemAt(position);
		return true;
	}

	public boolean previous() {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder == null) {
			shuffle();
		}
		// Unlike next, previous ignores repeat mode and always wraps; with no current track,
		// positionOf gives -1, and the resulting -2 wraps to the last position.
		int position = positionOf(currentIndex) - 1;
		currentIndex = itemAt(position < 0 ? count - 1 : position);
		return true;
	}

	public boolean isSamePlaylist(Playlist other) {
		// Compared by id alone; two null ids count as the same playlist.
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/** Same tracks, in any order. */
	public boolean isSameAs(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		// Duplicate URLs count once: [a,a,b] and [a,b,b] have the same size and the same set
		// {a,b}, so they compare equal.
		HashSet<String> urls = new HashSet<String>();
		HashSet<String> otherUrls = new HashSet<String>();
		for (int i = 0; i < size(); i++) {
			urls.add(getUrlAt(i));
			otherUrls.add(other.getUrlAt(i));
		}
		return urls.equals(otherUrls);
	}

	/** Same tracks in the same play order. */
	public boolean matchesContents(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			// Each side is read through its own itemAt, so two playlists with the same tracks but
			// different shuffle orders don't match.
			String url = getUrlAt(itemAt(i));
			if (url == null ? other.getUrlAt(other.itemAt(i)) != null : !url.equals(other.getUrlAt(other.itemAt(i)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's files folder. Setting mode to
	 * CANCELLED stops a load or save between tracks.
	 */
	public static class PlaylistLoader {

		public enum LoadMode { NORMAL, CANCELLED }

		/**
		 * Volatile so that a cancel set from another thread is seen by the loop in load or save.
		 */
		public volatile LoadMode mode = LoadMode.NORMAL;
		/** The file's modification time, in milliseconds. */
		public long lastModified;

		private Playlist playlist;
		/**
		 * These flags are volatile so other threads can poll progress while load or save runs on a
		 * worker.
		 */
		private volatile boolean reading;
		private volatile boolean writing;
		private volatile boolean error;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return mode == LoadMode.CANCELLED;
		}

		public boolean hasError() {
			return error;
		}

		public boolean isReading() {
			return reading;
		}

		public boolean isWriting() {
			return writing;
		}

		/**
		 * A missing file throws FileNotFoundException; an unreadable one an IOException. A cancelled
		 * load returns with isCancelled() true and leaves no playlist.
		 */
		public void load(Context context, String filename) throws IOException {
			remember(context);
			reading = true;
			error = false;
			try {
				File file = context.getFileStreamPath(filename);
				if (!file.exists()) {
					throw new FileNotFoundException(file.getPath());
				}
				// Taken before reading, so it records the file's time as of this load.
				lastModified = file.lastModified();
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				// The whole file is buffered first, then decoded as UTF-8, the same encoding save
				// writes.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null),
					new ArrayList<AudioItem>());
				loaded.folder = json.optString("folder", FOLDER);
				loaded.className = json.optString("className", null);
				// An unknown enum name makes valueOf throw IllegalArgumentException, which is
				// reported below as a bad file; a missing key keeps the default.
				loaded.policy = Policy.valueOf(json.optString("policy", loaded.policy.name()));
				loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", loaded.shuffleMode.name()));
				loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", loaded.repeatMode.name()));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					// A cancelled load returns quietly: the finally block clears reading, error
					// stays false, and the playlist field is not replaced.
					if (isCancelled()) {
						return;
					}
					loaded.items.add(AudioItem.fromJson(array.getJSONObject(i)));
				}
				playlist = loaded;
			} catch (JSONException | IllegalArgumentException e) {
				error = true;
				// Parse errors are rethrown as IOException so callers handle one exception type;
				// error is set in either case.
				throw new IOException("Bad playlist file " + filename + ": " + e.getMessage());
			} catch (IOException e) {
				error = true;
				throw e;
			} finally {
				reading = false;
			}
		}

		/**
		 * A cancelled save writes nothing and throws InterruptedIOException.
		 */
		public void save(Context context, String filename) throws IOException {
			remember(context);
			writing = true;
			error = false;
			try {
				if (playlist == null) {
					throw new IOException("No playlist to save in " + filename);
				}
				JSONArray array = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					// Cancellation is checked only while the JSON is built, before the file is
					// opened, so a cancelled save leaves the existing file untouched.
					if (isCancelled()) {
						throw new InterruptedIOException("Saving " + filename + " was cancelled");
					}
					array.put(playlist.getItem(i).toJson());
				}
				JSONObject json = new JSONObject();
				// Null values, such as a null id or className, leave their key out, and load reads
				// a missing key back as null.
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				json.put("className", playlist.className);
				json.put("policy", playlist.policy.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("items", array);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				// Re-read from the file just written, so the loader's time matches what is on
				// disk.
				lastModified = context.getFileStreamPath(filename).lastModified();
			} catch (JSONException e) {
				error = true;
				throw new IOException("Cannot write " + filename + ": " + e.getMessage());
			} catch (IOException e) {
				error = true;
				throw e;
			} finally {
				writing = false;
			}
		}

		public Playlist toPlaylist(Context context) {
			remember(context);
			return playlist;
		}
	}

	/**
	 * Builds a playlist from a screen's four resource arrays. A "playlist" track is an .m3u file
	 * (an asset under FOLDER, or an http URL) and stands for the tracks it lists.
	 */
	public static class PlaylistExpander {

		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;

		public String id;
		public String name;
		public Policy policy = Policy.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;

		/**
		 * Items accumulate: calling expand again appends to those already added.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Moves from PENDING to RUNNING at the start of expand and to DONE at its end, even when
		 * the expansion was cancelled or failed.
		 */
		private volatile int state = PENDING;
		private volatile boolean cancelled;
		private volatile boolean failed;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander(Context context) {
			remember(context);
		}

		public boolean isPending() {
			return state == PENDING && !cancelled;
		}

		public boolean isRunning() {
			return state == RUNNING;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}

		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			remember(context);
			Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
				res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/**
		 * An .m3u that can't be read fails the expansion, and build() then gives null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = RUNNING;
			// A cancel or an .m3u failure stops the loop, leaving later entries unread.
			for (int i = 0; i < files.length && !cancelled && !failed; i++) {
				String type = at(types, i);
				if ("playlist".equals(type)) {
					try {
						addEntries(files[i], at(descriptions, i));
					} catch (IOException e) {
						e.printStackTrace();
						failed = true;
					}
				} else {
					// Any type other than "playlist" is passed to AudioItem unchanged.
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
				}
			}
			state = DONE;
			return this;
		}

		private static String at(String[] array, int index) {
			// A missing array or entry gives "" rather than throwing, so short title, description
			// or type arrays are allowed.
			return array != null && index < array.length ? array[index] : "";
		}

		static boolean isRemote(String url) {
			String lower = url.toLowerCase();
			return lower.startsWith("http://") || lower.startsWith("https://");
		}

		private void addEntries(String file, String description) throws IOException {
			boolean remote = isRemote(file);
			InputStream in;
			URL base = null;
			if (remote) {
				HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				in = connection.getInputStream();
				// Entries of a remote .m3u are relative to the address that answered, after any redirect.
				base = connection.getURL();
			} else if (appContext != null) {
				in = appContext.getAssets().open(FOLDER + "/" + file);
			} else {
				// Without a stored context, a bundled .m3u cannot be read and the whole expansion
				// fails.
				throw new IOException("No context to read " + file);
			}
			// Entries of a bundled .m3u are relative to the .m3u's own folder.
			String prefix = remote ? "" : file.substring(0, file.lastIndexOf('/') + 1);
			// For a bundled file "mixes/warm.m3u", the prefix is "mixes/" and an entry "01.mp3"
			// becomes the asset "mixes/01.mp3"; an entry that is itself an http(s) URL is kept as
			// given.
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String title = null;
				for (String line; (line = reader.readLine()) != null && !cancelled; ) {
					// Strips the byte order mark that some editors write at the start of a file.
					line = line.replace("\uFEFF", "").trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// The text after the first comma names only the next entry; it is reset
						// once that entry is added.
						title = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// In a remote .m3u, a relative entry is resolved against base, and an
						// absolute one comes back unchanged.
						String url = remote ? new URL(base, line).toString()
							: isRemote(line) ? line : prefix + line;
						// An entry without an #EXTINF title uses its own line as the title.
						items.add(new AudioItem(url, title != null ? title : line, description,
							isRemote(url) ? "url" : "asset"));
						title = null;
					}
				}
			} finally {
				in.close();
			}
		}

		public Playlist build() {
			if (cancelled || failed) {
				return null;
			}
			// Copies the items so that a later expand call can't change a playlist already built.
			Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(items));
			playlist.policy = policy;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.className = className;
			return playlist;
		}
	}
}
