/*
 * When the dialog is cancelled, dismisses it, resumes the video from the position where it was
 * paused and restarts the countdown.
 */
package com.ralmetia.iap;

import android.content.DialogInterface;

import com.ralmetia.iap.tapjoy.TapjoyVideoView;

public final class VideoCancelListener implements DialogInterface.OnCancelListener {

	private TapjoyVideoView videoView;

	public VideoCancelListener(TapjoyVideoView videoView) {
		this.videoView = videoView;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		dialog.dismiss();

		// Seeking before start makes playback resume where it stopped instead of from the
		// beginning.
		TapjoyVideoView.getVideo(videoView).seekTo(TapjoyVideoView.getPausedAt(videoView));
		TapjoyVideoView.getVideo(videoView).start();
		TapjoyVideoView.startCountdown(videoView);
	}
}
