/*
 * Routes incoming broadcasts: received SMS are matched against pending purchase rows to confirm
 * premium-SMS payments, and Play billing broadcasts either go to a receiver class named in the
 * receiverClass preference or are forwarded as explicit intents to MCloudService. On an SMS match
 * the purchase row is updated or deleted, and a PAYMENT_STATUS broadcast is sent inside the app.
 * If the matched row had a transaction id, the service is also started. Whenever receiverClass is
 * set, the three billing branches never run.
 */
package com.ralmetia.iap;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

public final class MCloudReceiver extends BroadcastReceiver {
    /**
     * Only purchase rows with status 2, 4 or 6 are considered, and each SMS part is tested against
     * every such row until one matches both sender and code.
     */
    private static void handleSmsPayment(Context context, Bundle bundle) {
    	if (bundle != null) {
    		SQLiteDatabase db = new PurchaseDbHelper(context).getWritableDatabase();
            String mySql = "SELECT id, lid, pin, shortcode, code, txid FROM purchase WHERE status=4 OR status=2 OR status=6";
            Cursor cursor = db.rawQuery(mySql, null);
            if (cursor.getCount() == 0) {
            	cursor.close();
            	db.close();
            } else {
            	boolean mCloudSms = false;
        		long smsId = 0;
        		String lid = null;
        		String txid = null;
        		
        		// Each PDU is decoded separately, and break leaves only the row loop, so a later
        		// part that also matches replaces the earlier match.
        		Object[] pdus = (Object[]) bundle.get("pdus");
        	    SmsMessage[] messages = new SmsMessage[pdus.length];
        	    String sender;
        	    String smsBody;
        	    for (int t=0; t<messages.length; t++) {
        	    	messages[t] = SmsMessage.createFromPdu((byte[]) pdus[t]);
            		sender = messages[t].getOriginatingAddress();
            		smsBody = messages[t].getMessageBody();
            		
            		if (sender != null && smsBody != null) {
                		// The cursor is rewound for every message, because the previous scan left
                		// it after the last row or on the matched row.
                		cursor.moveToFirst();
                    	
                    	while (! cursor.isAfterLast()) {
            				int pin = cursor.getInt(2);
            				String code = cursor.getString(4);
            				// With no stored code, the expected text is the pin XORed with a fixed
            				// constant and written in decimal.
            				if (code == null || code.equals("")) {
            					code = Integer.toString((pin ^ 1337));
            				}
            	    		String shortCode = cursor.getString(3);
            	    		// The expected sender comes from the stored short code. With a '*' it
            	    		// is the part after the first '*' ("x*y*z" gives "y"). Otherwise it is
            	    		// the second-to-last '|' field ("a|b|c" gives "b").
            	    		String[] shortCodeParts = shortCode.split("\\*");
            	    		String senderShort;
            	    		if (shortCodeParts.length == 1) {
            	                String[] parts = shortCode.split("\\|");
            	                senderShort = parts[parts.length - 2];
            	    		} else {
                	    		senderShort = shortCodeParts[1];
            	    		}
            				// The check uses contains, so the code may appear anywhere in the
            				// message body.
            				if (sender.equals(senderShort) && smsBody.contains(code)) {
            					smsId = cursor.getLong(0);
            					lid = cursor.getString(1);
            					txid = cursor.getString(5);
            					mCloudSms = true;
            					break;
            				} else {
            					cursor.moveToNext();
            				}
            			}
                	}
            	}
        		cursor.close(); // Close cursor connection
        		
	    		if (! mCloudSms) { // mCloud sms not found
	    			db.close(); // Close database connection
	    		} else {
	    			// A row with a transaction id is kept with status 5 so the service can follow
	    			// up on it, and a row without one is removed.
	    			if (txid != null) {
	    				ContentValues values = new ContentValues();
	    				values.put("status", 5);
	    				db.update("purchase", values, "id = ?", new String[] {String.valueOf(smsId)});
	    			} else {
	    				db.delete("purchase", "id = ?", new String[] {String.valueOf(smsId)});
	    			}
	    			db.close(); // Close DB connection
	    			// The name extra is null when lid is not found in the stored license list.
	    			Intent intent = new Intent("com.ralmetia.iap.PAYMENT_STATUS")
	    			.putExtra("com.ralmetia.iap.lid", lid)
	    			.putExtra("com.ralmetia.iap.payment", MCloudContent.PAYMENT_OK)
	    			.putExtra("com.ralmetia.iap.name", MCloudContent.getLicName(lid));
	    			// Restricts delivery to receivers inside this app's package.
	    			intent.setPackage(context.getPackageName());
	    			context.sendBroadcast(intent);
	    			if (txid != null) {
	    				Intent sIntent = new Intent(context, MCloudService.class);
	    				sIntent.setAction("com.ralmetia.iap.pin"); // Read pin sms after sms reception was confirmed
	            		context.startService(sIntent);
	    			}
	    		}
            }
    	}
    }

    // While the game runs, Play's broadcasts are its own: handed on to the receiver the launcher names
    private static boolean handOn(Context context, Intent intent) {
        // An empty or missing class name means no delegation, so onReceive falls through to its
        // own billing handling.
        String receiverClass = context.getSharedPreferences("com.ralmetia.iap.google.settings", Context.MODE_PRIVATE).getString("receiverClass", "");
        if (receiverClass.equals("")) {
            return false;
        }
        try {
            ((BroadcastReceiver) Class.forName(receiverClass).newInstance()).onReceive(context, intent);
        } catch (Exception e) {
            Log.w("MCloudReceiver", "no receiver " + receiverClass);
        }
        // Returns true even when loading the class fails, so a stored but unloadable name still
        // stops the billing branches.
        return true;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
    	Log.d("MCLOUD", "Receiver1");
        String action = intent.getAction();
        Log.d("MCLOUD", "Receive action: " + action);
        // The SMS check comes first, so SMS broadcasts are never handed on.
        if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
        	Bundle bundle = intent.getExtras();
        	handleSmsPayment(context, bundle);
        } else if (handOn(context, intent)) {
            Log.i("MCloudReceiver", "handed on: " + action);
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            // The signed data and signature are copied unchanged into an explicit intent for
            // MCloudService.
            Intent newIntent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
            newIntent.setClass(context, MCloudService.class);
            newIntent.putExtra("inapp_signed_data", signedData);
            newIntent.putExtra("inapp_signature", signature);
            context.startService(newIntent);
        } else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            Log.i("MCloudReceiver", "notifyId: " + notifyId);
            Intent newIntent = new Intent("com.ralmetia.iap.GET_PURCHASE_INFORMATION");
            newIntent.setClass(context, MCloudService.class);
            newIntent.putExtra("notification_id", notifyId);
            context.startService(newIntent);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // Missing extras default to -1 and to RESULT_ERROR's ordinal, so the service receives
            // an error rather than a success.
            long requestId = intent.getLongExtra("request_id", -1);
            int responseCodeIndex = intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal());
            Intent newIntent = new Intent("com.android.vending.billing.RESPONSE_CODE");
            newIntent.setClass(context, MCloudService.class);
            newIntent.putExtra("request_id", requestId);
            newIntent.putExtra("response_code", responseCodeIndex);
            context.startService(newIntent);
        } else {
            Log.w("MCloudReceiver", "unexpected action: " + action);
        }
    }
}
