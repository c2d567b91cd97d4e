/*
 * Runnable that writes the video's remaining seconds into its countdown text view, so that 12 is
 * shown as "12 seconds".
 */
package com.ralmetia.iap;

import com.ralmetia.iap.tapjoy.TapjoyVideoView;

public final class VideoCountdownTask implements Runnable {

	private TapjoyVideoView videoView;

	public VideoCountdownTask(TapjoyVideoView videoView) {
		this.videoView = videoView;
	}

	@Override
	public final void run() {
		TapjoyVideoView.getCountdownView(videoView).setText(TapjoyVideoView.getSecondsLeft(videoView) + " seconds");
	}
}
