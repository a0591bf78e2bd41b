package com.obrozo.mobilebabymonitorlite;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Reads 16-bit mono PCM from the microphone on its own thread and hands each 20 ms frame
 * (sample rate / 50 samples) to the listener.
 */
public class MicrophoneInput implements Runnable {

	MicrophoneInputListener mListener;
	int mSampleRate = 8000;
	int mAudioSource;
	private volatile boolean mRunning;
	private Thread mThread;

	public MicrophoneInput(MicrophoneInputListener listener) {
		mListener = listener;
	}

	public void setSampleRate(int sampleRate) {
		mSampleRate = sampleRate;
	}

	public void setAudioSource(int audioSource) {
		mAudioSource = audioSource;
	}

	public void start() {
		if (mThread == null) {
			mRunning = true;
			mThread = new Thread(this);
			mThread.start();
		}
	}

	/**
	 * Ends the reading thread, which releases the recorder before it stops.
	 */
	public void stop() {
		mRunning = false;
		try {
			if (mThread != null) {
				mThread.join();
			}
		} catch (InterruptedException ex) {
		}
		mThread = null;
	}

	public void run() {
		short[] audioFrame = new short[mSampleRate / 50];
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(mSampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), audioFrame.length * 2);
		AudioRecord recorder = new AudioRecord(mAudioSource, mSampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		try {
			recorder.startRecording();
			while (mRunning) {
				if (recorder.read(audioFrame, 0, audioFrame.length) > 0) {
					mListener.processAudioFrame(audioFrame);
				}
			}
			recorder.stop();
		} catch (Exception ex) {
		}
		recorder.release();
	}
}
