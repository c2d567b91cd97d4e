/*
 * Handles a tap in the billing selection list, where each item is an option code string. Code 1
 * continues the purchase, 2 starts a Google Play in-app purchase for googleId, and 3 asks
 * DialogController for points.
 */
package com.ralmetia.iap;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

final class OptionClickListener implements AdapterView.OnItemClickListener{
	
	private MCloudActivity activity;
	
	OptionClickListener(MCloudActivity activity){
		this.activity = activity;
	}
	
	public final void onItemClick(AdapterView adapterview, View view, int position, long id){
		// The selection dialog is removed first, so it closes whichever entry was tapped,
		// including an unknown code that then does nothing else.
		activity.removeDialog(MCloudActivity.DIALOG_BILLING_SELECT);
		// getItemAtPosition returns the adapter's getItem value; with ItemAdapter that is the
		// details entry, not the label shown on screen.
		String optionSelected = (String)adapterview.getItemAtPosition(position);
		
		if(optionSelected.equals("1")){ //continue processing purchase
			// Continuing stops and drops any billing manager before the normal flow resumes.
			if(activity.billingManager != null){
				activity.billingManager.stop();
				MCloudActivity.clearBillingManager(activity);
			}
			MCloudActivity.resetDialogType(activity);
			activity.resumeFlow();
			
		}else if(optionSelected.equals("2")){ //buy with Google Play
			MCloudActivity.resetDialogType(activity);
			Log.d("MCLOUD", "Google Play requestPurchase productId: " + activity.googleId);
			activity.billingManager.requestPurchase(activity.googleId, "inapp");
			
		}else if(optionSelected.equals("3")){ //pay with Tapjoy points
			// Dialog 18 is shown before the points request is handed to DialogController.
			activity.showDialog(MCloudActivity.DIALOG_PROCESSING_PAYMENT);
			DialogController.getInstance();
			DialogController.requestPoints(activity);
		}
	}

}
