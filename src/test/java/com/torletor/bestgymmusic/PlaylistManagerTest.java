/*
 * Robolectric tests for the per-screen playlist manager services and for Playlist, its expander
 * and loader, and AudioItem parceling. Each service test builds an action intent, calls
 * onHandleIntent on the test thread so the work finishes within the call, and then checks only the
 * latest broadcast and the stored status. The current playlist of each manager is static and
 * shared between test and service, so tests set or clear it before each call to decide what SAVE
 * and EXPAND work on. The later tests use the expander and loader directly, including against a
 * local HTTP server that redirects.
 */
package com.torletor.bestgymmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The prefix for extras is the same for every screen, while action and broadcast names include
	 * the screen name.
	 */
	private static final String EXTRA = "com.torletor.bestgymmusic.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();

	private static Intent intent(String screen, String action) {
		// For example, intent("Audio283178", "LOAD") gives the action
		// "com.torletor.bestgymmusic.Audio283178.PlaylistManager.action.LOAD".
		return new Intent("com.torletor.bestgymmusic." + screen + ".PlaylistManager.action." + action);
	}

	private static Intent expandIntent(String screen, int files, int titles, int descriptions, int types) {
		// The four array resource ids are for files, titles, descriptions and track types, which
		// the expander reads as parallel arrays.
		return intent(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", files)
			.putExtra(EXTRA + "TITLES_RES_ID", titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
	}

	/** Checks the latest broadcast: its action and the STATUS extra (null when it has none). */
	private Intent assertBroadcast(String screen, String name, PlaylistStatus status) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the newest broadcast is looked at; with none sent, get(-1) throws instead of
		// failing an assertion.
		Intent last = sent.get(sent.size() - 1);
		assertEquals("com.torletor.bestgymmusic." + screen + ".PlaylistManager.broadcast." + name, last.getAction());
		// The status is compared by enum name, and a null status expects the broadcast to carry no
		// STATUS extra.
		assertEquals(status == null ? null : status.name(), last.getStringExtra(EXTRA + "STATUS"));
		return last;
	}

	/** The placeholder a screen hands its manager before EXPAND. */
	private Playlist screenPlaylist(String id) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = id;
		expander.policy = Playlist.Policy.MANUAL;
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.className = "Screen";
		// The placeholder has no tracks and carries only the id and the settings that
		// assertScreenSettings later expects EXPAND and LOAD to keep.
		return expander.build();
	}

	private static String urls(Playlist playlist) {
		StringBuilder urls = new StringBuilder();
		for (int i = 0; i < playlist.size(); i++) {
			// The URLs are joined with commas and no spaces, and an empty playlist gives an empty
			// string.
			urls.append(i == 0 ? "" : ",").append(playlist.getUrlAt(i));
		}
		return urls.toString();
	}

	private static void assertScreenSettings(Playlist playlist) {
		assertEquals(Playlist.Policy.MANUAL, playlist.policy);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals("Screen", playlist.className);
	}

	@Test
	public void expandSavesAndTheNextLoadIsFresh() {
		// The service is created but never started, so each onHandleIntent call runs synchronously
		// on the test thread.
		Audio283178_PlaylistManager manager = Robolectric.buildService(Audio283178_PlaylistManager.class).create().get();
		Audio283178_PlaylistManager.setCurrentPlaylist(screenPlaylist("p178"));
		manager.onHandleIntent(expandIntent("Audio283178", R.array.Audio283178_track_files,
			R.array.Audio283178_track_titles, R.array.Audio283178_track_descriptions, R.array.Audio283178_track_types)
			.putExtra(EXTRA + "FILENAME", "p178.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		assertBroadcast("Audio283178", "PLAYLIST_SAVED", null);
		assertEquals(PlaylistStatus.SAVED, Audio283178_PlaylistManager.getStatus(app));
		Playlist expanded = Audio283178_PlaylistManager.getCurrentPlaylist();
		// The expansion gives two bundled wav files followed by one URL, in the order of the
		// arrays.
		assertEquals("sprint.wav,pump.wav,http://localhost/track.mp3", urls(expanded));
		assertEquals("p178", expanded.id);
		assertScreenSettings(expanded);
		assertTrue(app.getFileStreamPath("p178.json").exists());

		// Clearing the current playlist makes sure whatever is current after LOAD came from the
		// file.
		Audio283178_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(intent("Audio283178", "LOAD").putExtra(EXTRA + "FILENAME", "p178.json"));
		assertEquals("p178.json", assertBroadcast("Audio283178", "PLAYLIST_LOADED", null).getStringExtra(EXTRA + "FILENAME"));
		// A file that was just written counts as FRESH, and the loading flags are cleared
		// afterwards.
		assertEquals(PlaylistStatus.FRESH, Audio283178_PlaylistManager.getStatus(app));
		assertFalse(Audio283178_PlaylistManager.isLoadingOrExpanding(app));
		Playlist loaded = Audio283178_PlaylistManager.getCurrentPlaylist();
		assertEquals(urls(expanded), urls(loaded));
		assertEquals("Pump It Up", loaded.getItem(1).title);
		assertEquals("A remote track for steady running.", loaded.getItem(2).description);
		// The track types survive the save and load round trip: item 2 is still downloadable and
		// item 0 is still an asset.
		assertTrue(loaded.getItem(2).isDownloadable());
		assertTrue(loaded.getItem(0).isAsset());
		assertEquals("audio", loaded.folder);
		assertScreenSettings(loaded);
	}

	@Test
	public void staleOrMissingFileIsNotLoadedAndCancelStopsTheLoad() {
		Audio283151_PlaylistManager manager = Robolectric.buildService(Audio283151_PlaylistManager.class).create().get();
		// SAVE takes the loaded playlist, so it is set here through setLoadedPlaylist and not
		// through the current-playlist setter.
		Audio283151_PlaylistManager.setLoadedPlaylist(screenPlaylist("p151"));
		manager.onHandleIntent(intent("Audio283151", "SAVE").putExtra(EXTRA + "FILENAME", "p151.json"));
		assertBroadcast("Audio283151", "PLAYLIST_SAVED", null);
		File file = app.getFileStreamPath("p151.json");
		// The file is backdated by 25 hours, and the test expects that age to exceed the default
		// maximum age so the load reports STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));

		manager.onHandleIntent(intent("Audio283151", "LOAD").putExtra(EXTRA + "FILENAME", "p151.json"));
		assertBroadcast("Audio283151", "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
		assertEquals(PlaylistStatus.STALE, Audio283151_PlaylistManager.readStatus(app));

		manager.onHandleIntent(intent("Audio283151", "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
		assertBroadcast("Audio283151", "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

		// The CANCEL goes through onStartCommand and arrives before the next handled intent; that
		// LOAD then ends as an ERROR with CANCELLED_LOADING and the loading flag cleared.
		manager.onStartCommand(intent("Audio283151", "CANCEL"), 0, 1);
		manager.onHandleIntent(intent("Audio283151", "LOAD").putExtra(EXTRA + "FILENAME", "p151.json")
			.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertBroadcast("Audio283151", "ERROR", PlaylistStatus.CANCELLED_LOADING);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio283151_PlaylistManager.readStatus(app));
		assertFalse(Audio283151_PlaylistManager.isLoading(app));
	}

	@Test
	public void errorsThenExpandsABundledPlaylistOffline() {
		Audio283184_PlaylistManager manager = Robolectric.buildService(Audio283184_PlaylistManager.class).create().get();
		// An empty filename is expected to fail as ERROR_LOADING, not as NOT_FOUND.
		manager.onHandleIntent(intent("Audio283184", "LOAD").putExtra(EXTRA + "FILENAME", ""));
		assertBroadcast("Audio283184", "ERROR", PlaylistStatus.ERROR_LOADING);
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio283184_PlaylistManager.getStatus(app));

		Intent expand = expandIntent("Audio283184", R.array.Audio283184_track_files, R.array.Audio283184_track_titles,
			R.array.Audio283184_track_descriptions, R.array.Audio283184_track_types);
		Audio283184_PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist, EXPAND fails as ERROR_EXPANDING and the saving and expanding
		// flags are cleared again.
		manager.onHandleIntent(expand);
		assertBroadcast("Audio283184", "ERROR", PlaylistStatus.ERROR_EXPANDING);
		assertFalse(Audio283184_PlaylistManager.isSavingOrExpanding(app));

		assertTrue(Playlist.isExpandable(app, R.array.Audio283184_track_types, R.array.Audio283184_track_files));
		// Whether a screen is expandable depends on its type and file arrays: 283184 is, 283178 is
		// not.
		assertFalse(Playlist.isExpandable(app, R.array.Audio283178_track_types, R.array.Audio283178_track_files));
		Audio283184_PlaylistManager.setCurrentPlaylist(screenPlaylist("p184"));
		manager.onHandleIntent(expand);
		// Without SAVE_AFTER_EXPANDING the result is PLAYLIST_EXPANDED with the playlist id, and
		// the status stays EXPANDED.
		assertEquals("p184", assertBroadcast("Audio283184", "PLAYLIST_EXPANDED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.EXPANDED, Audio283184_PlaylistManager.getStatus(app));
		Playlist expanded = Audio283184_PlaylistManager.getCurrentPlaylist();
		assertEquals("warmup.wav,lift.wav,sprint.wav,cooldown.wav", urls(expanded));
		assertEquals("Heavy Lift", expanded.getItem(1).title);
		assertTrue(expanded.getItem(1).isAsset());
		assertScreenSettings(expanded);
	}

	@Test
	public void savesAndCancelStopsTheExpansion() {
		Audio283216_PlaylistManager manager = Robolectric.buildService(Audio283216_PlaylistManager.class).create().get();
		Audio283216_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(intent("Audio283216", "SAVE").putExtra(EXTRA + "FILENAME", "p216.json"));
		// SAVE with no current playlist fails as ERROR_SAVING and writes nothing.
		assertBroadcast("Audio283216", "ERROR", PlaylistStatus.ERROR_SAVING);

		Audio283216_PlaylistManager.setCurrentPlaylist(screenPlaylist("p216"));
		manager.onHandleIntent(intent("Audio283216", "SAVE").putExtra(EXTRA + "FILENAME", "p216.json"));
		assertEquals("p216.json", assertBroadcast("Audio283216", "PLAYLIST_SAVED", null).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, Audio283216_PlaylistManager.getStoredStatus(app));
		assertTrue(app.getFileStreamPath("p216.json").exists());

		// The cancel is made before the EXPAND that it ends.
		manager.onStartCommand(intent("Audio283216", "CANCEL"), 0, 1);
		manager.onHandleIntent(expandIntent("Audio283216", R.array.Audio283216_track_files, R.array.Audio283216_track_titles,
			R.array.Audio283216_track_descriptions, R.array.Audio283216_track_types));
		// A cancel that comes before the expander exists ends the expansion as cancelled.
		Intent cancelled = assertBroadcast("Audio283216", "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio283216_PlaylistManager.getStoredStatus(app));
		assertEquals("p216", cancelled.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// After the cancel the current playlist is left empty rather than null, while the
		// broadcast still carries the placeholder's id.
		assertEquals(0, Audio283216_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void cancelledLoaderOrExpanderKeepsNothing() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "n");
		// Cancelling before expanding makes build return null, even though expand still runs on
		// the one-track input.
		expander.cancel();
		String[] one = {"a.wav"};
		assertNull(expander.expand(one, one, one, new String[] {"asset"}).build());
		Playlist playlist = new Playlist.PlaylistExpander("p", "n").expand(one, one, one, new String[] {"asset"}).build();
		// A real file is saved first, so the cancelled load below fails because of its mode and
		// not because the file is missing.
		new Playlist.PlaylistLoader(playlist).save(app, "cancel.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		loader.load(app, "cancel.json");
		assertTrue(loader.isCancelled());
		assertNull(loader.toPlaylist(app));

		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
		saver.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		try {
			// A cancelled save has to throw InterruptedIOException and must leave no file behind.
			saver.save(app, "never.json");
			fail("a cancelled save must not report success");
		} catch (InterruptedIOException expected) {
			assertFalse(app.getFileStreamPath("never.json").exists());
		}
	}

	@Test
	public void redirectedRemoteListResolvesEntriesAgainstTheAnsweringFolder() throws Exception {
		// Port 0 lets the system choose a free port, which is read back when the host URL is built
		// below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/lists/legs.m3u", exchange -> {
			exchange.getResponseHeaders().add("Location", "/moved/legs.m3u");
			// A 302 status with a response length of -1 sends only the headers, pointing the
			// client to /moved/legs.m3u.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.createContext("/moved/legs.m3u", exchange -> {
			// The #EXTINF line gives the entry's title, and the relative entry below it has to be
			// resolved against a folder.
			byte[] body = "#EXTM3U\n#EXTINF:60,Hamstring\nhamstring.mp3\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String host = "http://127.0.0.1:" + server.getAddress().getPort();
		Playlist playlist;
		// expand fetches the list within the call, so the server can be stopped in finally as soon
		// as it returns.
		try {
			playlist = new Playlist.PlaylistExpander("p", "n").expand(new String[] {host + "/lists/legs.m3u"},
				new String[] {"Legs"}, new String[] {""}, new String[] {"playlist"}).build();
		} finally {
			server.stop(0);
		}
		// The relative entry is resolved against /moved/, where the list was actually served after
		// the redirect, not against /lists/.
		assertEquals(host + "/moved/hamstring.mp3", urls(playlist));
		assertEquals("Hamstring", playlist.getItem(0).title);
	}

	private static Playlist threeTracks() {
		// The three types asset, url and live give one item of each kind for the navigation,
		// shuffle and parcel tests.
		return new Playlist.PlaylistExpander("p", "n").expand(new String[] {"a", "b", "c"},
			new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "url", "live"}).build();
	}

	@Test
	public void nextAndPreviousFollowRepeatMode() {
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(2);
		// Under the default repeat mode an automatic advance stops at the last track and returns
		// false, while a manual one wraps to 0 and previous wraps back to 2.
		assertFalse(playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK makes an automatic advance stay on track 2 and return true, while a manual
		// advance still moves to the next track.
		assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		// ALL_TRACKS makes even an automatic advance wrap from the last track to the first.
		assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsCurrentTrackAndPlaysEachTrackOnce() {
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling keeps index 1 current, so the track that is already playing does not change.
		playlist.shuffle();
		assertEquals(1, playlist.getCurrentIndex());
		boolean[] played = new boolean[3];
		played[1] = true;
		for (int i = 0; i < 2; i++) {
			assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
			played[playlist.getCurrentIndex()] = true;
		}
		assertTrue(played[0] && played[2]);
		// Once the two remaining tracks have each played once, a further automatic advance returns
		// false.
		assertFalse(playlist.next(Playlist.AdvanceType.AUTOMATIC));
		// Both comparisons still match an unshuffled copy, so the shuffle order does not count
		// towards them.
		assertTrue(playlist.isSameAs(threeTracks()));
		assertTrue(playlist.isSamePlaylist(threeTracks()));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem live = threeTracks().getItem(2);
		Parcel parcel = Parcel.obtain();
		live.writeToParcel(parcel, 0);
		// The position has to go back to 0 before reading, or createFromParcel would start after
		// the written data.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.isSameItem(live, copy));
		// The copy keeps the live stream and the "live" type, and isSameItem treats it as the same
		// item.
		assertTrue(copy.stream.isLive());
		assertEquals("live", copy.type);
	}
}
