/*
 * Each intent names an AudioItem, its asset folder and a RingtoneManager type. The type picks the
 * shared folder through getDirectoryName, openTrack picks the source stream, and copy writes the
 * bytes out. On Android Q and later the MediaStore row is inserted first and the bytes are written
 * through its output URI. Before Q, the file is written straight into public storage and then
 * registered by its absolute path. Any IOException or RuntimeException ends in the ERROR
 * broadcast.
 */
package com.torletor.bestgymmusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (a bundled asset from the
 * playlist's folder, a remote file or a local one) to the shared storage folder for that kind of
 * sound, registers it with MediaStore and makes it the default. Broadcasts RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

	private static final String EXTRA_AUDIO_ITEM = "com.torletor.bestgymmusic.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.torletor.bestgymmusic.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.torletor.bestgymmusic.SetRingtoneService.RINGTONE_TYPE";
	private static final String EXTRA_ERROR_MESSAGE = "com.torletor.bestgymmusic.SetRingtoneService.ERROR_MESSAGE";
	private static final String ACTION_RINGTONE_SET = "com.torletor.bestgymmusic.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_ERROR = "com.torletor.bestgymmusic.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type defaults to the ringtone; any type other than notification or alarm is
		// also stored in the ringtones folder by getDirectoryName.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try {
			String directory = getDirectoryName(type);
			// Only the last path segment becomes the file name, e.g. "music/song.MP3" gives
			// "song.MP3". A null item throws NullPointerException here, which ends as an ERROR
			// broadcast.
			String name = new File(item.url).getName();
			// The extension is the text after the last dot, lower-cased with Locale.US so the
			// lookup does not vary with the device locale; "song.MP3" looks up "mp3". A name with
			// no dot passes the whole name, and an unknown extension falls back to audio/mpeg
			// below.
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// The three flags mirror the requested type, so the sound is marked as a ringtone,
			// notification or alarm in MediaStore.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

			Uri uri;
			// The source is opened before either branch, so an unreadable asset, file or URL fails
			// before anything is inserted or written.
			InputStream in = openTrack(item, folder);
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Scoped storage: MediaStore places the file in the folder and the track is copied through it
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					// On this path the insert must come before the copy, because the row's URI is
					// the only place to write to. A null URI skips the copy and is reported after
					// the input is closed.
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if (uri != null) {
						copy(in, getContentResolver().openOutputStream(uri));
					}
				} else {
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					// mkdirs is tried only when the folder is missing; if it fails, the method
					// stops before any bytes are written.
					if (!dir.isDirectory() && !dir.mkdirs()) {
						throw new IOException("Unable to create " + dir);
					}
					File file = new File(dir, name);
					copy(in, new FileOutputStream(file));
					// Before Q, MediaStore finds the copied file through the DATA column, so the
					// copy has to be complete before the insert.
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				}
			} finally {
				// The input is closed on every path, including when the insert or the copy throws.
				in.close();
			}
			// Either branch can arrive here with a null URI when MediaStore did not create the
			// row.
			if (uri == null) {
				throw new IOException("MediaStore did not register " + name);
			}
			// Only a registered URI becomes the default for the chosen type; a SecurityException
			// from this call is a RuntimeException and ends as an ERROR broadcast.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast(new Intent(ACTION_RINGTONE_SET));
		} catch (IOException | RuntimeException e) {
			// e.toString() keeps the exception class next to its message, so receivers get text
			// even when the message is null.
			broadcast(new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
		}
	}

	/**
	 * TYPE_RINGTONE and any unknown value both fall to the ringtones folder.
	 */
	private static String getDirectoryName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Chooses the stream by where the item lives: the app's assets (under the folder when one is
	 * given), a remote URL opened over the network, or else a local path taken from the URI. The
	 * caller owns the returned stream and must close it.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			String filename = item.url;
			// A null or empty folder means the asset sits at the assets root; e.g. url "a.mp3"
			// with folder "songs" opens "songs/a.mp3".
			if (folder != null && !"".equals(folder)) {
				filename = folder + "/" + filename;
			}
			return getAssets().open(filename);
		}
		if (Playlist.PlaylistExpander.isRemote(item.url)) {
			return new URL(item.url).openStream();
		}
		return new FileInputStream(Uri.parse(item.url).getPath());
	}

	/**
	 * Copies in 8 KB chunks until read returns -1, and closes the output even when reading or
	 * writing fails; closing the input is left to the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Every category on an intent must appear in a receiver's filter, so receivers of these
	 * broadcasts must list CATEGORY_DEFAULT.
	 */
	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
