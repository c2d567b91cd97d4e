/*
 * Follows the same request flow as PaymentChoiceListener, but is triggered from the select-option
 * dialog, which it closes before sending the chosen option.
 */
package com.ralmetia.iap;

import android.view.View;
import android.widget.AdapterView;

final class PaymentOptionListener implements AdapterView.OnItemClickListener{
	
	private MCloudActivity activity;
	
	PaymentOptionListener(MCloudActivity instance){
		activity = instance;
	}
	
	public final void onItemClick(AdapterView adapterview, View view, int position, long id){
		activity.removeDialog(MCloudActivity.DIALOG_SELECT_OPTION);
		// The option string is put into the URL as it is, with no encoding.
		String option = (String)adapterview.getItemAtPosition(position);
		if(activity.requestTask == null){
			activity.requestTask = new HttpRequestTask(activity.requestHandler);
		}
		activity.showDialog(MCloudActivity.DIALOG_PROCESSING_PAYMENT);
		if(activity.txid == null){ //si todavia no hay txid
			// Request id 1 comes back as arg1 on the result message from HttpRequestTask.
			activity.requestTask.enqueue(MCloudContent.serverUrl + activity.beginUrl + "&act=ok&opt=" + option + "&sender=1&version=2", 1);
		}else{
			activity.requestTask.enqueue(MCloudContent.serverUrl + activity.beginUrl + "checkout?txid=" + activity.txid + "&act=ok&opt=" + option +
					"&sender=1&version=2", 1);
		}
	}

}
