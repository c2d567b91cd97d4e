package com.ralmetia.iap;

import java.security.MessageDigest;
import java.util.Vector;

/**
 * What identifies the app and device to the points server (set by DialogController.initTapjoy),
 * the last balance the server confirmed, and the video offers rewarded since that balance.
 */
final class PointsTracker{

	static String appId;
	static String secretKey;
	static String userId;
	static int points = 0;
	static final Vector pendingRewards = new Vector();
	private static final PointsTracker rewardTracker = new PointsTracker();

	/**
	 * app_id, udid and timestamp, signed with the secret key: verifier is the SHA-256 of
	 * "app_id:udid:timestamp:secret_key" in hex.
	 */
	static String getAuthParams(){
		String timestamp = Long.toString(System.currentTimeMillis() / 1000L);
		String verifier = "";
		try{
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(
					(appId + ":" + userId + ":" + timestamp + ":" + secretKey).getBytes("UTF-8"));
			for(int i = 0; i < hash.length; i++){
				verifier += Integer.toHexString((hash[i] & 0xFF) | 0x100).substring(1);
			}
		}catch(Exception e){}
		return "app_id=" + appId + "&udid=" + userId + "&timestamp=" + timestamp + "&verifier=" + verifier;
	}

	static String getUserId(){
		return userId;
	}

	static void recordPoints(int points){
		PointsTracker.points = points;
	}

	/**
	 * A balance from the server already counts every reward tracked before it.
	 */
	static void clearPendingPoints(){
		pendingRewards.removeAllElements();
	}

	static PointsTracker getRewardTracker(){
		return rewardTracker;
	}

	final void trackReward(String offerId){
		pendingRewards.addElement(offerId);
	}
}
