/*
 * Subclasses inherit the per-test setup and three helpers that drive the main looper, so work
 * posted from background threads or broadcast receivers runs before assertions.
 */
package com.telrolor.trianero;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.Callable;

/** What the tests share: the app, its settings, writable storage and one-second media. */
public abstract class AppTest {
	protected Application app;
	protected SharedPreferences pref;

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source reports a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// Fails the test with "timed out" once ten seconds pass with the condition still
			// false.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Delivers to registered receivers by idling the main looper before returning.
	 */
	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The name of the service that this intent reaches. */
	String serviceOf(Intent intent) {
		// If no service matches, resolveService gives null and this line throws
		// NullPointerException.
		return app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
	}
}
