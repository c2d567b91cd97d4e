/*
 * Dialog button handler that calls finish on the given video view, whichever button was pressed.
 */
package com.ralmetia.iap;

import android.content.DialogInterface;

import com.ralmetia.iap.tapjoy.TapjoyVideoView;

public final class VideoFinishListener implements DialogInterface.OnClickListener {

	private TapjoyVideoView videoView;

	public VideoFinishListener(TapjoyVideoView videoView) {
		this.videoView = videoView;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		videoView.finish();
	}
}
