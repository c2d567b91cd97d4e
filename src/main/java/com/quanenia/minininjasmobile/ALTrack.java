/*
 * Wraps AudioTrack so a writer can block until playback has freed buffers. The up field counts
 * free buffers and is raised by a shared periodic-notification listener. NeedUpdate waits for a
 * nonzero count, returns it and clears it, and nwrite then pushes the data. The down field
 * swallows the first notifications before counting begins.
 */
package com.quanenia.minininjasmobile;

import android.media.AudioTrack;
import android.util.Log;

public class ALTrack extends android.media.AudioTrack {

	private static OnPlaybackPositionUpdateListener listener = null;
	private volatile int up;
	private int down;

	/**
	 * Waits on this track's monitor, which the listener also locks before notify, so the count
	 * cannot change between the check and the wait. The loop re-checks after spurious wakeups or
	 * exceptions. Right after construction with bufferCount 4 it returns 4 at once.
	 */
	public final int NeedUpdate() {
		int res = 0;
		synchronized (this) {
			res = up;
		}

		while (res == 0) {
			try {
				synchronized (this) {
					wait();
					res = up;
				}
			} catch (Exception ie) {
				Log.e("KERNEL", "ALTrack Exception: " + ie.getMessage());
			}
		}

		synchronized (this) {
			res = up;
			up = 0;
		}

		return res;
	}

	public final void nwrite(byte[] audioData, int offsetInBytes, int sizeInBytes, int issystempaused) {
		try {
			int ret = 0;

			ret = write(audioData, offsetInBytes, sizeInBytes);

			if (ret != sizeInBytes)
				Log.e("KERNEL", "ALTrack write failed : " + ret);

		} catch (Exception e) {
			Log.e("KERNEL", "ALTrack nwrite Exception: " + e.getMessage());
		}

		// When the system is paused, a one-second sleep after each write slows the caller down.
		if (issystempaused == 1) {
			try {
				Thread.currentThread();
				Thread.sleep(1000);
			} catch (Exception e) {
				Log.e("KERNEL", "ALTrack Thead.sleep Exception: " + e.getMessage());
			}
		}

	}

	public ALTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode, int BufferSizeInSamples, int bufferCount, int downCount) throws IllegalArgumentException {
		super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes * bufferCount, mode);
		
			up = bufferCount;
			down = downCount;
	
		if (listener == null) {
			// Shared by all tracks, so the counters are taken from the notifying track
			listener = new AudioTrack.OnPlaybackPositionUpdateListener() {
				@Override
				public void onMarkerReached(AudioTrack track) {
				} // do Nothing

				@Override
				public void onPeriodicNotification(AudioTrack track) {
					synchronized (track) {

						// The cast holds because the private static listener is installed only by
						// this constructor, so every notifying track is an ALTrack.
						if (((ALTrack) track).down != 0) {
							((ALTrack) track).down--;
						} else {
							((ALTrack) track).up++;
						}

						track.notify();
					} // end synchronized
				}
			};
		}

		setPlaybackPositionUpdateListener(listener);

		// For example, BufferSizeInSamples 4096 and bufferCount 4 give a notification every 1024
		// frames, each adding one to up once down is spent.
		setPositionNotificationPeriod(BufferSizeInSamples / bufferCount);

		if (getState() == STATE_UNINITIALIZED) {
			Log.e("KERNEL", "ALTrack creation failed");
		}
		Log.d("KERNEL", "ALTrack creation done");
	}

}
