package com.torletor.bestgymmusic;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String PREFIX = "com.torletor.bestgymmusic.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();

	private List<Intent> setAsSound(String url, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
			.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(url, "Sprint Beat", "", "asset"))
			.putExtra(PREFIX + "AUDIO_FOLDER", "audio")
			.putExtra(PREFIX + "RINGTONE_TYPE", type);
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
			assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES), file.getParentFile());
			assertEquals(asset.available(), file.length());
			assertEquals("Sprint Beat", entry.getString(1));
			assertEquals(1, entry.getInt(2));
			assertEquals(0, entry.getInt(3));
		}
	}

	@Test
	public void missingTrackBroadcastsErrorAndSetsNothing() {
		List<Intent> broadcasts = setAsSound("missing.wav", RingtoneManager.TYPE_ALARM);

		assertEquals(1, broadcasts.size());
		assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
		assertTrue(broadcasts.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE").contains("missing.wav"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		try (Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, entries.getCount());
		}
	}
}
