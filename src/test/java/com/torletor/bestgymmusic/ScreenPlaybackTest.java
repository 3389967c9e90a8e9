/*
 * Opens the playlist screens in Robolectric and drives playback through their row taps, buttons
 * and menus. It checks the shared AudioService and the preferences where the modes are kept. open
 * and tapRow are static so that ScreenDialogsTest reuses them, and each action is followed by
 * host.run() before the assertions read the service or the views.
 */
package com.torletor.bestgymmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Playback, shuffle and repeat driven from the screens' own controls. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPlaybackTest {
	private AppHost host;
	private AudioService service;

	@Before
	public void setUp() {
		// Every track is a 65 s clip to the host's media player, as the files would be on a device.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		host = new AppHost();
		// One service instance serves every screen opened in a test, so state set from one screen
		// is visible from the next.
		service = host.service(AudioService.class);
	}

	static <T extends Activity> T open(AppHost host, Class<T> screen) throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(host.app, screen.getName());
		// setup() takes the activity through create, start, resume and visible, so its views and
		// list adapter exist when this returns.
		T activity = Robolectric.buildActivity(screen, launch).setup().get();
		host.run();
		return activity;
	}

	static void tapRow(AppHost host, Activity activity, int position) throws Exception {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// RecyclerView binds view holders only during layout, so the list is measured and laid out
		// at 480 by 800 first. Without that step, findViewHolderForAdapterPosition returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performClick());
		host.run();
	}

	private void click(Activity activity, int id) throws Exception {
		assertTrue(activity.findViewById(id).performClick());
		host.run();
	}

	/**
	 * Play and pause swap visibility, so exactly one of them is shown for a given state.
	 */
	private static void assertPlayingShown(Activity activity, boolean playing) {
		assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void tappedTrackPlaysAndTheControlsFollowTheService() throws Exception {
		Audio283184 screen = open(host, Audio283184.class);
		tapRow(host, screen, 1);
		assertTrue(service.isPlaying());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertPlayingShown(screen, true);
		String title = service.getCurrentItem().title;
		assertTrue(((TextView) screen.findViewById(R.id.track_title)).getText().toString().contains(title));
		// The media info provider gives every clip 65000 ms, which is 65 s, or 1 minute 5 seconds,
		// shown as 1:05.
		assertEquals("1:05", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertPlayingShown(screen, false);
		click(screen, R.id.play);
		assertTrue(service.isPlaying());
		// From index 1, next moves the service's playlist to 2 and prev brings it back to 1.
		click(screen, R.id.next);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		click(screen, R.id.prev);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		host.run();
		assertTrue(service.isStopped());
		assertPlayingShown(screen, false);

		// The other new screen plays a tapped track through the same service.
		Audio283151 other = open(host, Audio283151.class);
		tapRow(host, other, 0);
		assertTrue(service.isPlaying());
		assertEquals(other.getResources().getStringArray(R.array.Audio283151_track_titles)[0],
			service.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatAreKeptAndApplied() throws Exception {
		Audio283216 screen = open(host, Audio283216.class);
		tapRow(host, screen, 0);
		click(screen, R.id.indicator_shuffle);
		// Shuffle changes the live playlist and is stored by enum name under PLAYLIST_MODE in the
		// AudioActivity preferences file.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals("SHUFFLE", prefs(screen).getString("PLAYLIST_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);

		// Each click on the repeat indicator steps one mode, here to ONE_TRACK and then
		// ALL_TRACKS, and the current mode is stored under REPEAT_MODE.
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		assertEquals("ALL_TRACKS", prefs(screen).getString("REPEAT_MODE", null));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_off));
		assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);

		// A screen opened later starts with the kept modes.
		prefs(screen).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		Audio283178 next = open(host, Audio283178.class);
		tapRow(host, next, 0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertFalse(service.getPlaylist().isSamePlaylist(null));
	}

	private static android.content.SharedPreferences prefs(Activity activity) {
		return activity.getSharedPreferences("com.torletor.bestgymmusic.AudioActivity", Context.MODE_PRIVATE);
	}
}
