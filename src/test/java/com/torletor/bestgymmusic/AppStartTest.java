/*
 * Checks that starting the app under Robolectric yields the manifest's AndromoApplication,
 * registers it as the app context, opens an analytics session and makes both startup singletons.
 */
package com.torletor.bestgymmusic;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartSetsTheContextStartsAnalyticsAndMakesTheSingletons() {
		// Robolectric creates the application named in the manifest and runs its onCreate.
		Application app = RuntimeEnvironment.getApplication();
		assertSame(AndromoApplication.class, app.getClass());
		assertSame(app, AndromoApplication.getAppContext());
		// Passes only if the application's onCreate started the analytics session before the test
		// body ran.
		assertTrue(FlurryAgent.isSessionActive());
		// Reading Holder.INSTANCE itself triggers the holder's initialisation, so these two checks
		// show that the singletons exist, not which code created them.
		assertNotNull(StartupManager.Holder.INSTANCE);
		assertNotNull(PostStartupManager.Holder.INSTANCE);
	}
}
