package com.ralmetia.iap;

import android.telephony.PhoneStateListener;

final class SignalListener extends PhoneStateListener{
	
	private MCloudActivity activity;
	
	SignalListener(MCloudActivity activity){
		this.activity = activity;
	}
	
	/**
	 * Copies the raw ASU value into signalStrength on every change.
	 */
	public final void onSignalStrengthChanged(int asu){
		super.onSignalStrengthChanged(asu);
		activity.signalStrength = asu;
	}

}
