/*
 * Robolectric tests that start the application and each audio screen, run the background work the
 * screens start through AppHost, and then check titles, track counts, the play button and the
 * saved playlist file. check does the same steps for all four screens and finds each screen's
 * track arrays by reflection on R.array, using the screen class's simple name. The refresh test
 * reuses one screen across two activity instances, so the file written when the first instance
 * stops is what the second instance loads.
 */
package com.torletor.bestgymmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does: the application, then each of the four screens from its
 * launcher entry, each drawn to target/screens/<Screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

	@Test
	public void applicationStarts() {
		// The static context is checked after Robolectric has created the application for this
		// test.
		assertNotNull(AndromoApplication.getAppContext());
	}

	@Test
	public void eachScreenOpensWithItsTracks() throws Exception {
		check(Audio283151.class, R.string.Audio283151_activity_title, R.array.Audio283151_track_titles);
		check(Audio283178.class, R.string.Audio283178_activity_title, R.array.Audio283178_track_titles);
		check(Audio283184.class, R.string.Audio283184_activity_title, R.array.Audio283184_track_titles);
		check(Audio283216.class, R.string.Audio283216_activity_title, R.array.Audio283216_track_titles);
	}

	@Test
	public void expandedListIsSavedThenLoadedAndRefreshExpandsAgain() throws Exception {
		AppHost host = new AppHost();
		ActivityController<Audio283216> first = Robolectric.buildActivity(Audio283216.class).setup();
		// host.run is called after every step that starts work, so that work is done before the
		// next step looks at its result.
		host.run();
		// Pausing and stopping the first instance is what starts the save, and the following
		// host.run completes it and writes the JSON file.
		first.pause().stop();
		host.run();
		File saved = host.app.getFileStreamPath("Audio283216_playlist.json");
		assertTrue(saved.exists());

		Audio283216 again = Robolectric.buildActivity(Audio283216.class).setup().get();
		// peek only reads the service intent the new instance started and leaves it in the queue
		// for host.run to handle.
		Intent load = shadowOf(host.app).peekNextStartedService();
		assertTrue(load.getAction().endsWith("PlaylistManager.action.LOAD"));
		host.run();
		// Exactly one PLAYLIST_LOADED broadcast is expected, so the load must not also have run
		// for the first instance.
		assertEquals(1, AudioServiceTest.broadcasts(
			"com.torletor.bestgymmusic.Audio283216.PlaylistManager.broadcast.PLAYLIST_LOADED").size());
		RecyclerView list = (RecyclerView) again.findViewById(R.id.recycler);
		// Three rows are shown, which is the expanded list read back from the file.
		assertEquals(3, list.getAdapter().getItemCount());

		assertTrue(shadowOf(again).clickMenuItem(R.id.refresh));
		// The refresh item has to start an EXPAND; once it has run, the stored status is SAVED
		// again and the row count is unchanged.
		assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
		host.run();
		assertEquals(PlaylistStatus.SAVED, Audio283216_PlaylistManager.getStoredStatus(again));
		assertEquals(3, list.getAdapter().getItemCount());
	}

	private static void check(Class<? extends Activity> screen, int titleId, int titlesId) throws Exception {
		AppHost host = new AppHost();
		// The intent names the class the same way a launcher entry does, so the screen starts as
		// it would from the home screen.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName(host.app, screen.getName());
		Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
		host.run();
		assertEquals(host.app.getString(titleId), activity.getTitle().toString());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		String[] titles = host.app.getResources().getStringArray(titlesId);
		// An expandable list shows more rows than it has titles, because its entries open into
		// several tracks; otherwise there is exactly one row per title.
		boolean expandable = Playlist.isExpandable(host.app, typesOf(screen), filesOf(screen));
		int shown = list.getAdapter().getItemCount();
		assertTrue(screen.getSimpleName(), expandable ? shown > titles.length : shown == titles.length);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		draw(activity, screen.getSimpleName());
	}

	private static int typesOf(Class<?> screen) throws Exception {
		// R.array ids are static int fields, so getInt(null) reads them; a screen without a
		// matching "_track_types" array makes getField throw NoSuchFieldException.
		return R.array.class.getField(screen.getSimpleName() + "_track_types").getInt(null);
	}

	private static int filesOf(Class<?> screen) throws Exception {
		return R.array.class.getField(screen.getSimpleName() + "_track_files").getInt(null);
	}

	private static void draw(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// mkdirs returns false when the directory already exists, and that result is not checked.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so Android ignores the quality value of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
