package com.ralmetia.iap;

final class PointsTracker{

	static String getAuthParams(){
		return "";
	}

	static String getUserId(){
		return "";
	}

	static void recordPoints(int points){
	}

	static void clearPendingPoints(){
	}

	static PointsTracker getRewardTracker(){
		return new PointsTracker();
	}

	final void trackReward(String offerId){
	}
}
