/*
 * Timer tick that posts the view's countdownUpdate runnable to its countdownHandler, moving that
 * work from the timer thread onto the handler's thread.
 */
package com.ralmetia.iap;

import com.ralmetia.iap.tapjoy.TapjoyVideoView;

import java.util.TimerTask;

public final class VideoProgressTimerTask extends TimerTask {
	private VideoProgressTimerTask(TapjoyVideoView videoView) {
		this.videoView = videoView;
	}
	public VideoProgressTimerTask(TapjoyVideoView videoView, byte type) {
		this(videoView);
	}
	@Override
	public final void run() {
		videoView.countdownHandler.post(videoView.countdownUpdate);
	}
	private TapjoyVideoView videoView;
}
