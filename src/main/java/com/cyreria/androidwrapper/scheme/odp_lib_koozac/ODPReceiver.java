/*
 * Handles in-app payment result broadcasts. It reads the payment status and product id from the
 * intent and records the resulting DRM state under OPTION/NONE/DRM_STATUS in wcatalog.sql storage.
 * It then updates WrapperMgr and broadcasts a status intent limited to this package so the app can
 * react. Status 1 either applies demo launch limits or unlocks the full version, and status 2 for
 * the unlock product marks it refunded (4).
 */
package com.cyreria.androidwrapper.scheme.odp_lib_koozac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyreria.androidwrapper.base.StorageMgr;
import com.cyreria.androidwrapper.base.WrapperMgr;

public class ODPReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int payStatus = intent.getIntExtra("com.ralmetia.iap.payment", 0);
		StorageMgr sCatalogStorage = new StorageMgr(context, "wcatalog.sql",
				null, null);
		String lid = intent.getStringExtra("com.ralmetia.iap.lid");
		if (lid == null)
			// 인앱 응답이 없음.
			return;

		if (payStatus == 1) {
			// 인앱 응답이 정상

			int drmStatus = 0;
			// A missing or "NONE" value leaves drmStatus at 0, so an install with no stored state
			// counts as not unlocked.
			String drm = sCatalogStorage.getStringParam("OPTION", "NONE",
					"DRM_STATUS", "NONE");
			if (drm.length() > 0)
				if (!drm.equals("NONE"))
					drmStatus = Integer.parseInt(drm, 10);

			if (lid.equals(ODPLIB.DEMO_LID)) {

				// Status 3 means already unlocked, so a later demo response cannot push an
				// unlocked install back to demo (1).
				if (drmStatus != 3) {
					int limit = intent.getIntExtra("com.ralmetia.iap.limit", 0);
					int time = intent.getIntExtra("com.ralmetia.iap.time", 0);
					if (!WrapperMgr.isInit()) {
						Log.d("MCLOUD", "WrapperMgr INIT");
						WrapperMgr.init(context);
					}

					WrapperMgr.setCountOfLaunch(limit);
					WrapperMgr.setTimeOneStart(time);
					sCatalogStorage.setStringParam("OPTION", "NONE",
							"DRM_STATUS",
							Integer.toString(1));
				}
			} else if (lid.equals(ODPLIB.UNLOCK_LID)) {
				Log.d("MCLOUD", "Unlock");
				sCatalogStorage.setStringParam("OPTION", "NONE", "DRM_STATUS",
						Integer.toString(3));
				// WrapperMgr is initialised here only if needed, because the receiver may be
				// called before anything else has set it up.
				if (!WrapperMgr.isInit()) {
					WrapperMgr.init(context);
				}
				// 해금 상태로 설정
				WrapperMgr.buyFull();
			} else {
				// 알 수 없는 상품 코드
				return;
			}

			// Only reached for the demo and unlock products, since unknown ids return early;
			// setPackage keeps the broadcast inside this app.
			Intent status = new Intent("com.cyreria.androidwrapper.scheme.odp_lib.status");
			status.setPackage(context.getPackageName());
			context.sendBroadcast(status);
		} else if ((payStatus == 2)
				&& (lid.equals(ODPLIB.UNLOCK_LID))) {
			Log.d("MCLOUD", "Unlock refunded");
			sCatalogStorage.setStringParam("OPTION", "NONE", "DRM_STATUS",
					"4");
			Intent status = new Intent("com.cyreria.androidwrapper.scheme.odp_lib.status");
			status.setPackage(context.getPackageName());
			context.sendBroadcast(status);
		}

	}
}
