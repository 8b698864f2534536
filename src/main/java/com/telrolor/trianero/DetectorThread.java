/*
 * Runs musicg whistle detection on a worker thread that pulls frames from the RecorderThread and
 * calls the listener once for each frame judged a whistle. Stopping is cooperative: stopDetection
 * only clears the volatile current field, which the worker checks before and after each frame, and
 * join waits on the last worker started.
 */
package com.telrolor.trianero;

import com.musicg.api.WhistleApi;
import com.musicg.wave.WaveHeader;

/**
 * Judges each frame of the recorder with musicg's WhistleApi and tells the listener of every
 * whistle. Each start after stopDetection runs on a new worker thread.
 */
public class DetectorThread implements Runnable {
	private final RecorderThread recorder;
	private final WhistleApi whistleApi;
	private OnSignalsDetectedListener listener;
	/** The worker that detects, null once stopped. */
	private volatile Thread current;
	/** The last worker started, which join waits for. */
	private Thread last;

	public DetectorThread(RecorderThread recorder) {
		this.recorder = recorder;
		// The header describes the recorder's raw format, so WhistleApi reads the frame bytes as
		// 16-bit mono samples at 44100 Hz.
		WaveHeader header = new WaveHeader();
		header.setChannels(RecorderThread.CHANNELS);
		header.setBitsPerSample(RecorderThread.BITS_PER_SAMPLE);
		header.setSampleRate(RecorderThread.SAMPLE_RATE);
		this.whistleApi = new WhistleApi(header);
	}

	public void setOnSignalsDetectedListener(OnSignalsDetectedListener listener) {
		this.listener = listener;
	}

	/** Starts detecting, unless it already runs. */
	public synchronized void start() {
		if (current == null) {
			current = last = new Thread(this, "DetectorThread");
			current.start();
		}
	}

	public synchronized void stopDetection() {
		current = null;
	}

	/** Waits for the last worker to end. */
	public void join() throws InterruptedException {
		Thread worker;
		synchronized (this) {
			worker = last;
		}
		if (worker != null)
			worker.join();
	}

	@Override
	public void run() {
		Thread me = Thread.currentThread();
		// Comparing identity lets an old worker end even if a new one started after a quick stop
		// and start.
		while (current == me) {
			byte[] frame = recorder.getFrameBytes();
			if (frame == null) {
				// Nothing captured yet, or the microphone fails: wait a little instead of spinning.
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			} else if (current == me && whistleApi.isWhistle(frame) && listener != null)
				listener.onWhistleDetected();
		}
	}
}
