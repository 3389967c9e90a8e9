/*
 * Runs MetadataTask against a local HttpServer and AssetInfoTask against shadowed assets,
 * recording what each one reports through its listener or callback. MetadataTask parses a comma
 * list of station statistics from the page body, or reports an error code together with the HTML.
 * AssetInfoTask reads tags with MediaMetadataRetriever, or delivers null when that fails.
 */
package com.torletor.bestgymmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	private HttpServer server;
	/**
	 * status and page are set on the test thread and read by the server's thread for each request.
	 */
	private volatile int status;
	private volatile String page;
	private final List<String> errors = new ArrayList<>();
	private TrackMetadata fetched;
	private TrackInfo info;

	private final MetadataTask.Listener listener = new MetadataTask.Listener() {
		@Override
		public void onMetadataFetched(TrackMetadata m) {
			fetched = m;
		}

		@Override
		public void onFetchError(String html, int code) {
			errors.add(code + ":" + html);
		}
	};

	private final TrackInfoCallback callback = new TrackInfoCallback() {
		@Override
		public void onTrackInfo(TrackInfo i) {
			info = i;
		}
	};

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		// The stream URL built in fetch has the path /;stream.mp3 while only /7.html is served, so
		// a parsed result shows that the task requests /7.html on the stream's host and port.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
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

	private TrackMetadata fetch(int status, String page) throws Exception {
		this.status = status;
		this.page = page;
		errors.clear();
		fetched = null;
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		run(new MetadataTask(listener).execute(stream));
		return fetched;
	}

	/**
	 * get() blocks until the background work ends. Idling the main looper then delivers the result
	 * posted there, which is what calls the listener.
	 */
	private static void run(AsyncTask<?, ?, ?> task) throws Exception {
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageGivesStationStatistics() throws Exception {
		TrackMetadata m = fetch(200, "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
			+ "<body>12,1,30,100,9,128,Band - Lift, Push &amp; Pull</body></html>");

		// The body holds seven fields: current, online, peak, max and unique listeners, bitrate,
		// and a title that may itself contain commas and HTML entities, which arrive decoded.
		assertEquals(Arrays.asList(), errors);
		assertEquals(12, m.currentListeners);
		assertEquals(1, m.online);
		assertEquals(30, m.peakListeners);
		assertEquals(100, m.maxListeners);
		assertEquals(9, m.uniqueListeners);
		assertEquals(128, m.bitrate);
		assertEquals("Band - Lift, Push & Pull", m.getSubtitle());
	}

	@Test
	public void failuresAreReportedThenEmptyMetadataFollows() throws Exception {
		String notStatus = "<html><body>Welcome to the station</body></html>";
		// Every failure delivers the one shared empty instance after onFetchError. The code is -1
		// for a 200 page without the list, -3 for a 404, and -2 with null HTML when the stopped
		// server refuses the connection.
		assertSame(TrackMetadata.empty(), fetch(200, notStatus));
		assertEquals(Arrays.asList("-1:" + notStatus), errors);

		assertSame(TrackMetadata.empty(), fetch(404, "No status here"));
		assertEquals(Arrays.asList("-3:No status here"), errors);

		server.stop(0);
		assertSame(TrackMetadata.empty(), fetch(200, ""));
		assertEquals(Arrays.asList("-2:null"), errors);
	}

	@Test
	public void assetInfoTaskReadsTagsOrGivesNull() throws Exception {
		AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("audio/sprint.wav");
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Coach");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Gym Hits");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		run(new AssetInfoTask(callback).execute(tagged));
		assertEquals("Coach", info.artist);
		assertEquals("Gym Hits", info.album);
		assertEquals("2019", info.year);

		// An exception registered for pump.wav makes the retriever fail. assertNull passes only if
		// the callback ran again with null, since info still holds the tagged result.
		AssetFileDescriptor broken = RuntimeEnvironment.getApplication().getAssets().openFd("audio/pump.wav");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(),
			broken.getStartOffset(), broken.getLength()), new IllegalArgumentException("unreadable"));
		run(new AssetInfoTask(callback).execute(broken));
		assertNull(info);
	}
}
