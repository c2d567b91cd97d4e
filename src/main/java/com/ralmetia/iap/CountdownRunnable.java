/*
 * Runs one countdown tick per second against MCloudActivity's static timer state. Each tick
 * advances the progress bar and lowers waitTime by 1000 ms, then either reposts itself through
 * timerHandler or, once time runs out, enqueues a checkout status request.
 */
package com.ralmetia.iap;

final class CountdownRunnable implements Runnable{
	
	private MCloudActivity activity;
	
	CountdownRunnable(MCloudActivity instance){
		activity = instance;
	}
	
	public final void run(){
		if(MCloudActivity.progressBar != null){
			MCloudActivity.progressBar.incrementProgressBy(1);
		}
		// Example: waitTime 3000 reaches 0 on the third run. A start of 2500 also ends on the
		// third run, and the clamp below turns the -500 into 0.
		MCloudActivity.waitTime -= 1000;
		if(MCloudActivity.waitTime <= 0){
			MCloudActivity.timerRunning = false;
			MCloudActivity.waitTime = 0;
			if(activity.requestTask == null){
				activity.requestTask = new HttpRequestTask(activity.requestHandler);
			}
			activity.requestTask.enqueue(MCloudContent.serverUrl + activity.beginUrl + "checkout?txid=" + activity.txid
					+ "&version=2", 1);
		}else{
			activity.timerHandler.postDelayed(activity.timeoutTick, 1000L);
		}
	}

}
