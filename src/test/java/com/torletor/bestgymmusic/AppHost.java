/*
 * Test helper that keeps one Robolectric-built instance per service class. It registers
 * AudioService and AudioCacheService so that binding with their START intents returns their onBind
 * binders. run then drains started-service intents: it idles the main looper, takes the next
 * intent, builds a service if none is cached, and calls onHandleIntent directly for an
 * IntentService or onStartCommand otherwise.
 */
package com.torletor.bestgymmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part for the app in the test host: binds the bound services and runs
 * the intents the app starts services with.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();

	AppHost() {
		bindable(AudioService.class, "com.torletor.bestgymmusic.audio.action.START");
		bindable(AudioCacheService.class, "com.torletor.bestgymmusic.AudioCache.action.START");
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			// Each service is created once and reused, so bindable, later service calls and run
			// all share the same instance.
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	private void bindable(Class<? extends Service> type, String action) {
		Intent intent = new Intent(action, null, app, type);
		// Robolectric hands back this binder whenever the app binds with an equal intent, so the
		// app reaches the cached service without a real bind.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
			new ComponentName(app, type), service(type).onBind(intent));
	}

	/** Runs started services and main-looper work until nothing is left. */
	void run() throws Exception {
		// The 200-round cap ends a loop in which handling one intent keeps starting others.
		for (int round = 0; round < 200; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			Service service = services.get(type);
			// A class not cached yet is built for this intent but not stored, so each of its
			// intents gets a fresh instance.
			if (service == null) {
				service = (Service) Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
			}
			if (service instanceof IntentService) {
				// onHandleIntent is protected, so reflection calls it synchronously on the test
				// thread instead of on the IntentService worker.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				// round + 1 gives each command a distinct startId.
				service.onStartCommand(intent, 0, round + 1);
			}
		}
	}
}
