/*
 * Turns numbered messages into the next payment step. Message 1 confirms the checkout or switches
 * to the SMS wait dialog, and 2 cancels the transaction. Messages 11 and 12 receive the failed and
 * successful results from HttpRequestTask. Codes not listed are ignored.
 */
package com.ralmetia.iap;

import android.os.Handler;
import android.os.Message;

final class MessageHandler extends Handler{
	
	private MCloudActivity activity;
	
	MessageHandler(MCloudActivity paymentActivity){
		activity = paymentActivity;
	}
	
	public final void handleMessage(Message message){
		switch(message.what){
		case 1:
			// With license status 3 the checkout is confirmed with the server at once; any other
			// status only swaps the processing dialog for the SMS wait dialog.
			if(MCloudContent.licenseStatus == 3){
				// The request task is created lazily and reused for later requests, so every URL
				// goes through the same handler.
				if(activity.requestTask == null){
					activity.requestTask = new HttpRequestTask(activity.requestHandler);
				}
				activity.requestTask.enqueue(MCloudContent.serverUrl + activity.beginUrl + "checkout?txid=" + activity.txid + "&act=ok"
				+ "&version=2", 1);
			}else{
				activity.removeDialog(MCloudActivity.DIALOG_PROCESSING_PAYMENT);
				activity.showDialog(MCloudActivity.DIALOG_SMS_SEND_WAIT);
			}
			break;
		case 2: //cancelar txn
			if(activity.requestTask == null){
				activity.requestTask = new HttpRequestTask(activity.requestHandler);
			}
			activity.requestTask.enqueue(MCloudContent.serverUrl + activity.beginUrl + "checkout?txid=" + activity.txid + "&act=cancel"
					+ "&version=2", 1);
			break;
		case 11: //HttpRequestTask request failed
			activity.removeDialog(MCloudActivity.DIALOG_PROCESSING_PAYMENT);
			// The failed URL carried in the message is stored in pendingUrl before the retry
			// dialog opens.
			MCloudActivity.pendingUrl = (String)message.obj;
			activity.showDialog(MCloudActivity.DIALOG_CONNECTION_RETRY);
			break;
		case 12: { //llega respuesta del servidor
			String answer = (String)message.obj;
			activity.serverAnswer = answer;
			MCloudActivity.handleServerAnswer(activity, answer);
			break;
			}
		}
	}

}
