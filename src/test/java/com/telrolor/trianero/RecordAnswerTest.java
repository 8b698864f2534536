/*
 * Drives the RecordAnswer screen under Robolectric: recording into the temporary take, storage
 * that is not writable, playing the take back, accepting it as the recorded answer, cancelling, a
 * storage folder that cannot be made, and pausing Listening while the screen is open.
 * getOutPutFileTemp(true) is the temporary take and getOutPutFileTemp(false) the kept answer, both
 * under the external storage AppTest mounts.
 */
package com.telrolor.trianero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class RecordAnswerTest extends AppTest {

	private RecordAnswer open() {
		return Robolectric.buildActivity(RecordAnswer.class).setup().get();
	}

	@Test
	public void recordTakesThreeSecondsIntoTheTemporaryFile() throws Exception {
		RecordAnswer screen = open();
		final TextView status = screen.findViewById(R.id.tvStatus);
		screen.findViewById(R.id.bRecord).performClick();
		// The status text turns red while recording and green when done; Play stays disabled in
		// between.
		waitFor(() -> status.getCurrentTextColor() == Color.RED);
		assertFalse(screen.findViewById(R.id.bPlay).isEnabled());
		long start = System.currentTimeMillis();
		waitFor(() -> status.getCurrentTextColor() == Color.GREEN);
		// More than two seconds between red and green is consistent with a three-second take.
		assertTrue(System.currentTimeMillis() - start > 2000);
		assertEquals(screen.getString(R.string.answer_record), status.getText().toString());
		// The progress bar ends at 120 once recording completes.
		assertEquals(120, screen.<android.widget.ProgressBar>findViewById(R.id.progressBar).getProgress());
		MediaRecorder recorder = ReflectionHelpers.getField(screen, "recorder");
		assertEquals(RecordAnswer.getOutPutFileTemp(true).getAbsolutePath(), shadowOf(recorder).getOutputPath());
		assertTrue(screen.findViewById(R.id.bPlay).isEnabled());
	}

	@Test
	public void recordWithoutWritableStorageToastsAndCloses() {
		RecordAnswer screen = open();
		// Storage turns read-only after the screen opened, so the check runs at the Record tap.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		screen.findViewById(R.id.bRecord).performClick();
		assertEquals("Media not writeable", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void playReplaysTheTakeWithTheButtonsDisabled() throws Exception {
		// An empty take is enough, since AppTest makes every media source report one second.
		assertTrue(RecordAnswer.getOutPutFileTemp(true).createNewFile());
		final RecordAnswer screen = open();
		screen.findViewById(R.id.bPlay).performClick();
		waitFor(() -> ReflectionHelpers.getField(screen, "player") != null
				&& ReflectionHelpers.<MediaPlayer>getField(screen, "player").isPlaying());
		MediaPlayer player = ReflectionHelpers.getField(screen, "player");
		assertEquals(DataSource.toDataSource(RecordAnswer.getOutPutFileTemp(true).getAbsolutePath()), shadowOf(player).getDataSource());
		// Both buttons stay disabled while the take plays.
		waitFor(() -> !screen.findViewById(R.id.bRecord).isEnabled());
		assertFalse(screen.findViewById(R.id.bPlay).isEnabled());
		// Advancing the main looper clock two seconds passes the one-second media, so completion
		// runs and the buttons come back.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		waitFor(() -> screen.findViewById(R.id.bPlay).isEnabled());
		assertTrue(screen.findViewById(R.id.bRecord).isEnabled());
	}

	@Test
	public void playWithoutATakeGivesTheButtonsBack() throws Exception {
		// setDataSource on the take now throws IOException, so the error path must still re-enable
		// both buttons.
		ShadowMediaPlayer.addException(DataSource.toDataSource(RecordAnswer.getOutPutFileTemp(true).getAbsolutePath()), new IOException("no take"));
		final RecordAnswer screen = open();
		screen.findViewById(R.id.bPlay).performClick();
		waitFor(() -> ReflectionHelpers.getField(screen, "player") != null);
		waitFor(() -> screen.findViewById(R.id.bPlay).isEnabled() && screen.findViewById(R.id.bRecord).isEnabled());
	}

	@Test
	public void acceptKeepsTheTakeAsTheRecordedAnswer() throws Exception {
		RecordAnswer screen = open();
		screen.findViewById(R.id.bAccept).performClick();
		// Accept with no take does nothing: the screen stays open and starts no activity.
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
		File take = RecordAnswer.getOutPutFileTemp(true);
		assertTrue(take.createNewFile());
		screen.findViewById(R.id.bAccept).performClick();
		// Accept moves the take to the kept answer file and selects Recorded.
		assertFalse(take.exists());
		assertTrue(RecordAnswer.getOutPutFileTemp(false).exists());
		assertEquals("Recorded", pref.getString("ansOpt", null));
		assertEquals(screen.getString(R.string.set_to_Recorded), ShadowToast.getTextOfLatestToast());
		assertEquals(Main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cancelDropsTheTakeAndClearsRecord() throws Exception {
		// record starts on so the test can see cancel clear it.
		pref.edit().putBoolean("record", true).commit();
		File take = RecordAnswer.getOutPutFileTemp(true);
		assertTrue(take.createNewFile());
		RecordAnswer screen = open();
		screen.findViewById(R.id.bCancel).performClick();
		assertFalse(take.exists());
		assertFalse(pref.getBoolean("record", true));
		assertEquals(Main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void acceptAndCancelWorkWhenTheFolderCannotBeMade() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		// Replacing the storage directory with a plain file of the same name means no folder can
		// be made under it.
		assertTrue(storage.delete() && storage.createNewFile());
		pref.edit().putBoolean("record", true).commit();
		RecordAnswer screen = open();
		screen.findViewById(R.id.bAccept).performClick();
		// Accept then stays open, yet Cancel still clears record and finishes.
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.bCancel).performClick();
		assertFalse(pref.getBoolean("record", true));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void listeningPausesWhileTheScreenIsOpen() {
		pref.edit().putBoolean("appWorking", true).commit();
		ActivityController<RecordAnswer> controller = Robolectric.buildActivity(RecordAnswer.class).setup();
		// With appWorking on, opening this screen stops Listening and starts nothing while it is
		// shown.
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(Listening.class.getName(), serviceOf(stopped));
		assertNull(shadowOf(app).getNextStartedService());
		controller.pause().stop().destroy();
		// Destroying the screen starts Listening again.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Listening.class.getName(), serviceOf(started));
	}
}
