/*
 * Drives Play billing through request objects. Each request builds its bundle; runRequest either
 * sends it at once or binds Play and queues it until onServiceConnected drains the queue. Play's
 * immediate answer goes to answered and may carry a checkout intent. The later RESPONSE_CODE
 * broadcast is matched by request id through a static map. Notify and purchase-state broadcasts
 * start follow-up requests: fetching purchase information, then confirming notifications after the
 * orders are reported.
 */
package com.quanenia.minininjasmobile;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.quanenia.minininjasmobile.Consts.PurchaseState;
import com.quanenia.minininjasmobile.Consts.ResponseCode;
import com.ralmetia.iap.IBundleService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Talks to Google Play's billing service: binds it, sends the requests and handles the
 * broadcasts that BillingReceiver hands on. Results reach the observer through ResponseHandler.
 */
public class BillingService extends Service implements ServiceConnection {
    private static final String TAG = "BillingService";

    /**
     * Non-null only between a connection and a disconnect or RemoteException; while it is null,
     * requests go through a bind.
     */
    private IBundleService mService;
    /** Requests waiting for the connection to Play. */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    /** Sent requests by Play's request id, waiting for their RESPONSE_CODE broadcast (which may reach another instance). */
    private static final Map<Long, BillingRequest> mSentRequests = new ConcurrentHashMap<Long, BillingRequest>();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Play's id of the last request sent, negative when none or when Play refused it. */
    public long lastRequestId = -1;

    /**
     * Subclasses supply the bundle and override only the hooks they need; the base hooks do
     * nothing.
     */
    abstract class BillingRequest {

        /** The request's bundle for Play. */
        abstract Bundle request();

        /** Play's immediate answer. */
        void answered(ResponseCode responseCode) {
        }

        /** Play's RESPONSE_CODE broadcast for this request. */
        void responseCodeReceived(ResponseCode responseCode) {
        }

        /** Sends the request now, or once Play is bound; false when it cannot be sent. */
        boolean runRequest() {
            if (mService != null) {
                return runIfConnected();
            }
            // Each call made while unbound asks to bind again; a successful bind only queues the
            // request, and the send happens later in onServiceConnected.
            if (bindService(new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
                    BillingService.this, Context.BIND_AUTO_CREATE)) {
                mPendingRequests.add(this);
                return true;
            }
            Log.e(TAG, "could not bind to the billing service");
            return false;
        }

        boolean runIfConnected() {
            try {
                Bundle response = mService.sendRequest(request());
                // A missing code defaults to RESULT_ERROR's ordinal, so it maps back to
                // RESULT_ERROR.
                ResponseCode responseCode = ResponseCode.valueOf(response.getInt(
                        Consts.BILLING_RESPONSE_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal()));
                // A request id is kept only for RESULT_OK. Example: RESULT_USER_CANCELED gives -1,
                // so nothing is stored and no broadcast can be matched.
                lastRequestId = responseCode == ResponseCode.RESULT_OK
                        ? response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1) : -1;
                if (lastRequestId >= 0) {
                    // The map is static so that a RESPONSE_CODE broadcast handled by another
                    // instance, started through BillingReceiver, still finds the request.
                    mSentRequests.put(lastRequestId, this);
                }
                answered(responseCode);
                PendingIntent checkout = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
                if (checkout != null) {
                    // Opening the checkout is posted to the observer's thread; it is dropped when
                    // no observer is registered.
                    ResponseHandler.buyPageIntentResponse(checkout, new Intent());
                }
                return true;
            } catch (RemoteException e) {
                Log.w(TAG, "billing service gone", e);
                // Clearing the binder makes the next runRequest bind again.
                mService = null;
                lastRequestId = -1;
                return false;
            }
        }

        /**
         * Every request carries API version 1 and this app's package name.
         */
        Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST, method);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
            return request;
        }
    }

    /**
     * Reports only Play's immediate answer; RESULT_OK means supported.
     */
    class CheckBillingSupported extends BillingRequest {
        private final String mType;

        CheckBillingSupported(String type) {
            mType = type;
        }

        Bundle request() {
            return makeRequestBundle("CHECK_BILLING_SUPPORTED");
        }

        @Override
        void answered(ResponseCode responseCode) {
            ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK, mType);
        }
    }

    /**
     * The fields are public so the observer can tell which product a response concerns.
     */
    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        Bundle request() {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            if (mDeveloperPayload != null) {
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
            return request;
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /**
     * A fresh random nonce is sent with each restore request.
     */
    public class RestoreTransactions extends BillingRequest {
        Bundle request() {
            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
            return request;
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /**
     * Sent for each IN_APP_NOTIFY; its result arrives later as a PURCHASE_STATE_CHANGED broadcast.
     */
    class GetPurchaseInformation extends BillingRequest {
        private final String[] mNotifyIds;

        GetPurchaseInformation(String[] notifyIds) {
            mNotifyIds = notifyIds;
        }

        Bundle request() {
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return request;
        }
    }

    class ConfirmNotifications extends BillingRequest {
        private final String[] mNotifyIds;

        ConfirmNotifications(String[] notifyIds) {
            mNotifyIds = notifyIds;
        }

        Bundle request() {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return request;
        }
    }

    /**
     * Lets an instance made with new, rather than started by Android, bind and read the package
     * name through the given context.
     */
    public void setContext(Context context) {
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleCommand(intent);
        }
        // Each broadcast is handled in full within this call, so Android is not asked to restart
        // the service.
        return START_NOT_STICKY;
    }

    /** Handles a broadcast from Play, handed on by BillingReceiver. */
    void handleCommand(Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "handleCommand " + action);
        if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            // A missing id becomes -1, which is never stored, so the broadcast is ignored.
            BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
            if (request != null) {
                request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra(
                        Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
            }
        } else if (Consts.ACTION_NOTIFY.equals(action)) {
            // Each notification is fetched on its own, as a one-element id array.
            new GetPurchaseInformation(new String[] {intent.getStringExtra(Consts.NOTIFICATION_ID)}).runRequest();
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
        }
    }

    /** Reports each order of Play's purchase data, then confirms their notifications. */
    private void purchaseStateChanged(String signedData) {
        ArrayList<String> notifyIds = new ArrayList<String>();
        try {
            // A missing orders array skips the loop, and nothing is confirmed.
            JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                if (order.has("notificationId")) {
                    notifyIds.add(order.getString("notificationId"));
                }
                // An unknown state number becomes CANCELED, a missing purchase time becomes 0, and
                // a missing payload is passed as null.
                ResponseHandler.purchaseResponse(PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.getString("productId"), order.optLong("purchaseTime"),
                        order.has("developerPayload") ? order.getString("developerPayload") : null);
            }
        } catch (JSONException e) {
            // Orders reported before the error stay reported, and their collected notification ids
            // are still confirmed below.
            Log.e(TAG, "unreadable purchase data", e);
        }
        if (!notifyIds.isEmpty()) {
            new ConfirmNotifications(notifyIds.toArray(new String[0])).runRequest();
        }
    }

    public boolean checkBillingSupported() {
        // The type is null here.
        return new CheckBillingSupported(null).runRequest();
    }

    public boolean checkBillingSupported(String type) {
        return new CheckBillingSupported(type).runRequest();
    }

    /** Asks Play to buy productId; type is the item kind, in-app in this protocol version. */
    public boolean requestPurchase(String productId, String type, String developerPayload) {
        // type is not used; only the product and payload are sent.
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d(TAG, "billing service connected");
        mService = (IBundleService) binder.queryLocalInterface(IBundleService.class.getName());
        BillingRequest request;
        // Queued requests are sent in the order they were added.
        while ((request = mPendingRequests.poll()) != null) {
            request.runIfConnected();
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        Log.w(TAG, "billing service disconnected");
        // The next runRequest will bind again.
        mService = null;
    }
}
