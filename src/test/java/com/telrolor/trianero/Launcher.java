/*
 * Boots the app's launcher activity under Robolectric and prints a text view of its screen: the
 * app label and activity class, each top-level preference with its checked or chosen state and
 * summary, the view tree under the content frame, and the options menu titles.
 */
package com.telrolor.trianero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not a test (surefire leaves it out): runs the app in its host, Robolectric, as
 * a phone's launcher does, and prints what the screen holds. README: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher activity comes from the manifest; asSubclass throws ClassCastException if
		// that class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start, post-create, resume and visible, so the
		// preference screen and menu exist.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		System.out.println("== " + app.getString(app.getApplicationInfo().labelRes) + ": " + type.getSimpleName());
		if (activity instanceof PreferenceActivity) {
			PreferenceScreen screen = ((PreferenceActivity) activity).getPreferenceScreen();
			for (int i = 0; i < screen.getPreferenceCount(); i++) {
				Preference p = screen.getPreference(i);
				String state = p.isEnabled() ? "" : " (disabled)";
				CharSequence summary = p.getSummary();
				if (p instanceof TwoStatePreference) {
					TwoStatePreference box = (TwoStatePreference) p;
					state = (box.isChecked() ? "[x]" : "[ ]") + state;
					// A checkbox shows its on or off summary when that is set, falling back to the
					// plain summary.
					CharSequence shown = box.isChecked() ? box.getSummaryOn() : box.getSummaryOff();
					summary = shown != null ? shown : summary;
				} else if (p instanceof ListPreference) {
					// getEntry is the label of the chosen value, printed as null when no value
					// matches.
					state = "= " + ((ListPreference) p).getEntry() + state;
				}
				System.out.println(p.getTitle() + " " + state + "\n    " + summary);
			}
		}
		printViews(activity.findViewById(android.R.id.content), "");
		Menu menu = shadowOf(activity).getOptionsMenu();
		// The options menu may be null, which the loop condition checks before each item.
		for (int i = 0; menu != null && i < menu.size(); i++)
			System.out.println("menu: " + menu.getItem(i).getTitle());
	}

	private static void printViews(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
