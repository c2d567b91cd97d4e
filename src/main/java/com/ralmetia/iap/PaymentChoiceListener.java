/*
 * Sends the payment option chosen in the billing choices dialog to the server and shows the
 * processing dialog while the request runs.
 */
package com.ralmetia.iap;

import android.view.View;
import android.widget.AdapterView;

final class PaymentChoiceListener implements AdapterView.OnItemClickListener{
	
	private MCloudActivity activity;
	
	PaymentChoiceListener(MCloudActivity instance){
		activity = instance;
	}
	
	public final void onItemClick(AdapterView adapterview, View view, int position, long id){
		activity.removeDialog(MCloudActivity.DIALOG_BILLING_CHOICES);
		String paymentOption = (String)adapterview.getItemAtPosition(position);
		if(activity.requestTask == null){
			activity.requestTask = new HttpRequestTask(activity.requestHandler);
		}
		// The processing dialog is shown before enqueuing, so it is already up when the result
		// message comes back.
		activity.showDialog(MCloudActivity.DIALOG_PROCESSING_PAYMENT);
		// Without a txid the option is appended straight to beginUrl; with one, the checkout path
		// is used. For example, txid abc and option 2 give
		// ...checkout?txid=abc&act=ok&opt=2&sender=1&version=2.
		if(activity.txid == null){ //aun no hay transaccion
			activity.requestTask.enqueue(MCloudContent.serverUrl + activity.beginUrl + "&act=ok&opt=" + paymentOption
					+ "&sender=1&version=2", 1);
		}else{
			activity.requestTask.enqueue(MCloudContent.serverUrl + activity.beginUrl + "checkout?txid=" + activity.txid 
					+ "&act=ok&opt=" + paymentOption + "&sender=1&version=2", 1);
		}
	}

}
