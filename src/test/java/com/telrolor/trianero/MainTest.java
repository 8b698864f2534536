/*
 * Exercises the Main preference screen under Robolectric: its four preferences and ad banner, taps
 * that start and stop Listening or open RecordAnswer, turning the recording off, the about menu
 * item, the boot receiver and Message's toast from a worker thread. tap and the shared helpers
 * idle the main looper so toasts, started intents and preference changes are visible to the next
 * assertion.
 */
package com.telrolor.trianero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTest {

	/** Taps the preference with this key in Main's list, as a user does. */
	static void tap(Main main, String key) {
		PreferenceScreen screen = main.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			if (key.equals(screen.getPreference(i).getKey()))
				screen.onItemClick(null, null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithFourPreferencesAndTheAdUnderThem() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		PreferenceScreen screen = main.getPreferenceScreen();
		String[] keys = {"appWorking", "ansOpt", "builtSound", "record"};
		int[] titles = {R.string.I_answer_service, R.string.opt_answer, R.string.built_answer, R.string.record_answer};
		// Only three summaries: the record checkbox is checked through its off summary instead.
		int[] summaries = {R.string.sum_I_answer_service, R.string.sum_opt_answer, R.string.sum_built_answer};
		assertEquals(4, screen.getPreferenceCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(keys[i], screen.getPreference(i).getKey());
			assertEquals(main.getString(titles[i]), screen.getPreference(i).getTitle());
			if (i < 3)
				assertEquals(main.getString(summaries[i]), screen.getPreference(i).getSummary());
		}
		assertEquals(main.getString(R.string.sum_record_answer_off), ((CheckBoxPreference) screen.getPreference(3)).getSummaryOff());
		LinearLayout layout = (LinearLayout) main.findViewById(R.id.linearmain);
		// The ad sits under the preference list, as the second child of linearmain.
		assertTrue(layout.getChildAt(0) instanceof ListView);
		assertTrue(layout.getChildAt(1) instanceof AdView);
	}

	@Test
	public void serviceSwitchStartsAndStopsListening() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		tap(main, "appWorking");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Listening.class.getName(), serviceOf(started));
		assertEquals(main.getString(R.string.notification), ShadowToast.getTextOfLatestToast());
		tap(main, "appWorking");
		// The stop intent carries the same action as the start, showing the second tap stops the
		// service just started.
		assertEquals(started.getAction(), shadowOf(app).getNextStoppedService().getAction());
	}

	@Test
	public void recordOnClosesMainAndOpensRecordAnswer() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		tap(main, "record");
		assertTrue(main.isFinishing());
		assertEquals(RecordAnswer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recordOffDeletesTheRecordingAndFallsBackToBuilt() throws Exception {
		// Starts from a kept recording selected as the answer, so turning record off has something
		// to delete.
		pref.edit().putBoolean("record", true).putString("ansOpt", "Recorded").commit();
		File kept = RecordAnswer.getOutPutFileTemp(false);
		assertTrue(kept.createNewFile());
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		tap(main, "record");
		assertFalse(kept.exists());
		assertEquals("Built", pref.getString("ansOpt", null));
		assertEquals(main.getString(R.string.set_to_Predefined), ShadowToast.getTextOfLatestToast());
		// With record off the answer choice is disabled; pause and resume then re-read the
		// preference and enable it again.
		assertFalse(main.findPreference("ansOpt").isEnabled());
		pref.edit().putBoolean("record", true).commit();
		controller.pause().resume();
		assertTrue(main.findPreference("ansOpt").isEnabled());
	}

	@Test
	public void aboutMenuItemOpensTheAboutPage() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.about);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Resolving through the package manager checks that the intent reaches About whatever form
		// it takes.
		String target = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		assertEquals(About.class.getName(), target);
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		TextView page = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(page.getText().toString().contains("whistle"));
	}

	@Test
	public void bootStartsListeningOnlyWhenTheServiceWasOn() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// appWorking is unset here, so the boot broadcast starts nothing.
		assertNull(shadowOf(app).getNextStartedService());
		pref.edit().putBoolean("appWorking", true).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Listening.class.getName(), serviceOf(started));
	}

	@Test
	public void messageSentFromAnotherThreadShowsAToast() throws Exception {
		// Message takes the application context; send is called only from the worker thread.
		final Message message = new Message(app);
		Thread worker = new Thread(new Runnable() {
			public void run() {
				message.send("hello");
			}
		});
		worker.start();
		worker.join();
		// Idling the main looper runs anything send queued there before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}
}
