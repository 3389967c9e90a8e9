/*
 * Drives the playlist screens in Robolectric and checks the dialogs and intents that their context
 * menu and toolbar start. It covers the track info dialog for tagged, untagged, missing and
 * live-stream tracks, setting a track as ringtone including the write-settings round trip,
 * sharing, and the background task that clears stale download flags. Each test opens a screen with
 * ScreenPlaybackTest.open, picks a context action through select, then waits with settle or
 * host.run before asserting. A local HttpServer answers with whatever string is in page, so
 * live-stream tests set page before selecting the row.
 */
package com.torletor.bestgymmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info, ringtone and share, and the cache-state task, from the screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreenDialogsTest {
	private static final int RINGTONE = 1, SHARE = 4, TRACK_INFO = 6;
	private AppHost host;
	private HttpServer server;
	/**
	 * Written on the test thread and read by the server's handler thread on each request, so it
	 * must be set before the screen makes a request.
	 */
	private volatile String page;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context matches every path, so the stream URL and any page the info lookup
		// requests on this host get page with status 200.
		server.createContext("/", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * The fake item's id carries the row position and its group picks the action; the result is
	 * whether the screen handled the selection.
	 */
	private static boolean select(Activity screen, int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return screen.onContextItemSelected(item);
	}

	/**
	 * Returns the adapter's own item, so a test can change its url or stream before selecting the
	 * row and the screen acts on the changed values.
	 */
	private static AudioItem item(Activity screen, int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return ((PlaylistAdapter) list.getAdapter()).getItem(position);
	}

	/** Waits for the background task and its posted work to remove the progress dialog. */
	private static void settle(Activity screen) throws Exception {
		// Up to 250 rounds of 20 ms, about 5 s. Each round runs pending main-looper work, where
		// the task posts its result, then checks dialog 3. It returns at once if that dialog was
		// never shown.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (shadowOf(screen).getDialogById(3) == null) {
				return;
			}
			Thread.sleep(20);
		}
		fail("the progress dialog stays");
	}

	private static TextView infoText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		return (TextView) dialog.findViewById(id);
	}

	@Test
	public void trackInfoShowsTagsOrTheItemAlone() throws Exception {
		// Makes the data source key depend only on the asset's start offset. The descriptor the
		// screen opens later for the same asset then resolves to this tagged source, and the
		// shadow retriever returns these values.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = host.app.getAssets().openFd("audio/sprint.wav");
		DataSource tagged = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Coach");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Gym Hits");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

		Audio283178 screen = ScreenPlaybackTest.open(host, Audio283178.class);
		assertTrue(select(screen, TRACK_INFO, 0));
		settle(screen);
		assertEquals("Sprint Beat", infoText(R.id.title_text).getText().toString());
		assertEquals("Coach", infoText(R.id.artist_text).getText().toString());
		assertEquals("Gym Hits", infoText(R.id.album_text).getText().toString());
		assertEquals("2019", infoText(R.id.year_text).getText().toString());

		// A track with no tags shows its title and description only.
		Audio283184 plain = ScreenPlaybackTest.open(host, Audio283184.class);
		AudioItem untagged = item(plain, 0);
		assertTrue(select(plain, TRACK_INFO, 0));
		settle(plain);
		assertEquals(untagged.title, infoText(R.id.title_text).getText().toString());
		// No artist tag is registered for this asset, so the artist row is hidden rather than
		// shown empty.
		assertEquals(View.GONE, infoText(R.id.artist_text).getVisibility());
		assertEquals(untagged.description, infoText(R.id.description_text).getText().toString());
	}

	@Test
	public void missingAssetSaysSoAndLeavesNoDialog() throws Exception {
		Audio283151 screen = ScreenPlaybackTest.open(host, Audio283151.class);
		// Pointing the row at an asset that does not exist makes the lookup fail. The screen must
		// then show a toast, take down progress dialog 3 and never show info dialog 2.
		item(screen, 0).url = "missing.wav";
		assertTrue(select(screen, TRACK_INFO, 0));
		settle(screen);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}

	@Test
	public void liveStreamShowsStationStatisticsAndKeepsABadPage() throws Exception {
		Audio283216 screen = ScreenPlaybackTest.open(host, Audio283216.class);
		AudioItem live = item(screen, 0);
		live.stream = AudioItem.Stream.LIVE;
		live.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		// The fields are current, online, peak, max and unique listeners, then bitrate and title,
		// so the listeners line is built from 12 and 9 and the bitrate line from 128.
		page = "<html><body>12,1,40,100,9,128,Deadlift Anthem</body></html>";
		assertTrue(select(screen, TRACK_INFO, 0));
		settle(screen);
		assertTrue(infoText(R.id.title_text).getText().toString().contains("Deadlift Anthem"));
		String stats = infoText(R.id.shoutcast_text).getText().toString();
		assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 128)));

		// Robolectric prepares only a new dialog on showDialog, so the old info dialog goes first.
		screen.removeDialog(2);
		// A page without the comma list makes the task report an error. The screen keeps the exact
		// HTML in lastBadHtml and still shows the info dialog, with the statistics row hidden.
		page = "<html><body>Not a status page</body></html>";
		assertTrue(select(screen, TRACK_INFO, 0));
		settle(screen);
		assertEquals(page, screen.lastBadHtml);
		assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void bundledTrackBecomesTheRingtone() throws Exception {
		// A mounted external store and both permissions let the request go straight to
		// SetRingtoneService without the settings prompt; row 2 becomes the default ringtone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_SETTINGS);
		Audio283216 screen = ScreenPlaybackTest.open(host, Audio283216.class);
		assertTrue(select(screen, RINGTONE, 2));
		host.run();
		// The default ringtone URI must resolve to a MediaStore row whose DATA path is an existing
		// file inside a directory named Ringtones.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
		try (Cursor entry = host.app.getContentResolver().query(ringtone,
				new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
			assertTrue(entry.moveToFirst());
			File file = new File(entry.getString(0));
			assertTrue(file.exists());
			assertEquals(Environment.DIRECTORY_RINGTONES, file.getParentFile().getName());
		}
		assertEquals(1, AudioServiceTest.broadcasts("com.torletor.bestgymmusic.SetRingtoneService.RINGTONE_SET").size());
	}

	@Test
	public void ringtoneAsksForSettingsThenRefusesALiveStream() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE));
		int uid = host.app.getApplicationInfo().uid;
		// MODE_ERRORED for the WRITE_SETTINGS app-op makes the screen ask first, even though the
		// storage permission is granted.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio283178 screen = ScreenPlaybackTest.open(host, Audio283178.class);
		assertTrue(select(screen, RINGTONE, 1));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Back from the settings screen with the permission, the pending request goes on.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Row 1 is made LIVE only after the prompt, so the live-stream refusal shows that the
		// check runs when the settings result arrives, not when the row was picked.
		item(screen, 1).stream = AudioItem.Stream.LIVE;
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
			ShadowToast.getTextOfLatestToast());
		// No started service intent may name SetRingtoneService, so the refusal happens before the
		// service would be started.
		assertTrue(shadowOf(host.app).getAllStartedServices().stream()
			.noneMatch(i -> SetRingtoneService.class.getName().equals(i.getComponent().getClassName())));
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
		Audio283178 screen = ScreenPlaybackTest.open(host, Audio283178.class);
		assertTrue(select(screen, SHARE, 0));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Sprint Beat"), sent.getStringExtra(Intent.EXTRA_TEXT));

		// The toolbar share has no row, and nothing was played in this test, so its text is built
		// from the app name.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals("text/plain", sent.getType());
		assertEquals(screen.getString(R.string.listening_to, AppUtils.getAppName(screen, 0)),
			sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cacheStateTaskClearsADownloadedFlagWhoseFileIsGone() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		String url = "http://localhost/track.mp3";
		// The path names a file in the cache dir that is never written, so the stored entry claims
		// a download that does not exist.
		cache.setFilePath(url, new File(host.app.getCacheDir(), "gone.mp3").getPath());
		cache.setDownloaded(url, true);
		// Opening a screen starts the cache-state task. The test polls the flag for up to about 5
		// s with sleeps rather than idling the looper, because the task's work happens off the
		// main thread.
		ScreenPlaybackTest.open(host, Audio283178.class);
		for (int i = 0; i < 250 && cache.getItem(url).downloaded; i++) {
			Thread.sleep(20);
		}
		assertFalse(cache.getItem(url).downloaded);
	}
}
