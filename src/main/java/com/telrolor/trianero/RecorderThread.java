/*
 * Owns the microphone capture and hands it out as 4096-byte frames. Start, stop and read all lock
 * the instance, so stopRecording cannot release the AudioRecord mid-read, and after a stop reads
 * give null until capture begins again.
 */
package com.telrolor.trianero;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Captures 16-bit mono PCM from the microphone. The thread only starts the capture; DetectorThread
 * then takes the frames one by one through getFrameBytes.
 */
public class RecorderThread extends Thread {
	public static final int SAMPLE_RATE = 44100;
	public static final int CHANNELS = 1;
	public static final int BITS_PER_SAMPLE = 16;
	/** 2048 samples of two bytes each. */
	public static final int FRAME_BYTE_SIZE = 4096;

	private AudioRecord audioRecord;

	@Override
	public void run() {
		startRecording();
	}

	/** Starts the capture, unless it already runs. */
	public synchronized void startRecording() {
		if (audioRecord == null) {
			// The buffer holds at least one frame; if getMinBufferSize fails with a negative error
			// code, Math.max still gives 4096.
			int bufferSize = Math.max(FRAME_BYTE_SIZE, AudioRecord.getMinBufferSize(SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			audioRecord.startRecording();
		}
	}

	/** Stops the capture and frees the microphone. */
	public synchronized void stopRecording() {
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
	}

	/** The next whole frame from the microphone, or null while nothing is captured. */
	public synchronized byte[] getFrameBytes() {
		if (audioRecord == null)
			return null;
		byte[] frame = new byte[FRAME_BYTE_SIZE];
		int read = 0;
		while (read < FRAME_BYTE_SIZE) {
			// read may return fewer bytes than asked, so the loop keeps filling from the offset
			// reached.
			int n = audioRecord.read(frame, read, FRAME_BYTE_SIZE - read);
			// Zero or an error code drops the partial frame.
			if (n <= 0)
				return null;
			read += n;
		}
		return frame;
	}
}
