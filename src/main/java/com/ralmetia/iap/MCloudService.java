package com.ralmetia.iap;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

public final class MCloudService extends Service{

	static Messenger replyMessenger;
	static String declinedLid;

	final void setContext(Context context){
	}

	final void restoreTransactions(){
	}

	@Override
	public final IBinder onBind(Intent intent){
		return null;
	}
}
