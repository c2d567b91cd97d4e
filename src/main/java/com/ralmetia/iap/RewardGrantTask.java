/*
 * Runnable that hands the current video's offerId to the reward tracker, but only when claimReward
 * accepts the given video view.
 */
package com.ralmetia.iap;

import com.ralmetia.iap.tapjoy.TapjoyVideoView;

public final class RewardGrantTask implements Runnable {
	private TapjoyVideoView videoView;

	public RewardGrantTask(TapjoyVideoView videoView) {
		this.videoView = videoView;
	}

	@Override
	public final void run() {
		if (TapjoyVideoView.claimReward(videoView)) {
			PointsTracker.getRewardTracker().trackReward(TapjoyVideoView.getCurrent().offerId);
		}
	}
}
