/*
 * Stand-in for Google Play's in-app billing service (not part of this project): a binder
 * implementing com.ralmetia.iap.IBundleService that answers the billing requests and sends
 * Play's broadcasts to the app. It says billing is supported; a purchase request is answered with
 * PURCHASE_INTENT, a PendingIntent for Play's checkout screen (CheckoutActivity), where every
 * purchase ends unpaid (user canceled). Tests and the start bind it for BIND_ACTION in PLAY_PACKAGE.
 * Only a test may give it a signing key (setKey): then purchases succeed and their purchase data is
 * signed with that key.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.util.Base64;

import com.ralmetia.iap.IBundleService;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MarketBillingService extends Binder implements IBundleService {

    public static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String PLAY_PACKAGE = "com.android.vending";

    private static PrivateKey signingKey;
    private static long nextId = 1;
    // Play's one running service, through which its checkout screen buys
    static MarketBillingService running;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<JSONObject> orders = new ArrayList<JSONObject>();

    public MarketBillingService(Context context) {
        this.context = context;
        attachInterface(this, IBundleService.class.getName());
        running = this;
    }

    /** Tests only: null (the default) leaves every purchase unpaid. */
    public static void setKey(PrivateKey key) {
        signingKey = key;
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return this;
    }

    @Override
    public Binder asBinder() {
        return this;
    }

    @Override
    public Bundle sendRequest(Bundle request) {
        String kind = request.getString("BILLING_REQUEST");
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        long requestId = nextId++;
        answer.putLong("REQUEST_ID", requestId);
        try {
            if ("REQUEST_PURCHASE".equals(kind)) {
                Intent checkout = new Intent(context, CheckoutActivity.class).putExtras(request)
                        .putExtra("REQUEST_ID", requestId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                answer.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, (int) requestId,
                        checkout, PendingIntent.FLAG_IMMUTABLE));
            } else if ("GET_PURCHASE_INFORMATION".equals(kind)) {
                String[] ids = request.getStringArray("NOTIFY_IDS");
                JSONArray found = new JSONArray();
                for (JSONObject order : orders)
                    for (String id : ids)
                        if (id.equals(order.getString("notificationId")))
                            found.put(order);
                sendPurchases(request.getLong("NONCE"), found);
                sendResponse(requestId, 0);
            } else if ("RESTORE_TRANSACTIONS".equals(kind)) {
                sendPurchases(request.getLong("NONCE"), new JSONArray(orders));
                sendResponse(requestId, 0);
            }
        } catch (Exception e) {
            answer.putInt("RESPONSE_CODE", 6);
        }
        return answer;
    }

    /** The checkout's end: unpaid (user canceled) without a key, else the order is bought and notified. */
    void checkout(Bundle request) throws Exception {
        long requestId = request.getLong("REQUEST_ID");
        if (signingKey == null) {
            sendResponse(requestId, 1);
            return;
        }
        JSONObject order = new JSONObject()
                .put("notificationId", "n" + requestId)
                .put("orderId", "order" + requestId)
                .put("packageName", request.getString("PACKAGE_NAME"))
                .put("productId", request.getString("ITEM_ID"))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
        orders.add(order);
        sendResponse(requestId, 0);
        send(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
                .putExtra("notification_id", order.getString("notificationId")));
    }

    private void sendResponse(long requestId, int code) {
        send(new Intent("com.android.vending.billing.RESPONSE_CODE")
                .putExtra("request_id", requestId).putExtra("response_code", code));
    }

    private void sendPurchases(long nonce, JSONArray found) throws Exception {
        if (found.length() == 0)
            return;
        String data = new JSONObject().put("nonce", nonce).put("orders", found).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signingKey);
        signature.update(data.getBytes("UTF-8"));
        send(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", data)
                .putExtra("inapp_signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP)));
    }

    private void send(final Intent intent) {
        intent.setPackage(context.getPackageName());
        main.post(new Runnable() {
            public void run() {
                context.sendBroadcast(intent);
            }
        });
    }
}
