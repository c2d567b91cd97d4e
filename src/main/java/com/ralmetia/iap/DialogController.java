package com.ralmetia.iap;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.ralmetia.iap.tapjoy.TapjoyNotifier;
import com.ralmetia.iap.tapjoy.TapjoySpendPointsNotifier;

/**
 * Tapjoy points for MCloudContent and MCloudActivity: balance and spend requests go to the points
 * server on a worker thread and are answered to the given notifier; the offers open in the browser.
 */
final class DialogController{

	private static final DialogController instance = new DialogController();
	private static Context context;
	private static PointsManager manager;

	static DialogController getInstance(){
		return instance;
	}

	static void initTapjoy(Context context, String appId, String secretKey){
		DialogController.context = context;
		PointsTracker.appId = appId;
		PointsTracker.secretKey = secretKey;
		PointsTracker.userId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		manager = new PointsManager(context);
	}

	static void connectTapjoy(){
		if(manager == null){
			manager = new PointsManager(context);
		}
	}

	static void requestPoints(TapjoyNotifier notifier){
		PointsManager.notifier = notifier;
		new Thread(new UpdatePointsTask(manager)).start();
	}

	static void spendPoints(int count, TapjoySpendPointsNotifier notifier){
		PointsManager.spendNotifier = notifier;
		manager.tapPoints = Integer.toString(count);
		new Thread(new SpendPointsTask(manager)).start();
	}

	static void showOffers(){
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ws.tapjoyads.com/get_offers?"
				+ PointsTracker.getAuthParams() + "&publisher_user_id=" + PointsTracker.getUserId()))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * A new manager for the next request, so a spend still running keeps its own tapPoints.
	 */
	static void reset(){
		manager = new PointsManager(context);
	}
}
