/*
 * Calls SetRingtoneService's intent handler directly on the test thread for one request and checks
 * what it leaves behind. That means the broadcast it sends, the MediaStore row and file it writes
 * under external storage, and the default sound it sets. A bundled asset and a track served by a
 * local HttpServer both succeed, while a missing asset yields an error broadcast and no changes.
 */
package com.torletor.bestgymmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String PREFIX = "com.torletor.bestgymmusic.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();

	private List<Intent> setAsSound(String url, int type) {
		// Bundled-track shortcut, where the url is a file name under the asset folder given as
		// AUDIO_FOLDER; sprint.wav is read back from audio/sprint.wav.
		return setAsSound(new AudioItem(url, "Sprint Beat", "", "asset"), type);
	}

	private List<Intent> setAsSound(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
			.putExtra(PREFIX + "AUDIO_ITEM", item)
			.putExtra(PREFIX + "AUDIO_FOLDER", "audio")
			.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// Calling onHandleIntent directly makes the copy, insert and broadcast finish before this
		// returns. The list holds every broadcast the application has sent, which is one per test
		// because each test gets a fresh application.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		return shadowOf(app).getBroadcastIntents();
	}

	@Test
	public void bundledTrackBecomesTheDefaultRingtone() throws Exception {
		List<Intent> broadcasts = setAsSound("sprint.wav", RingtoneManager.TYPE_RINGTONE);

		assertEquals(1, broadcasts.size());
		assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0).getAction());
		assertTrue(broadcasts.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try (Cursor entry = app.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
				InputStream asset = app.getAssets().open("audio/sprint.wav")) {
			assertTrue(entry.moveToFirst());
			File file = new File(entry.getString(0));
			// The copy lands in the Ringtones directory of external storage with the asset's byte
			// count, and the row is flagged as a ringtone and not as an alarm.
			assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES), file.getParentFile());
			assertEquals(asset.available(), file.length());
			assertEquals("Sprint Beat", entry.getString(1));
			assertEquals(1, entry.getInt(2));
			assertEquals(0, entry.getInt(3));
		}
	}

	@Test
	public void remoteTrackIsDownloadedAndBecomesTheDefaultAlarm() throws Exception {
		byte[] served = {'R', 'I', 'F', 'F', 1, 2, 3, 4, 5};
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/music/run.wav", exchange -> {
			exchange.sendResponseHeaders(200, served.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(served);
			}
		});
		server.start();
		List<Intent> broadcasts;
		try {
			broadcasts = setAsSound(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/music/run.wav",
				"Treadmill Run", "", "url"), RingtoneManager.TYPE_ALARM);
		} finally {
			// Stopping the server here is enough, because the download finished within the
			// synchronous handler call.
			server.stop(0);
		}

		assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0).getAction());
		// Setting the alarm leaves the ringtone default unset, and the alarm file holds exactly
		// the nine served bytes in the Alarms directory.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		try (Cursor entry = app.getContentResolver().query(alarm, new String[]{MediaStore.MediaColumns.DATA,
				MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
			assertTrue(entry.moveToFirst());
			File file = new File(entry.getString(0));
			assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS), file.getParentFile());
			assertArrayEquals(served, Files.readAllBytes(file.toPath()));
			assertEquals(1, entry.getInt(1));
		}
	}

	@Test
	public void missingTrackBroadcastsErrorAndSetsNothing() {
		List<Intent> broadcasts = setAsSound("missing.wav", RingtoneManager.TYPE_ALARM);

		assertEquals(1, broadcasts.size());
		assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
		// The error message carries the missing file name. The external audio table stays empty,
		// so no row was inserted before the failure.
		assertTrue(broadcasts.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE").contains("missing.wav"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		try (Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, entries.getCount());
		}
	}
}
