package com.torletor.bestgymmusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Tmp283216HelperCheck {
	@Test
	public void opens() throws Exception {
		AppHost host = new AppHost();
		for (Class<? extends android.app.Service> t : java.util.Arrays.asList(AudioService.class, AudioCacheService.class)) {
			String action = t == AudioService.class ? "com.torletor.bestgymmusic.audio.action.START" : "com.torletor.bestgymmusic.AudioCache.action.START";
			android.app.Service s = host.service(t);
			shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, host.app, t), new android.content.ComponentName(host.app, t), s.onBind(new Intent(host.app, t)));
		}
		AudioCacheService cs = host.service(AudioCacheService.class);
		cs.setDownloaded("lift.wav", true);
		System.out.println("PRE " + cs.contains("lift.wav") + " " + cs.isCached("lift.wav"));
		ActivityController<Audio283216> c = Robolectric.buildActivity(Audio283216.class).setup();
		Audio283216 a = c.get();
		host.run();
		RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
		System.out.println("ROWS " + list.getAdapter().getItemCount());
		java.lang.reflect.Field f = Audio283216.class.getDeclaredField("cacheService");
		f.setAccessible(true);
		for (int k = 0; k < 20; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50);} 
		System.out.println("POST " + cs.contains("lift.wav") + " " + cs.isCached("lift.wav"));
		System.out.println("CACHE " + f.get(a));
		java.lang.reflect.Field pf = Audio283216.class.getDeclaredField("playlist");
		pf.setAccessible(true);
		Playlist p = (Playlist) pf.get(a);
		int idx = -1;
		for (int i = 0; i < p.size(); i++) { AudioItem it = p.getItem(i); System.out.println("ITEM " + i + " " + it.url + " asset=" + it.isAsset() + " live=" + it.stream.isLive()); if (idx < 0 && it.isAsset()) idx = i; }
		if (idx >= 0) {
			RoboMenuItem mi = new RoboMenuItem(idx);
			mi.setGroupId(6);
			a.onContextItemSelected(mi);
			for (int k = 0; k < 20; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50);} 
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("SHOWING " + a.showingTrackInfo + " title=" + a.trackInfoTitle + " artist=" + a.trackInfoArtist);
		}
		new Audio283216$18(a, p.getItem(1)).run();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.widget.TextView tv = (android.widget.TextView) d.findViewById(R.id.title_text);
		System.out.println("SHOWING2 " + a.showingTrackInfo + " dialogShowing=" + d.isShowing() + " title=" + tv.getText() + " desc=" + ((android.widget.TextView) d.findViewById(R.id.description_text)).getText());
		c.pause().stop().destroy();
	}
}
