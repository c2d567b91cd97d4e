/*
 * Defers MCloudActivity.handlePointsResult until this runnable is run, for example after being
 * posted to a Handler.
 */
package com.ralmetia.iap;

final class ReconnectRunnable implements Runnable{
	
	private MCloudActivity activity;
	
	ReconnectRunnable(MCloudActivity activity){
		this.activity = activity;
	}
	
	public final void run(){
		MCloudActivity.handlePointsResult(activity);
	}

}
