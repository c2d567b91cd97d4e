/*
 * Reacts to connectivity broadcasts for MCloudActivity. Once the device is online and the purchase
 * has not been aborted, it clears the waiting state and the network dialog and unregisters the
 * Wi-Fi receiver. It then builds fresh MCloudContent and resumes the purchase flow.
 */
package com.ralmetia.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class NetworkReceiver extends BroadcastReceiver{
	
	private MCloudActivity activity;
	
	NetworkReceiver(MCloudActivity paymentActivity){
		activity = paymentActivity;
	}
	
	public final void onReceive(Context context, Intent intent){
		// A broadcast that arrives while the device is still offline, or after the purchase was
		// aborted, changes nothing.
		if(!activity.purchaseAborted && activity.isOnline()){
			MCloudActivity.clearWaitingForNetwork();
			Log.d("MCLOUD", "conected");
			activity.removeDialog(MCloudActivity.DIALOG_CHECK_NETWORK);
			MCloudActivity.resetDialogType(activity);
			if(activity.wifiReceiver != null){
				// The receiver is unregistered through the receiving context before the field is
				// cleared, because the call needs the reference.
				context.unregisterReceiver(activity.wifiReceiver);
				MCloudActivity.clearWifiReceiver(activity);
			}
			MCloudActivity.noReceiver();
			MCloudActivity.falseFlag();
			MCloudActivity.falseFlag();
			MCloudActivity.passContent(new MCloudContent(activity));
			activity.removeDialog(MCloudActivity.DIALOG_CHECK_NETWORK);
			MCloudActivity.resetDialogType(activity);
			activity.resumeFlow();
		}
	}

}
