package com.ralmetia.iap;

import android.content.Context;

import com.ralmetia.iap.tapjoy.TapjoyNotifier;
import com.ralmetia.iap.tapjoy.TapjoySpendPointsNotifier;

final class DialogController{

	static DialogController getInstance(){
		return null;
	}

	static void initTapjoy(Context context, String appId, String secretKey){
	}

	static void connectTapjoy(){
	}

	static void requestPoints(TapjoyNotifier notifier){
	}

	static void spendPoints(int count, TapjoySpendPointsNotifier notifier){
	}

	static void showOffers(){
	}

	static void reset(){
	}

	static void show(MCloudActivity activity){
	}

	static void show(int points, MCloudActivity activity){
	}

	static void showNext(){
	}
}
