/*
 * Drives the Listening service under Robolectric with a fake microphone fed through
 * ShadowAudioRecord, then checks its foreground notification, its reaction to screen on and off
 * and to call state, the answer sound it plays after a whistle, and its teardown. Private fields
 * are read by reflection, so renaming player, recorderThread, audioRecord or last breaks these
 * tests.
 */
package com.telrolor.trianero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ListeningTest extends AppTest {
	private AudioManager audio;
	private ServiceController<Listening> controller;
	private Listening service;
	/**
	 * Counts calls into the fake microphone; tests wait on it to know frames are being consumed.
	 */
	private final AtomicInteger reads = new AtomicInteger();

	@Before
	public void setUp() {
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	}

	@After
	public void tearDown() {
		if (ReflectionHelpers.getField(service, "recorderThread") != null)
			controller.destroy();
		// isCalling and the audio source are static, so they are reset here to keep one test's
		// call state or tone from reaching the next.
		Listening.isCalling = false;
		ShadowAudioRecord.clearSource();
	}

	/** Starts the service with the microphone hearing a steady sine of this pitch (0: silence). */
	private void start(final double hertz) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long sample;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = offset; i + 1 < offset + size; i += 2) {
					// Amplitude 12000 fits 16-bit samples; sample keeps counting across reads so
					// the wave stays continuous between frames, e.g. 1500 Hz repeats about every
					// 29.4 samples at 44100 Hz.
					short value = (short) (12000 * Math.sin(2 * Math.PI * hertz * sample++ / RecorderThread.SAMPLE_RATE));
					// Little-endian: low byte first.
					data[i] = (byte) value;
					data[i + 1] = (byte) (value >> 8);
				}
				reads.incrementAndGet();
				// Reporting the full size lets getFrameBytes fill each 4096-byte frame in one
				// read.
				return size;
			}
		});
		// Runs onCreate and then onStartCommand with flags 0 and start id 1.
		controller = Robolectric.buildService(Listening.class).create().startCommand(0, 1);
		service = controller.get();
	}

	private MediaPlayer player() {
		return ReflectionHelpers.getField(service, "player");
	}

	private int volume() {
		return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Test
	public void runsInTheForegroundWithItsThreads() throws Exception {
		start(0);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(20, shadowOf(service).getLastForegroundNotificationId());
		assertArrayEquals(new long[]{100L, 250L, 100L, 500L}, notification.vibrate);
		assertEquals(service.getString(R.string.notification), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		final RecorderThread recorder = ReflectionHelpers.getField(service, "recorderThread");
		// More than five reads show the recorder has started and the detector loop is running.
		waitFor(() -> reads.get() > 5);
		AudioRecord record = ReflectionHelpers.getField(recorder, "audioRecord");
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
	}

	@Test
	public void whistleAfterScreenOffPlaysTheChosenAnswer() throws Exception {
		pref.edit().putString("builtSound", "sonar").commit();
		start(1500);
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitFor(() -> player().isPlaying());
		assertEquals(R.raw.sonar, shadowOf(player()).getSourceResId());

		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// The false variant is the kept answer file; with it present and ansOpt set to Recorded,
		// the player takes the file's Uri instead of the raw sound.
		File kept = RecordAnswer.getOutPutFileTemp(false);
		assertTrue(kept.createNewFile());
		pref.edit().putString("ansOpt", "Recorded").commit();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitFor(() -> player().isPlaying());
		assertEquals(Uri.fromFile(kept), shadowOf(player()).getSourceUri());
	}

	@Test
	public void silencePlaysNothing() throws Exception {
		start(0);
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		final int before = reads.get();
		// Twenty more reads mean about twenty frames judged without a whistle.
		waitFor(() -> reads.get() > before + 20);
		assertNotNull(player());
		assertFalse(player().isPlaying());
	}

	@Test
	public void screenOffRaisesTheVolumeAndScreenOnBringsItBack() {
		start(0);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume());
		MediaPlayer player = player();
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Screen on restores the saved volume of 3, releases the player to END and stops capture,
		// leaving audioRecord null.
		assertEquals(3, volume());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(service, "recorderThread"), "audioRecord"));
	}

	@Test
	public void duringACallScreenOffChangesNothing() {
		start(0);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// RINGING goes through CallReceiver and sets isCalling, so screen off leaves volume and
		// player alone until IDLE clears it.
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(3, volume());
		assertNull(player());
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume());
	}

	@Test
	public void destroyEndsTheThreadsAndUnregistersTheScreenReceiver() {
		start(0);
		Thread recorder = ReflectionHelpers.getField(service, "recorderThread");
		// last holds the detector's worker even after stopDetection clears current.
		Thread detector = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "detectorThread"), "last");
		controller.destroy();
		assertFalse(recorder.isAlive());
		assertFalse(detector.isAlive());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
	}
}
