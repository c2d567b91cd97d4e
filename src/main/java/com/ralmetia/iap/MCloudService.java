/*
 * Handles two payment paths. For SMS payments, a purchase row is stored at status 3 and its SMS is
 * sent. The radio's sent report moves the row to 2 and tells the payment activity. Rows at 5 are
 * checked out with the server and deleted once the server answers. For Play, request bundles wait
 * until the service is bound. Failed answers go straight to the observer, while accepted ones wait
 * for their RESPONSE_CODE broadcast. Signed purchase data is verified and matched to a nonce, then
 * broadcast per lid and confirmed.
 */
package com.ralmetia.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the SMS of SMS payments, finishes confirmed ones with the payment server, and talks to
 * Google Play's billing service. Android starts it for the SMS actions and for the Play broadcasts
 * that MCloudReceiver relays; the payment activity makes one with new and setContext for its own
 * Play requests.
 */
public final class MCloudService extends Service implements ServiceConnection{

	/**
	 * Action of the PendingIntent the radio fires when an SMS has been sent or has failed.
	 */
	private static final String SMS_SENT = "com.ralmetia.iap.SMS_SENT";

	// The open payment activity: what 1 when an SMS is sent, what 2 when it fails
	static Messenger replyMessenger;
	// The lid whose unfinished SMS payment the user declined in the resume dialog
	static String declinedLid;

	// Play requests awaiting their RESPONSE_CODE, by request id: a purchase, or RESTORE
	private static final HashMap<Long, PurchaseRecord> sentRequests = new HashMap<Long, PurchaseRecord>();
	/**
	 * One shared marker for restore requests; answer posts null in its place.
	 */
	private static final PurchaseRecord RESTORE = new PurchaseRecord();
	/**
	 * Static, so a nonce made by one instance can be matched by another.
	 */
	private static final HashSet<Long> nonces = new HashSet<Long>();

	/**
	 * The service itself by default; setContext replaces it for instances made with new.
	 */
	private Context context = this;
	private IBundleService market;
	private boolean bound;
	private final ArrayList<Bundle> waiting = new ArrayList<Bundle>();

	// A begun purchase's row (status 3) becomes a sent SMS (status 2) once the radio reports it sent
	private final BroadcastReceiver smsSent = new BroadcastReceiver(){
		public void onReceive(Context c, Intent intent){
			boolean ok = getResultCode() == Activity.RESULT_OK;
			if(ok){
				ContentValues cv = new ContentValues();
				cv.put("status", Integer.valueOf(2));
				SQLiteDatabase db = new PurchaseDbHelper(c).getWritableDatabase();
				// Only a row still at status 3 moves to 2; a missing id extra becomes 0.
				db.update("purchase", cv, "id = ? AND status = 3",
						new String[]{Long.toString(intent.getLongExtra(MCloudActivity.EXTRA_REQUEST_ID, 0))});
				db.close();
			}
			reply(ok ? 1 : 2);
		}
	};

	// A confirmed purchase's row is cleared once the server has its checkout (arg1 is the row id)
	private final Handler checkouts = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message message){
			// Only message 12 deletes the row; otherwise it stays at status 5 for the next
			// checkoutConfirmed run.
			if(message.what == 12){
				SQLiteDatabase db = new PurchaseDbHelper(context).getWritableDatabase();
				db.delete("purchase", "id = ?", new String[]{Integer.toString(message.arg1)});
				db.close();
			}
		}
	};

	final void setContext(Context context){
		this.context = context;
	}

	final void restoreTransactions(){
		Bundle request = request("RESTORE_TRANSACTIONS");
		request.putLong("NONCE", nonce());
		send(request);
	}

	final void requestPurchase(String productId){
		Bundle request = request("REQUEST_PURCHASE");
		request.putString("ITEM_ID", productId);
		send(request);
	}

	final void unbind(){
		if(bound){
			context.unbindService(this);
			bound = false;
			market = null;
		}
	}

	private Bundle request(String kind){
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", kind);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", context.getPackageName());
		return request;
	}

	private static long nonce(){
		long nonce = new SecureRandom().nextLong();
		// Recorded before sending, so the purchase data that answers it can be matched.
		nonces.add(nonce);
		return nonce;
	}

	private void send(Bundle request){
		waiting.add(request);
		// Binding is tried only once while unbound. When it fails, the request runs at once and
		// ends as billing unavailable; when it succeeds, the request waits for onServiceConnected.
		if(!bound){
			bound = context.bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND")
					.setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
		}
		if(market != null || !bound){
			runWaiting();
		}
	}

	public final void onServiceConnected(ComponentName name, IBinder binder){
		market = (IBundleService)binder.queryLocalInterface(IBundleService.class.getName());
		runWaiting();
	}

	public final void onServiceDisconnected(ComponentName name){
		market = null;
	}

	private void runWaiting(){
		// Copying first leaves the list empty before any request runs.
		ArrayList<Bundle> requests = new ArrayList<Bundle>(waiting);
		waiting.clear();
		for(Bundle request : requests){
			run(request);
		}
	}

	// Without Play the request ends billing unavailable; a failed answer reaches the observer at once
	private void run(Bundle request){
		String kind = request.getString("BILLING_REQUEST");
		PurchaseRecord record = null;
		// Only restore and purchase requests get a record; confirm and get-information requests
		// get null, so answer ignores them.
		if(kind.equals("RESTORE_TRANSACTIONS")){
			record = RESTORE;
		}else if(kind.equals("REQUEST_PURCHASE")){
			record = new PurchaseRecord();
			record.productId = request.getString("ITEM_ID");
		}
		int code = ResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal();
		try{
			if(market != null){
				Bundle answer = market.sendRequest(request);
				code = answer.getInt("RESPONSE_CODE");
				// Code 0 is acceptance: the request id is stored for its RESPONSE_CODE broadcast,
				// and no answer is sent now.
				if(code == 0 && record != null){
					sentRequests.put(answer.getLong("REQUEST_ID"), record);
					PendingIntent checkout = answer.getParcelable("PURCHASE_INTENT");
					// The checkout opens only when an observer is registered.
					if(checkout != null && ObserverHolder.observer != null){
						ObserverHolder.observer.startCheckout(checkout);
					}
				}
			}
		}catch(RemoteException e){
			code = ResponseCode.RESULT_ERROR.ordinal();
		}
		// Any refusal, exception or missing binder is reported at once.
		if(code != 0){
			answer(record, ResponseCode.valueOf(code));
		}
	}

	private static void answer(PurchaseRecord request, ResponseCode code){
		PurchaseObserver observer = ObserverHolder.observer;
		if(request != null && observer != null){
			observer.post(request == RESTORE ? null : request, code);
		}
	}

	/**
	 * Signed purchase data that verifies with PurchaseHelper.productId and answers one of our
	 * nonces broadcasts PAYMENT_STATUS for each lid its products map to, then is confirmed to Play.
	 */
	private void purchaseStateChanged(String signedData, String signature){
		try{
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PurchaseHelper.productId, Base64.DEFAULT))));
			check.update(signedData.getBytes("UTF-8"));
			JSONObject data = new JSONObject(signedData);
			// Verification fails first without consuming the nonce; otherwise the nonce is
			// removed, so the same data cannot be accepted twice.
			if(!check.verify(Base64.decode(signature, Base64.DEFAULT)) || !nonces.remove(data.getLong("nonce"))){
				Log.w("MCLOUD", "purchase data not verified");
				return;
			}
			// Maps each Play product id to a lid; orders with an unmapped product are skipped.
			SharedPreferences lids = context.getSharedPreferences("com.ralmetia.iap.google.productIds", 0);
			JSONArray orders = data.getJSONArray("orders");
			ArrayList<String> notifyIds = new ArrayList<String>();
			for(int i = 0; i < orders.length(); i++){
				JSONObject order = orders.getJSONObject(i);
				if(order.has("notificationId")){
					notifyIds.add(order.getString("notificationId"));
				}
				String lid = lids.getString(order.getString("productId"), null);
				// Canceled orders send nothing; refunded ones send PAYMENT_REFUNDED.
				PurchaseState state = PurchaseState.values()[order.getInt("purchaseState")];
				if(lid != null && state != PurchaseState.CANCELED){
					Intent intent = new Intent("com.ralmetia.iap.PAYMENT_STATUS")
							.putExtra("com.ralmetia.iap.lid", lid)
							.putExtra("com.ralmetia.iap.payment", state == PurchaseState.PURCHASED
									? MCloudContent.PAYMENT_OK : MCloudContent.PAYMENT_REFUNDED)
							.putExtra("com.ralmetia.iap.name", MCloudContent.getLicName(lid));
					// Limits the broadcast to this app.
					intent.setPackage(context.getPackageName());
					context.sendBroadcast(intent);
				}
			}
			if(!notifyIds.isEmpty()){
				Bundle request = request("CONFIRM_NOTIFICATIONS");
				request.putStringArray("NOTIFY_IDS", notifyIds.toArray(new String[0]));
				send(request);
			}
		}catch(Exception e){
			Log.w("MCLOUD", "purchase data not verified: " + e);
		}
	}

	private void storeAndSend(PendingPurchase purchase){
		ContentValues cv = new ContentValues();
		int pin = 0;
		// A pin from 1000 to 9999 is made only when the server gave no code.
		if(purchase.code == null || purchase.code.equals("")){
			pin = 1000 + new Random().nextInt(9000);
			cv.put("pin", Integer.valueOf(pin));
		}
		// A positive id overwrites that row through replace; otherwise a new row is made.
		if(purchase.id > 0){
			cv.put("id", Long.valueOf(purchase.id));
		}
		cv.put("lid", purchase.lid);
		cv.put("shortcode", purchase.shortcode);
		cv.put("code", purchase.code);
		cv.put("txid", purchase.txid);
		cv.put("status", Integer.valueOf(3));
		cv.put("time", Long.valueOf(System.currentTimeMillis() / 1000L));
		cv.put("type", Integer.valueOf(MCloudContent.licenseStatus));
		SQLiteDatabase db = new PurchaseDbHelper(this).getWritableDatabase();
		// The row id identifies this SMS's sent report.
		long id = db.replace("purchase", null, cv);
		db.close();
		sendSms(id, purchase.shortcode, purchase.code, pin);
	}

	private void resend(long id){
		SQLiteDatabase db = new PurchaseDbHelper(this).getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT shortcode, code, pin FROM purchase WHERE id=?",
				new String[]{Long.toString(id)});
		// An unknown id sends nothing and gets no reply.
		if(cursor.moveToFirst()){
			sendSms(id, cursor.getString(0), cursor.getString(1), cursor.getInt(2));
		}
		cursor.close();
		db.close();
	}

	// shortcode is "1|number|body"; without the server's code the body carries pin ^ 1337
	private void sendSms(long id, String shortcode, String code, int pin){
		// Example: "1|12345|PAY X" sends "PAY X" to 12345; the pin is appended when there is no
		// code.
		String[] parts = shortcode.split("\\|");
		String body = parts[parts.length - 1];
		if(code == null || code.equals("")){
			body += " " + (pin ^ 1337);
		}
		// The row id is the request code, so each row's PendingIntent stays distinct.
		PendingIntent sent = PendingIntent.getBroadcast(this, (int)id,
				new Intent(SMS_SENT).setPackage(getPackageName()).putExtra(MCloudActivity.EXTRA_REQUEST_ID, id),
				PendingIntent.FLAG_IMMUTABLE);
		try{
			SmsManager.getDefault().sendTextMessage(parts[parts.length - 2], null, body, sent, null);
		}catch(Exception e){
			// The row stays at status 3 and can be sent again with the resms action.
			reply(2);
		}
	}

	private static void reply(int what){
		// With no payment activity open, the reply is dropped.
		if(replyMessenger != null){
			try{
				replyMessenger.send(Message.obtain(null, what));
			}catch(RemoteException e){
				Log.w("MCLOUD", "payment activity gone");
			}
		}
	}

	// Rows confirmed to status 5 are finished with the server: checkout with their "beginUrl txid"
	private void checkoutConfirmed(){
		SQLiteDatabase db = new PurchaseDbHelper(this).getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT id, txid FROM purchase WHERE status=5", null);
		while(cursor.moveToNext()){
			// txid is stored as "beginUrl txid", giving serverUrl + beginUrl + "checkout?txid=" +
			// txid.
			String[] txid = cursor.getString(1).split(" ");
			new HttpRequestTask(checkouts).enqueue(MCloudContent.serverUrl + txid[0] + "checkout?txid="
					+ txid[1] + "&act=ok&version=2", cursor.getInt(0));
		}
		cursor.close();
		db.close();
	}

	@Override
	public final void onCreate(){
		super.onCreate();
		// Registered for the service's lifetime and removed in onDestroy.
		registerReceiver(smsSent, new IntentFilter(SMS_SENT));
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId){
		String action = intent.getAction();
		if("com.ralmetia.iap.sms".equals(action)){
			storeAndSend((PendingPurchase)intent.getSerializableExtra("com.ralmetia.iap.pdata"));
		}else if("com.ralmetia.iap.resms".equals(action)){
			resend(intent.getLongExtra(MCloudActivity.EXTRA_REQUEST_ID, 0));
		}else if(MCloudActivity.ENTER_PIN_ACTION.equals(action)){
			checkoutConfirmed();
		}else if("com.android.vending.billing.RESPONSE_CODE".equals(action)){
			// An unknown request id yields null, which answer ignores.
			answer(sentRequests.remove(intent.getLongExtra("request_id", -1)),
					ResponseCode.valueOf(intent.getIntExtra("response_code", 6)));
		}else if("com.ralmetia.iap.GET_PURCHASE_INFORMATION".equals(action)){
			Bundle request = request("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", nonce());
			request.putStringArray("NOTIFY_IDS", new String[]{intent.getStringExtra("notification_id")});
			send(request);
		}else if("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)){
			purchaseStateChanged(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public final void onDestroy(){
		unregisterReceiver(smsSent);
		// Releases the Play binding if this instance made one.
		unbind();
		super.onDestroy();
	}

	@Override
	public final IBinder onBind(Intent intent){
		return null;
	}
}
