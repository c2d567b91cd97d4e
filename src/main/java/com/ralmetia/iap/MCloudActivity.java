/*
 * Runs one purchase, promo-code, PIN-activation, licence-check or points session as an activity
 * made only of dialogs, and ends it with a result code. The flow comes from the action-type extra
 * and from rows in the local purchase table. resumeFlow runs on every resume and picks the next
 * step from dialogType, purchaseType and those rows, often by sending a request through
 * HttpRequestTask. handleServerAnswer parses each JSON reply into a display vector and an options
 * vector, then shows the next dialog, writes purchase rows or broadcasts PAYMENT_STATUS to the
 * app's own package. onClick and onCancel turn the user's choices into further requests, dialog
 * changes or finish. Dialog texts, adapters, countdown and input state live in static fields so a
 * recreated instance can rebuild its dialogs, while the request task is handed across
 * configuration changes through the non-configuration instance.
 */
package com.ralmetia.iap;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ralmetia.iap.tapjoy.TapjoyNotifier;
import com.ralmetia.iap.tapjoy.TapjoySpendPointsNotifier;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity listens to its own dialogs' buttons and cancels and receives both points-service
 * callback interfaces. Every handler therefore reads the single dialogType field to tell which
 * dialog or step an event belongs to.
 */
public class MCloudActivity extends Activity
		implements DialogInterface.OnCancelListener,
				   DialogInterface.OnClickListener,
				   TapjoyNotifier, TapjoySpendPointsNotifier {
	/**
	 * Intent extra holding one of the TYPE_* values; onCreate replaces the default purchaseType
	 * only when the extra is non-zero.
	 */
	final static String EXTRA_ACTION_TYPE = "com.ralmetia.iap.type";
	/**
	 * Service action sent after a PIN matches a row that has a txid, and by resumeFlow whenever
	 * status-5 rows exist.
	 */
	final static String ENTER_PIN_ACTION = "com.ralmetia.iap.pin";
	/**
	 * Extra that passes the purchase row id to MCloudService when an SMS purchase with no stored
	 * server URL is resumed.
	 */
	final static String EXTRA_REQUEST_ID = "com.ralmetia.iap.id";

	/**
	 * Dialog ids for showDialog. onPrepareDialog copies the id being shown into dialogType, and
	 * onClick and onCancel switch on that id.
	 */
	final static int DIALOG_LICENSE_EULA = 1;
	final static int DIALOG_SMS_SEND_WAIT = 2;
	final static int DIALOG_CONFIG_ERROR = 5;
	final static int DIALOG_REQUEST_PROBLEM = 6;
	final static int DIALOG_OPERATOR_NOT_SUPPORTED = 7;
	final static int DIALOG_SMS_SEND_ERROR = 8;
	final static int DIALOG_CHECK_NETWORK = 10;
	final static int DIALOG_BILLING_CHOICES = 11;
	final static int DIALOG_PAYMENT_CANCELLED = 12;
	final static int DIALOG_DAY_LIMIT = 13;
	final static int DIALOG_GLOBAL_LIMIT = 14;
	final static int DIALOG_PROCESSING_BILLING = 15;
	final static int DIALOG_PAYMENT_COMPLETE = 16;
	final static int DIALOG_ACTIVATION_CODE = 17;
	final static int DIALOG_PROCESSING_PAYMENT = 18;
	final static int DIALOG_RESUME_PAYMENT = 19;
	final static int DIALOG_SELECT_OPTION = 20;
	final static int DIALOG_SERVER_NOT_RESPONDING = 22;
	final static int DIALOG_PAYMENT_PENDING = 23;
	final static int DIALOG_BILLING_SELECT = 24;
	final static int DIALOG_CONNECTION_RETRY = 25;
	final static int DIALOG_TAPJOY_ERROR = 26;
	final static int DIALOG_TAPJOY = 27;
	final static int DIALOG_GOOGLE_ERROR = 28;

	// dialogType values that are not dialogs
	final static int STATE_WAP_OPENED = 21;
	/**
	 * Set just before control passes to Google billing or the offers screen, so that the next
	 * resumeFlow finishes with -4 instead of starting another step.
	 */
	final static int STATE_FINISHING = 100;

	/**
	 * Flow kinds taken from EXTRA_ACTION_TYPE. startBeginRequest also forces TYPE_LICENSE, and so
	 * does declining a PIN.
	 */
	final static int TYPE_LICENSE = 1;
	final static int TYPE_WAP_REQUEST = 3;
	final static int TYPE_PROMO_REQUEST = 4;
	final static int TYPE_CHECK_REQUEST = 5;
	final static int TYPE_ACTIVATE_PIN = 6;
	final static int TYPE_TAPJOY_REQUEST = 7;

	/**
	 * Server step the current request belongs to. handleServerAnswer gives REQUEST_BEGIN its own
	 * branch, and it treats a completed state under REQUEST_BILLING_DATA differently from other
	 * completions.
	 */
	private static final int REQUEST_BILLING_DATA = 1;
	private static final int REQUEST_BEGIN = 2;
	private static final int REQUEST_CHECKOUT = 3;

	/**
	 * XORed with the number the user types, and the result is matched against the pin column of
	 * the purchase table.
	 */
	private final static int CRYPT_KEY = 0x539;

	/**
	 * State of the code-input dialog. inputMaxLength and inputType come from the server's limit
	 * and keyboard options, and inputText keeps typed text across recreation. submitEnteredCode
	 * and the negative button reset all three.
	 */
	static EditText inputField;
	private static int inputMaxLength;
	private static int inputType;
	private static String inputText;
	/**
	 * URL re-sent by the button of the connection-retry dialog.
	 */
	static String pendingUrl;
	/**
	 * Texts for the next dialog built by onCreateDialog. They are static, so they outlive the
	 * activity instance and a recreated instance can rebuild the same dialog.
	 */
	static String dialogTitle = null;
	static String dialogMessage = null;
	static String positiveButton = null;
	static String negativeButton = null;
	/**
	 * True while the flow waits for connectivity; registerNetworkReceiver registers nothing unless
	 * it is set.
	 */
	static boolean waitingForNetwork = false;
	/**
	 * Progress bar of the processing-billing dialog. It is nulled in onPause and whenever a
	 * complete or cancel answer removes that dialog.
	 */
	static ProgressBar progressBar = null;
	/**
	 * billingAdapter backs both the server's select-option list and the billing-method list.
	 * optionsAdapter backs the choice list inside DIALOG_BILLING_CHOICES.
	 */
	static ItemAdapter billingAdapter = null;
	static ItemAdapter optionsAdapter = null;
	/**
	 * Dialog most recently prepared. It is nulled for the processing-billing dialog, after a WAP
	 * URL opens, on the points dialog's button and in onDestroy, and resumeFlow re-requests points
	 * only while it is null.
	 */
	static Dialog currentDialog = null;
	/**
	 * timerRunning keeps timeoutTick from being posted twice. waitTime is only filled while it is
	 * zero and is saved with the instance state.
	 */
	static boolean timerRunning = false;
	static int waitTime = 0;
	/**
	 * Taken from the server's max_time option; a non-zero value makes the processing-billing
	 * dialog show a progress bar with this maximum.
	 */
	private static int maxTime = 0;

	// Tapjoy API
	private static String pointsCurrency = "";
	/**
	 * Results of the latest points callback, read when the points dialogs are built.
	 * pointsErrorKind 0 means reading the balance failed and 1 means spending failed, which
	 * decides what the retry button does.
	 */
	private static int pointsValue = 0;
	private static String pointsError = "";
	private static boolean spendMode = false;
	private static int pointsErrorKind = 0;

	/**
	 * Row id in the purchase table for the current purchase. It is set when handleServerAnswer
	 * inserts the row, or when resumeFlow or a PIN lookup finds one.
	 */
	long purchaseId;
	PurchaseHelper billingManager;
	/**
	 * Object kept from the previous instance by onRetainNonConfigurationInstance;
	 * onRestoreInstanceState casts it back to the request task.
	 */
	private Object savedState;
	/**
	 * Licence ids to check, taken from the check extra and joined with commas into the check
	 * request.
	 */
	private String[] checkIds;
	private Handler handler;
	/**
	 * Status column of the unfinished row found by resumeFlow. Status 4 leads to the PIN flow and
	 * any other status to the resume dialog.
	 */
	private int paymentStatus;
	/**
	 * txid and beginUrl come from the server's begin answer, and every checkout URL is built from
	 * the two. txidSuffix is the optional third token of a stored row and is appended straight
	 * after txid.
	 */
	String txid;
	private String txidSuffix;
	/**
	 * Updated through phoneListener. The SMS step refuses to start the service while this is below
	 * 4.
	 */
	int signalStrength;
	String lid;
	String googleId;
	/**
	 * Points price of the licence, loaded only when the billing-select dialog is built. It stays
	 * zero until then, which lets resumeFlow show that dialog only once.
	 */
	private int lidPoints;
	String beginUrl;
	private String eulaUrl = null;
	String serverAnswer = null;
	HttpRequestTask requestTask = null;
	/**
	 * purchaseType holds a TYPE_* value and requestStatus a REQUEST_* value; both are saved with
	 * the instance state.
	 */
	int purchaseType = 0;
	int requestStatus = 0;
	StringResources strings = null;
	private PurchaseResultListener billingCallback = null;
	BroadcastReceiver wifiReceiver = null;
	boolean purchaseAborted = false;
	/**
	 * Id of the last dialog prepared, or STATE_WAP_OPENED or STATE_FINISHING, or 0 when idle.
	 * resumeFlow starts a new step only when it is 0.
	 */
	int dialogType = 0;
	/**
	 * Receives HTTP results and, through MCloudService.replyMessenger, the service's replies.
	 */
	final Handler requestHandler = new MessageHandler(this);
	final Handler timerHandler = new Handler();
	final Runnable timeoutTick = new CountdownRunnable(this);
	/**
	 * Registered for signal-strength updates in onCreate; these updates feed signalStrength.
	 */
	private final PhoneStateListener phoneListener = new SignalListener(this);
	/**
	 * Created on the main thread together with the activity. The points callbacks only store
	 * values and post pointsUpdater here, so their dialog work runs on the main thread.
	 */
	private Handler pointsHandler = new Handler();
	private Runnable pointsUpdater = new ReconnectRunnable(this);
	/**
	 * Zero after a successful spend, otherwise the points dialog to show; handlePointsResult reads
	 * it.
	 */
	int pointsDialogId = 0;

	static BroadcastReceiver noReceiver() {
		return null;
	}

	static MCloudContent passContent(MCloudContent content) {
		return content;
	}

	/**
	 * Builds a message dialog with one OK button. Both the button and a back-press come back to
	 * this activity, which acts on dialogType; callers pass a null title when they want no header.
	 */
	private StyledDialog buildDialog(String title, String message) {
		StyledDialog errorDialog = new StyledDialog(this);
		errorDialog.addMessage(title);
		errorDialog.setMessage(message);
		errorDialog.addDivider();
		errorDialog.addButtons(strings.getString("ok"), this, null, null, null, null);
		errorDialog.setOnCancelListener(this);
		return errorDialog;
	}

	/**
	 * Turns the reply's options array into a vector of three-field string arrays: name, value, and
	 * a flag that is "1" only for labels. For example, {"_name":"timeout","_value":"30"} becomes
	 * {"time_out","30","0"}. Some options are consumed instead of listed: uid is saved as the
	 * token, limit and keyboard set the input statics, and named lid entries go to syncLicenses.
	 */
	protected static Vector parseOptions(JSONObject answer) {
		Vector optionsVector = null;
		try {
			Vector storeList = new Vector();
			optionsVector = new Vector();
			// If "options" is absent, opt returns null and the loop throws, so the whole method
			// returns null.
			JSONArray optionsArray = (JSONArray)answer.opt("options");
			for (int i = 0; i < optionsArray.length(); i++) {
				String optionName = (optionsArray.getJSONObject(i)).getString("_name");
				if (optionName.equals("select_variant")) {
					// A select_variant produces two entries, its value and then its label. Callers
					// pair them by collecting values and labels into separate vectors in the same
					// order.
					String option[] = {
							"select_option",
							(optionsArray.getJSONObject(i)).getString("_value"),
							"0"};
					optionsVector.addElement(option);
					String text[] = {
							"label",
							(optionsArray.getJSONObject(i)).getString("label"),
							"1"};
					optionsVector.addElement(text);
				} else if (optionName.equals("timeout")) {
					String option[] = {
							"time_out",
							(optionsArray.getJSONObject(i)).getString("_value"),
							"0"};
					optionsVector.addElement(option);
				} else if (optionName.equals("lid")) {
					// A lid entry without a name is listed for the completion handlers. A named
					// one becomes a ten-field store record instead.
					JSONObject lic = optionsArray.getJSONObject(i);
					if (!lic.has("name")) {
						String option[] = {
								"lid",
								lic.getString("_value"),
								"0"};
						optionsVector.addElement(option);
					} else {
						String[] opt = new String[10];
						opt[0] = lic.getString("_value");
						opt[1] = lic.getString("name");
						opt[2] = lic.getString("kind");
						if (lic.getBoolean("downloadable"))
							opt[3] = "true";
						else
							opt[3] = "false";
						// Limit fields are stored as pipe-joined text. A day_limit of 3 gives
						// "todayDate|3|0", and a credit_limit of 50 gives "50|0".
						opt[4] = MCloudContent.getTodayDate() + '|' +
								Integer.toString(lic.getInt("day_limit")) + "|0";
						opt[5] = Integer.toString(lic.getInt("credit_limit")) + "|0";
						opt[6] = lic.getString("price");
						opt[7] = lic.getString("net_price");
						opt[8] = lic.getString("sms");
						opt[9] = "";

						storeList.addElement(opt);
					}
				} else if (optionName.equals("uid")) {
					String uid = (optionsArray.getJSONObject(i)).getString("_value");
					// The saved token is later appended to requests as &uid=.
					MCloudContent.saveToken(uid);
				} else if (optionName.equals("limit")) {
					// Neither limit nor keyboard is added to the vector. They change how the next
					// code-input dialog is built.
					inputMaxLength = (optionsArray.getJSONObject(i)).getInt("_value");
				} else if (optionName.equals("keyboard")) {
					inputType = (optionsArray.getJSONObject(i)).getInt("_value");
				} else {
					String option[] = {
							optionName,
							(optionsArray.getJSONObject(i)).getString("_value"), "0"};
					optionsVector.addElement(option);
				}
			}
			// Records are synced once, after the loop, and only when at least one named lid was
			// seen.
			if (storeList.size() > 0)
				MCloudContent.syncLicenses(storeList);
		} catch (Throwable e) {
			// Any failure, including a missing field or a wrong type, discards the partial result.
			// handleServerAnswer then fails on the null and shows the server-not-responding
			// dialog.
			optionsVector = null;
		}
		return optionsVector;
	}

	/**
	 * Asks the billing service to restore transactions, but only when billing is active and the
	 * private preference "x" is false or absent.
	 */
	final void restorePurchases() {
		if ((billingManager != null) &&
				(getPreferences(Context.MODE_PRIVATE).getBoolean("x",
				false) == false))
			billingManager.service.restoreTransactions();
	}

	/**
	 * Sets an empty result intent and finishes. Callers use -5 after a success broadcast, -4 when
	 * the user leaves or hands off, and -1 at the end of check and WAP requests.
	 */
	private void finishWithResult(int resultCode) {
		setResult(resultCode, new Intent());
		finish();
	}

	/**
	 * Gives the listener classes a way to call the private submitCode.
	 */
	static void dispatchCode(MCloudActivity activity, String code) {
		activity.submitCode(code);
	}

	/**
	 * Sends a typed code one of three ways. For a promo it calls the activate endpoint, for a PIN
	 * it searches the local purchase table, and otherwise it passes the code as opt on the current
	 * transaction's checkout.
	 */
	private void submitCode(String code) {
		if (purchaseType == TYPE_PROMO_REQUEST) {
			if (MCloudContent.flurryKey != null) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("promo code", code);
				FlurryAgent.logEvent("redeem: code entered", map);
			}
			showDialog(DIALOG_PROCESSING_PAYMENT);
			// Request parameters are lang, then tag.imei only when deviceId is neither empty nor
			// the text "null", then uid when a token exists, then lid.
			String url = "&lang=" + MCloudContent.language;
			if (MCloudContent.deviceId != null && !MCloudContent.deviceId.equals("")
					&& !MCloudContent.deviceId.equals("null"))  {
				url += "&tag.imei=" + MCloudContent.deviceId;
			}
			if (MCloudContent.storedToken != null && !MCloudContent.storedToken.equals("")) {
				url += "&uid=" + MCloudContent.storedToken;
			}
			url += "&lid=" + lid;
			requestTask = new HttpRequestTask(requestHandler);
			requestTask.enqueue(MCloudContent.serverUrl +  "/drm/activate/" +
					code + "/?version=2" + url, 1);
		} else if (purchaseType == TYPE_ACTIVATE_PIN) {
			// The PIN lookup needs no network; it matches rows with status 4 or 6.
			SQLiteDatabase db =
					new PurchaseDbHelper(this).getWritableDatabase();
			// If the text is not a number, pin keeps its initial 8 and a match can still come from
			// the code column.
			int pin = 8;
			try {
			    pin = Integer.parseInt(code) ^ CRYPT_KEY;
			} catch (NumberFormatException e) {
			}
			// A row matches when its pin equals the typed number XOR CRYPT_KEY, or its code equals
			// the raw text. The raw text is escaped with sqlEscapeString before it goes into the
			// query.
			Cursor cursor = db.rawQuery("SELECT id, lid, shortcode, txid FROM purchase WHERE " +
					"(status=4 OR status=6) AND " +
					"(pin=" + Integer.toString(pin) + " OR " +
					"code=" + DatabaseUtils.sqlEscapeString(code) + ")", null);
			// No match shows the input dialog again with the PIN error as its message.
			if (cursor.getCount() == 0) { // bad pin code
				cursor.close();
				db.close();
				dialogMessage = strings.getString("enter_pin_code_error");
				showDialog(DIALOG_ACTIVATION_CODE);
			} else {
				// Only the first matching row is used.
				cursor.moveToFirst();
				purchaseId = cursor.getLong(0);
				lid = cursor.getString(1);
				String newTxid = cursor.getString(3);
				cursor.close();
				// A row with a txid is moved to status 5, which MCloudService is started for below
				// and which resumeFlow also looks for. A row without a txid is deleted.
				if (newTxid != null) {
					ContentValues cv = new ContentValues();
					cv.put("status", Integer.valueOf(5));
					db.update("purchase", cv, "id = ?",
							new String[]{Long.toString(purchaseId)});
				} else
					db.delete("purchase", "id = ?",
							new String[]{Long.toString(purchaseId)});
				db.close();

				// The success broadcast carries lid, display name and payment=1, and it is limited
				// to this app's package.
				Intent intent = new Intent("com.ralmetia.iap.PAYMENT_STATUS")
						.putExtra("com.ralmetia.iap.lid", lid)
						.putExtra("com.ralmetia.iap.payment", 1)
						.putExtra("com.ralmetia.iap.name",
								MCloudContent.getLicName(lid));
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
				if (newTxid != null) {
					Intent serviceIntent = new Intent(this, MCloudService.class);
					serviceIntent.setAction(ENTER_PIN_ACTION);
					startService(serviceIntent);
				}
				finishWithResult(-5);
			}
		} else {
			// Passes the code as opt on the current transaction's checkout, using the request task
			// from the begin step.
			showDialog(DIALOG_PROCESSING_PAYMENT);

			requestTask.enqueue(MCloudContent.serverUrl + beginUrl + "checkout?txid=" +
					txid + "&act=ok&opt=" + code + "&version=2", 1);
		}
	}

	/**
	 * Starts the countdown for a time_out option and records max_time. For example, time_out "30"
	 * with no timer running sets waitTime to 30 when it was 0 and posts timeoutTick after 1000 ms.
	 * max_time "60" sets maxTime to 60.
	 */
	private void applyOptions(Vector options) {
		for (int i = 0; i < options.size(); i++) {
			if (((String[])options.elementAt(i))[0].equals("time_out")) {
				if (timerRunning == false) {
					timerRunning = true;
					// A waitTime already set, for example one restored from saved state, is kept
					// instead of being reset to the server's value.
					if (waitTime == 0)
						waitTime = Integer.parseInt(((String[])options.elementAt(i))[1]);
					timerHandler.postDelayed(timeoutTick, 1000);
				}
			} else if (((String[])options.elementAt(i))[0].equals("max_time")) {
				maxTime = Integer.parseInt(((String[])options.elementAt(i))[1]);
			}
		}
	}

	/**
	 * Clears the flag and returns its new value, false.
	 */
	static boolean clearWaitingForNetwork() {
		waitingForNetwork = false;
		return false;
	}

	/**
	 * Clears the activity's receiver reference and returns the new value, null.
	 */
	static BroadcastReceiver clearWifiReceiver(MCloudActivity activity) {
		activity.wifiReceiver = null;
		return null;
	}

	/**
	 * Clears the activity's billing manager reference and returns the new value, null.
	 */
	static PurchaseHelper clearBillingManager(MCloudActivity activity) {
		activity.billingManager = null;
		return null;
	}

	/**
	 * Returns a five-slot vector. Slot 0 holds the state code, and slots 1 to 4 hold header, page,
	 * ok and cancel text. Text is stored only when present, so slots for missing text remain null.
	 */
	protected static Vector parseDisplay(JSONObject answer) {
		Vector questionVector = new Vector();
		questionVector.setSize(5);
		try {
			Object displayObject = answer.opt("display");
			if (displayObject != null) {
				JSONObject displayJSON = (JSONObject)displayObject;
				// A JSON null turns into the text "null" and is skipped. A missing key makes
				// toString throw, which stops parsing and leaves the state slot null.
				String header = displayJSON.opt("header").toString();
				String page = displayJSON.opt("page").toString();
				if (!header.equals("null"))
					questionVector.setElementAt(header, 1);
				if (!page.equals("null"))
					questionVector.setElementAt(page, 2);
				String ok = displayJSON.opt("ok").toString();
				String cancel = displayJSON.opt("cancel").toString();
				if (!ok.equals("null"))
					questionVector.setElementAt(ok, 3);
				if (!cancel.equals("null"))
					questionVector.setElementAt(cancel, 4);
			}
			// An unknown state name makes valueOf throw, and slot 0 stays null.
			ActionType actionType = ActionType.valueOf(answer.getString("state"));
			// State codes: register 1, wap 2, sms 3, text 4, input 5, select 6, complete 7, cancel
			// 8, request 10, code 11. handleServerAnswer has no case for 1 or 10 and ignores them.
			switch (actionType) {
				case register:
					questionVector.setElementAt(Integer.valueOf(1), 0);
					break;
				case wap:
					questionVector.setElementAt(Integer.valueOf(2), 0);
					break;
				case sms:
					questionVector.setElementAt(Integer.valueOf(3), 0);
					break;
				case text:
					questionVector.setElementAt(Integer.valueOf(4), 0);
					break;
				case input:
					questionVector.setElementAt(Integer.valueOf(5), 0);
					break;
				case select:
					questionVector.setElementAt(Integer.valueOf(6), 0);
					break;
				case complete:
					questionVector.setElementAt(Integer.valueOf(7), 0);
					break;
				case cancel:
					questionVector.setElementAt(Integer.valueOf(8), 0);
					break;
				case request:
					questionVector.setElementAt(Integer.valueOf(10), 0);
					break;
				case code:
					questionVector.setElementAt(Integer.valueOf(11), 0);
					break;
				default:
					break;
			}
		} catch (Throwable e) {
		}
		return questionVector;
	}

	/**
	 * Runs from onResume and after steps that reset dialogType. While a request is still in flight
	 * it does nothing. Otherwise it first restores what onPause tore down for the remembered
	 * dialog, and only when dialogType is 0 does it start the next step for purchaseType.
	 */
	final void resumeFlow() {
		boolean purchaseFound = false;
		if (requestTask == null || requestTask.done) {
		    switch (dialogType) {
		        case DIALOG_CHECK_NETWORK:
		            registerNetworkReceiver();
		            break;
		        case DIALOG_PROCESSING_BILLING:
		            // The countdown restarts only when one was in progress, which a non-zero
		            // waitTime shows.
		            if (waitTime != 0) {
		                timerHandler.postDelayed(timeoutTick, 1000);
		                timerRunning = true;
		                showDialog(DIALOG_PROCESSING_BILLING);
		            }
		            break;
		        case DIALOG_ACTIVATION_CODE:
		            if (waitTime != 0) {
		                timerHandler.postDelayed(timeoutTick, 1000);
		                timerRunning = true;
		                showDialog(DIALOG_ACTIVATION_CODE);
		            }
		            break;
		        // The browser opened for a WAP URL has returned, so checkout is confirmed with
		        // act=ok through a fresh task.
		        case STATE_WAP_OPENED:
		            showDialog(DIALOG_PROCESSING_PAYMENT);
		            requestTask = new HttpRequestTask(requestHandler);
		            requestTask.enqueue(MCloudContent.serverUrl + beginUrl +
		                    "checkout?txid=" + txid + "&act=ok&version=2", 1);
		            break;
		        // The points dialog was shown but is no longer held, so the balance is fetched
		        // again behind a loading dialog.
		        case DIALOG_TAPJOY:
		            if (currentDialog == null) {
		                showDialog(DIALOG_PROCESSING_PAYMENT);
		                DialogController.reset();
		                DialogController.requestPoints(this);
		            }
		            break;
		        default:
		            break;
		    }

			// A flow handed off to billing or offers ends here with -4. Because STATE_FINISHING is
			// non-zero, the check below also returns.
			if (dialogType == STATE_FINISHING) {
				finishWithResult(-4);
			}

	        // A remembered dialog means the flow paused mid-step, so no new step is started.
	        if (dialogType != 0)
	            return;

			if (purchaseType == TYPE_LICENSE) {
		        SQLiteDatabase db = new PurchaseDbHelper(this).getWritableDatabase();
		        // Rows in status 5 come from PIN activation; when any exist, the service is
		        // started to process them.
		        Cursor cursor = db.rawQuery(
		        		"SELECT COUNT(*) FROM purchase WHERE status = 5", null);
		        cursor.moveToFirst();
		        if (cursor.getInt(0) != 0) {
		            Intent intent = new Intent(this, MCloudService.class);
		            intent.setAction(ENTER_PIN_ACTION);
		            startService(intent);
		        }
		        cursor.close();
		        db.close();

		        // Looks for an unfinished purchase of this licence in status 3, 2 or 4; only the
		        // first row is used.
		        db = new PurchaseDbHelper(this).getWritableDatabase();
		        cursor = db.rawQuery("SELECT id, txid, type, status FROM purchase " +
		                "WHERE (status=3 OR status=2 OR status=4) " +
		                "AND lid=" + DatabaseUtils.sqlEscapeString(String.valueOf(lid)),
		                null);
		        if (cursor.getCount() == 0) { // Purchase with such id doesn't exists
		            cursor.close();
		            db.close();
		        } else {
		            cursor.moveToFirst();
		            String storedTxid = cursor.getString(1);
		            if (storedTxid != null) {
			            // The txid column stores space-separated tokens. "U T" sets beginUrl to U
			            // and txid to T, and "U T S" also sets txidSuffix to S.
			            String[] txids = storedTxid.split(" ");
			            beginUrl = txids[0];
			            txid = txids[1];
			            if (txids.length == 3)
			                txidSuffix = txids[2];
		            }
		            purchaseId = cursor.getLong(0);
		            MCloudContent.licenseStatus = cursor.getInt(2);
		            paymentStatus = cursor.getInt(3);
		            cursor.close();
		            db.close();
		            purchaseFound = true;
		        }
		        if (purchaseFound) {
		            // Status 4 switches to the PIN flow. With a stored URL the checkout is polled
		            // again; without one the resume-SMS input dialog is shown.
		            if (paymentStatus == 4) {
		                purchaseType = TYPE_ACTIVATE_PIN;
		                showDialog(DIALOG_PROCESSING_PAYMENT);

		                if (beginUrl != null) {
		                	if (requestTask == null)
		                		requestTask = new HttpRequestTask(requestHandler);
		                	if (txidSuffix == null)
		                        txidSuffix = "";
		                	requestTask.enqueue(MCloudContent.serverUrl + beginUrl +
			                        "checkout?txid=" + txid + txidSuffix + "&version=2", 1);
		                } else
		                	showResumeSmsDialog();
		            } else
			            showDialog(DIALOG_RESUME_PAYMENT);
		        } else if (!isOnline()) {
		            showDialog(DIALOG_CHECK_NETWORK);
		            waitingForNetwork = true;
		            registerNetworkReceiver();
		        } else { // begin licensing procedure
		            // A new purchase goes to Google billing when both a Google id and a product id
		            // exist. It first marks STATE_FINISHING so that returning ends the activity.
		            // If that is not possible, the billing-select list is shown or the server
		            // begin request is sent.
		            googleId = MCloudContent.getGoogleId(lid);
		            if (googleId != null && !googleId.equals("")
		            		&& PurchaseHelper.productId != null) {
		            	// billingManager is null when onCreate found billing unsupported, so the
		            	// Google error dialog is shown instead.
		            	if (billingManager == null) {
		            		showDialog(DIALOG_GOOGLE_ERROR);
		            	} else {
		            		restorePurchases();
		            		dialogType = STATE_FINISHING;
		            		billingManager.requestPurchase(googleId, "inapp");
		                }
		            } else if (lidPoints == 0 && MCloudContent.tapjoyEnabled
		            		&& MCloudContent.getLidTapjoyPoints(lid) != 0)
		            	showDialog(DIALOG_BILLING_SELECT); // sets lidPoints: once per activity
		            else
		            	startBeginRequest();
		        }
			} else if (purchaseType == TYPE_PROMO_REQUEST) {
				// Promo requests only need a connection before the code prompt is shown.
				if (!isOnline()) {
					showDialog(DIALOG_CHECK_NETWORK);
		            waitingForNetwork = true;
		            registerNetworkReceiver();
				} else
					showPromoDialog();
			} else if (purchaseType == TYPE_WAP_REQUEST) {
				// WAP requests run only while MCloudContent.pendingRequest is 1; otherwise the
				// activity finishes with -1.
				if (MCloudContent.pendingRequest == 1) {
					if (!isOnline()) {
						showDialog(DIALOG_CHECK_NETWORK);
			            waitingForNetwork = true;
			            registerNetworkReceiver();
					} else {
						showDialog(DIALOG_PROCESSING_PAYMENT);
						String content;
						// licenseStatus 2 sends flow=no_gsm. Otherwise the first three characters
						// of simOperator become mcc and the rest mnc, for example "12345" gives
						// mcc=123 and mnc=45. An operator string shorter than 5 characters adds
						// neither, and sender=1 is always appended.
						if (MCloudContent.licenseStatus == 2) {
							content = "&flow=no_gsm";
						} else {
							String mcc = "";
							String mnc = "";
							if (MCloudContent.simOperator != null &&
							    MCloudContent.simOperator.length() >= 5) {
							    mcc = MCloudContent.simOperator.substring(0, 3);
							    mnc = MCloudContent.simOperator.substring(3);
							}
							String operatorParams;
							if (!mcc.equals(""))
							    operatorParams = "&mcc=" + mcc;
							else
								operatorParams = "";
							if (!mnc.equals(""))
							    operatorParams += "&mnc=" + mnc;
							content = operatorParams + "&sender=1";
						}
						// REQUEST_BEGIN makes handleServerAnswer store url and txid. For a WAP
						// request it then asks for billingdata.
						requestStatus = REQUEST_BEGIN;
						requestTask = new HttpRequestTask(requestHandler);
						requestTask.enqueue(MCloudContent.serverUrl +
				                "/drm/begin/YOUR_API_KEY/" + MCloudContent.bundleName +
				                "/?version=2" + content, 0);
					}
				} else
					finishWithResult(-1);
			} else if (purchaseType == TYPE_CHECK_REQUEST) {
				if (!isOnline()) {
					showDialog(DIALOG_CHECK_NETWORK);
		            waitingForNetwork = true;
		            registerNetworkReceiver();
				} else {
					showDialog(DIALOG_PROCESSING_PAYMENT);
				    // The check request carries imei and uid like the other requests. Before it,
				    // restorePurchases is tried when Google billing is active.
				    restorePurchases();
		            String content = "";
		            if (MCloudContent.deviceId != null && !MCloudContent.deviceId.equals("") &&
		                    !MCloudContent.deviceId.equals("null"))
		                content = "&tag.imei=" + MCloudContent.deviceId;
		            if (MCloudContent.storedToken != null && !MCloudContent.storedToken.equals(""))
		                content += "&uid=" + MCloudContent.storedToken;
		            String lids = "";
		        	// Joins the ids with commas, so {"a","b","c"} becomes "a,b,c".
		        	for (int i = 0; i < checkIds.length; i++) {
		        		lids += checkIds[i];
		        		if (i + 1 < checkIds.length) lids += ",";
		        	}
		        	requestTask = new HttpRequestTask(requestHandler);
		            requestTask.enqueue(MCloudContent.serverUrl + "/drm/euls/?lid=" + lids +
		            		"&version=2" + content, 0);
		    	}
			} else if (purchaseType == TYPE_TAPJOY_REQUEST) {
				// Marks the flow as finishing before opening offers, so returning to the activity
				// ends it with -4.
				if (!isOnline()) {
					showDialog(DIALOG_CHECK_NETWORK);
		            waitingForNetwork = true;
		            registerNetworkReceiver();
				} else {
					dialogType = STATE_FINISHING;
					DialogController.reset();
					DialogController.showOffers();
				}
			}
		}
	}

	/**
	 * Deletes only rows of the current licence that have the given status.
	 */
	private void deletePurchasesWithStatus(int status) {
		SQLiteDatabase db = new PurchaseDbHelper(this).getWritableDatabase();
		db.delete("purchase", "status=? AND lid=?",
				new String[]{Integer.toString(status),lid});
		db.close();
	}

	/**
	 * Lets other classes end the activity with result -4.
	 */
	static void finishPending(MCloudActivity activity) {
		activity.finishWithResult(-4);
	}

	/**
	 * Handles each JSON reply. A begin reply stores url and txid and sends the follow-up request.
	 * Any other reply is dispatched on its state code into a dialog, a service start, a table
	 * update, a broadcast or finish. Any exception, including a null state or null options, shows
	 * the server-not-responding dialog.
	 */
	static void handleServerAnswer(MCloudActivity activity, String answer) {
		try {
			JSONObject response = new JSONObject(answer);
			if (activity.requestStatus == REQUEST_BEGIN) {
				activity.beginUrl = response.getString("url");
				activity.txid = response.getString("txid");
				if (activity.purchaseType == TYPE_LICENSE) {
					activity.requestStatus = REQUEST_CHECKOUT;
					// A licence purchase is recorded with status 3 and txid stored as "beginUrl
					// txid", which resumeFlow splits on later. It also stores the time in seconds
					// and licenseStatus as type, and keeps the new row id.
					SQLiteDatabase db = new PurchaseDbHelper(activity).getWritableDatabase();
					ContentValues cv = new ContentValues();
					cv.put("lid", activity.lid);
					cv.put("status", Integer.valueOf(3));
					cv.put("txid", activity.beginUrl + " " + activity.txid);
					cv.put("time", Long.valueOf(System.currentTimeMillis() / 1000L));
					cv.put("type", Integer.valueOf(MCloudContent.licenseStatus));
					activity.purchaseId = db.insert("purchase", null, cv);
					db.close();
					// The checkout goes out at once on the same task; requestStatus is already
					// REQUEST_CHECKOUT, so its answer takes the state branch.
					activity.requestTask.enqueue(MCloudContent.serverUrl + activity.beginUrl +
							"checkout?txid=" + activity.txid + "&version=2", 1);
				} else {
					// Non-licence begins ask for billingdata, adding flow=no_gsm only when
					// licenseStatus is 2.
					String flow = MCloudContent.licenseStatus == 2 ? "&flow=no_gsm" : "";
					activity.requestStatus = REQUEST_BILLING_DATA;
					activity.requestTask.enqueue(MCloudContent.serverUrl + activity.beginUrl +
							"billingdata?txid=" + activity.txid + "&sender=1&version=2" + flow, 1);
				}
			} else {
				Vector display = parseDisplay(response);
				Vector options = parseOptions(response);
				// Unboxing a null state throws, and the catch below turns that into the
				// server-not-responding dialog.
				switch ((Integer) display.elementAt(0)) {
					// WAP state: the first url option is opened in a browser.
					case 2: {
						activity.removeDialog(DIALOG_PROCESSING_PAYMENT);
						currentDialog = null;
						String url = "";
						Iterator iterator = options.iterator();
						while (iterator.hasNext()) {
							String[] option = (String[]) iterator.next();
							if (option[0].equals("url")) {
								url = option[1];
								break;
							}
						}
						// STATE_WAP_OPENED makes the next resumeFlow confirm checkout with act=ok
						// once the user comes back.
						if (!url.equals("")) {
							activity.dialogType = STATE_WAP_OPENED;
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							break;
						}
						// Without a URL, the transaction is cancelled on the server.
						if (activity.requestTask == null)
							activity.requestTask = new HttpRequestTask(activity.requestHandler);
						activity.requestTask.enqueue(MCloudContent.serverUrl + activity.beginUrl +
								"checkout?txid=" + activity.txid + "&act=cancel&version=2", 1);
						break;
					}
					// SMS state: it needs both number and body, while code is optional.
					case 3: {
						Log.d("MCLOUD", "STATE_SMS");
						String number = null;
						String code = null;
						String body = null;
						Iterator iterator = options.iterator();
						while (iterator.hasNext()) {
							String[] option = (String[]) iterator.next();
							if (option[0].equals("number")) {
								number = option[1];
							} else if (option[0].equals("body")) {
								body = option[1];
							} else if (option[0].equals("code")) {
								code = option[1];
							}
						}
						if (number != null && body != null) {
							activity.showDialog(DIALOG_PROCESSING_PAYMENT);
							// The payload joins fields with pipes, so number N and body B give
							// "1|N|B". Server URL and txid travel as one space-joined text, and
							// the row id is attached.
							PendingPurchase pending = new PendingPurchase(activity.lid,
									"1|" + number + "|" + body, code,
									activity.beginUrl + " " + activity.txid);
							pending.id = activity.purchaseId;
							// A signal strength below 4 shows the connection-problem dialog
							// instead of starting the service.
							if (activity.signalStrength < 4) {
								activity.showDialog(DIALOG_REQUEST_PROBLEM);
								break;
							}
							Log.d("MCLOUD", "Launch service");
							Intent intent = new Intent(activity, MCloudService.class);
							intent.setAction("com.ralmetia.iap.sms");
							intent.putExtra("com.ralmetia.iap.pdata", pending);
							activity.startService(intent);
							break;
						}
						activity.showDialog(DIALOG_CONFIG_ERROR);
						break;
					}
					// Text state: the value and label options fill the choice list, and no list is
					// shown when there are no labels.
					case 4: {
						activity.removeDialog(DIALOG_PROCESSING_PAYMENT);
						activity.applyOptions(options);
						Vector labels = new Vector();
						Vector values = new Vector();
						for (int i = 0; i < options.size(); i++) {
							if (((String[]) options.elementAt(i))[0].equals("select_option"))
								values.addElement(((String[]) options.elementAt(i))[1]);
							else if (((String[]) options.elementAt(i))[0].equals("label"))
								labels.addElement(((String[]) options.elementAt(i))[1]);
						}
						if (labels.isEmpty())
							optionsAdapter = null;
						else
							optionsAdapter = new ItemAdapter(activity, labels, values);
						dialogTitle = (String) display.elementAt(1);
						dialogMessage = (String) display.elementAt(2);
						positiveButton = (String) display.elementAt(3);
						negativeButton = (String) display.elementAt(4);
						// timerRunning is set by applyOptions when the reply carried time_out. In
						// that case a countdown dialog is shown instead of the choices.
						if (timerRunning) {
							activity.showDialog(DIALOG_PROCESSING_BILLING);
							break;
						}
						activity.showDialog(DIALOG_BILLING_CHOICES);
						break;
					}
					// Input state: parseOptions may already have set the length limit and keyboard
					// from this same reply.
					case 5:
						activity.removeDialog(DIALOG_PROCESSING_PAYMENT);
						activity.applyOptions(options);
						dialogTitle = (String) display.elementAt(1);
						dialogMessage = (String) display.elementAt(2);
						positiveButton = (String) display.elementAt(3);
						negativeButton = (String) display.elementAt(4);
						activity.showDialog(DIALOG_ACTIVATION_CODE);
						break;
					// Select state: the server's options fill billingAdapter for the select-option
					// list.
					case 6: {
						activity.removeDialog(DIALOG_PROCESSING_PAYMENT);
						dialogTitle = (String) display.elementAt(1);
						negativeButton = (String) display.elementAt(4);
						Vector labels = new Vector();
						Vector values = new Vector();
						for (int i = 0; i < options.size(); i++) {
							if (((String[]) options.elementAt(i))[0].equals("select_option"))
								values.addElement(((String[]) options.elementAt(i))[1]);
							else if (((String[]) options.elementAt(i))[0].equals("label"))
								labels.addElement(((String[]) options.elementAt(i))[1]);
						}
						billingAdapter = new ItemAdapter(activity, labels, values);
						activity.showDialog(DIALOG_SELECT_OPTION);
						break;
					}
					// Complete state: it removes every progress dialog first, then branches on
					// request step and purchase type.
					case 7: {
						activity.removeDialog(DIALOG_PROCESSING_PAYMENT);
						if (progressBar != null) {
							activity.removeDialog(DIALOG_PROCESSING_BILLING);
							progressBar = null;
						}
						if (activity.dialogType == DIALOG_ACTIVATION_CODE)
							activity.removeDialog(DIALOG_ACTIVATION_CODE);
						// Completing the billingdata step restarts resumeFlow when pendingRequest
						// is 0, and for WAP it also finishes with -1. Otherwise the flow ends
						// through finishCancelled.
						if (activity.requestStatus == REQUEST_BILLING_DATA) {
							if (MCloudContent.pendingRequest == 0) {
								if (activity.purchaseType == TYPE_WAP_REQUEST)
									activity.finishWithResult(-1);
								activity.dialogType = 0;
								activity.resumeFlow();
								break;
							}
							activity.finishCancelled();
							break;
						}
						// A licence check broadcasts one PAYMENT_STATUS per lid option and then
						// finishes with -1.
						if (activity.purchaseType == TYPE_CHECK_REQUEST) {
							for (Object item : options) {
								String[] option = (String[]) item;
								if (option[0].equals("lid")) {
									Intent intent = new Intent("com.ralmetia.iap.PAYMENT_STATUS")
											.putExtra("com.ralmetia.iap.lid", option[1])
											.putExtra("com.ralmetia.iap.name",
													MCloudContent.getLicName(option[1]))
											.putExtra("com.ralmetia.iap.payment", 1);
									intent.setPackage(activity.getPackageName());
									activity.sendBroadcast(intent);
								}
							}
							activity.finishWithResult(-1);
							break;
						}
						// A promo learns its licence from the reply; other flows delete the
						// status-3 row inserted at begin.
						if (activity.purchaseType == TYPE_PROMO_REQUEST) {
							Iterator iterator = options.iterator();
							while (iterator.hasNext()) {
								String[] option = (String[]) iterator.next();
								if (option[0].equals("lid")) {
									activity.lid = option[1];
									break;
								}
							}
						} else
							activity.deletePurchasesWithStatus(3);
						// Zero limits are left out of the broadcast. freeplayslimit "5" adds
						// limit=5, while a missing timelimit adds no time extra.
						int freePlaysLimit = 0;
						int timeLimit = 0;
						Iterator iterator = options.iterator();
						while (iterator.hasNext()) {
							String[] option = (String[]) iterator.next();
							if (option[0].equals("freeplayslimit"))
								freePlaysLimit = Integer.parseInt(option[1]);
							else if (option[0].equals("timelimit"))
								timeLimit = Integer.parseInt(option[1]);
						}
						Intent intent = new Intent("com.ralmetia.iap.PAYMENT_STATUS")
								.putExtra("com.ralmetia.iap.lid", activity.lid)
								.putExtra("com.ralmetia.iap.name", MCloudContent.getLicName(activity.lid))
								.putExtra("com.ralmetia.iap.payment", 1);
						if (freePlaysLimit != 0)
							intent.putExtra("com.ralmetia.iap.limit", freePlaysLimit);
						if (timeLimit != 0)
							intent.putExtra("com.ralmetia.iap.time", timeLimit);
						intent.setPackage(activity.getPackageName());
						activity.sendBroadcast(intent);
						// Page text from the server is shown in the completion dialog, which
						// finishes with -5 when closed. Without text the activity finishes with -5
						// at once.
						if (display.elementAt(2) != null && !display.elementAt(2).equals("")) {
							dialogTitle = (String) display.elementAt(1);
							dialogMessage = (String) display.elementAt(2);
							activity.showDialog(DIALOG_PAYMENT_COMPLETE);
							break;
						}
						activity.finishWithResult(-5);
						break;
					}
					// Cancel state: licence purchases drop their status-3 row and any countdown
					// dialog is removed.
					case 8:
						activity.removeDialog(DIALOG_PROCESSING_PAYMENT);
						if (activity.purchaseType == TYPE_LICENSE)
							activity.deletePurchasesWithStatus(3);
						if (progressBar != null) {
							activity.removeDialog(DIALOG_PROCESSING_BILLING);
							progressBar = null;
						}
						if (activity.purchaseType == TYPE_CHECK_REQUEST) {
							activity.finishWithResult(-1);
							break;
						}
						if (display.elementAt(2) != null && !display.elementAt(2).equals("")) {
							dialogTitle = (String) display.elementAt(1);
							dialogMessage = (String) display.elementAt(2);
							// A cancelled promo reopens the input dialog with the server's text
							// and OK/later buttons, so another code can be tried.
							if (activity.purchaseType == TYPE_PROMO_REQUEST) {
								positiveButton = activity.strings.getString("ok");
								negativeButton = activity.strings.getString("later_button");
								activity.showDialog(DIALOG_ACTIVATION_CODE);
								break;
							}
							positiveButton = (String) display.elementAt(3);
							negativeButton = (String) display.elementAt(4);
							activity.showDialog(DIALOG_PAYMENT_CANCELLED);
							break;
						}
						// A cancel with no page text ends the flow through finishCancelled.
						activity.finishCancelled();
						break;
					// Code state: a PIN flow goes back to the resume-SMS prompt. Otherwise the row
					// in status 2 moves to 4 with its txid stored, and the SMS wait dialog is
					// shown.
					case 11: {
						activity.removeDialog(DIALOG_PROCESSING_PAYMENT);
						if (activity.purchaseType == TYPE_ACTIVATE_PIN) {
							activity.showResumeSmsDialog();
							break;
						}
						SQLiteDatabase db = new PurchaseDbHelper(activity).getWritableDatabase();
						ContentValues cv = new ContentValues();
						cv.put("status", Integer.valueOf(4));
						cv.put("txid", activity.beginUrl + " " + activity.txid);
						db.update("purchase", cv, "status=? AND lid=?",
								new String[]{Integer.toString(2), activity.lid});
						db.close();
						activity.showDialog(DIALOG_SMS_SEND_WAIT);
						break;
					}
					default:
						break;
				}
			}
		} catch (Throwable e) {
			// Any parse, cast or request error ends the step with the server-not-responding
			// dialog.
			activity.removeDialog(DIALOG_PROCESSING_PAYMENT);
			activity.showDialog(DIALOG_SERVER_NOT_RESPONDING);
		}
	}

	static boolean falseFlag() {
		return false;
	}

	/**
	 * Sets the flag and returns its new value, true.
	 */
	static boolean markPurchaseAborted(MCloudActivity activity) {
		activity.purchaseAborted = true;
		return true;
	}

	/**
	 * Resets dialogType to idle and returns the new value, 0.
	 */
	static int resetDialogType(MCloudActivity activity) {
		activity.dialogType = 0;
		return 0;
	}

	/**
	 * Reuses the code-input dialog with an empty title; onCreateDialog gives it only OK and cancel
	 * for promos.
	 */
	private void showPromoDialog() {
		dialogTitle = "";
        dialogMessage = strings.getString("enter_promo_code");
        positiveButton = strings.getString("ok");
        negativeButton = strings.getString("cancel");
        showDialog(DIALOG_ACTIVATION_CODE);
	}

	/**
	 * Reuses the code-input dialog with later and cancel labels; in PIN mode onCreateDialog adds a
	 * confirm button as well.
	 */
	final void showResumeSmsDialog() {
		dialogTitle = strings.getString("resume_smswait_title");
        dialogMessage = strings.getString("resume_smswait_message");
        positiveButton = strings.getString("later_button");
        negativeButton = strings.getString("resume_cancel");
        showDialog(DIALOG_ACTIVATION_CODE);
	}

	/**
	 * A pointsDialogId of 0 means points were spent, so the licence is reported as bought and the
	 * activity finishes with -5. Any other value is shown as the next dialog.
	 */
	static void handlePointsResult(MCloudActivity activity) {
		activity.removeDialog(DIALOG_PROCESSING_PAYMENT);
		if (activity.pointsDialogId == 0) {
			Intent intent = new Intent("com.ralmetia.iap.PAYMENT_STATUS")
					.putExtra("com.ralmetia.iap.lid", activity.lid)
					.putExtra("com.ralmetia.iap.name", MCloudContent.getLicName(activity.lid))
					.putExtra("com.ralmetia.iap.payment", 1);
			intent.setPackage(activity.getPackageName());
			activity.sendBroadcast(intent);
			activity.finishWithResult(-5);
		} else {
			activity.showDialog(activity.pointsDialogId);
		}
	}

	/**
	 * Registers a new receiver for Wi-Fi state changes, but only while waitingForNetwork is set;
	 * onPause unregisters it.
	 */
	private void registerNetworkReceiver() {
		if (waitingForNetwork) {
			wifiReceiver = new NetworkReceiver(this);
			registerReceiver(wifiReceiver,
	                new IntentFilter("android.net.wifi.STATE_CHANGE"));
		}
	}

	/**
	 * Reads the field before removing the dialog. Empty input does nothing and leaves the dialog
	 * open.
	 */
	private void submitEnteredCode() {
		String enteredCode = inputField.getText().toString();
		if (enteredCode != null && !enteredCode.equals("")) {
			removeDialog(DIALOG_ACTIVATION_CODE);
			inputText = null;
			inputType = 0;
			inputMaxLength = 0;
			submitCode(enteredCode);
		}
	}

	/**
	 * WAP requests finish with result 0 and every other flow with -3.
	 */
	final void finishCancelled() {
		if (purchaseType == TYPE_WAP_REQUEST)
			setResult(0, new Intent());
		else
			setResult(-3, new Intent());
		finish();
	}

	/**
	 * Sends the licence begin request. Only licenseStatus 2 and 3 send a request, and both include
	 * the licence id in the path.
	 */
	private void startBeginRequest() {
		showDialog(DIALOG_PROCESSING_PAYMENT);
		purchaseType = TYPE_LICENSE;
		// Status 2 uses flow=no_gsm with no operator codes.
		if (MCloudContent.licenseStatus == 2) {
			requestStatus = REQUEST_BEGIN;
			String bundle = MCloudContent.bundleName;
			String content = "&lang=" + MCloudContent.language;
			if (MCloudContent.deviceId != null && !MCloudContent.deviceId.equals("") &&
			        !MCloudContent.deviceId.equals("null"))
				content += "&tag.imei=" + MCloudContent.deviceId;
			if (MCloudContent.storedToken != null && !MCloudContent.storedToken.equals(""))
			    content += "&uid=" + MCloudContent.storedToken;
			requestTask = new HttpRequestTask(requestHandler);
			requestTask.enqueue(MCloudContent.serverUrl +
	                "/drm/begin/YOUR_API_KEY/" +
	                bundle + "/" + lid + "/?version=2&flow=no_gsm" + content, 0);
		} else if (MCloudContent.licenseStatus == 3) {
			// Status 3 sends the operator's mcc and mnc split from simOperator, for example
			// "12345" gives 123 and 45, plus sender=1.
			requestStatus = REQUEST_BEGIN;
			String content = "&lang=" + MCloudContent.language;
			String mcc = "";
			String mnc = "";
			if (MCloudContent.simOperator != null &&
			    MCloudContent.simOperator.length() >= 5) {
			    mcc = MCloudContent.simOperator.substring(0, 3);
			    mnc = MCloudContent.simOperator.substring(3);
			}
			if (!mcc.equals(""))
			    content += "&mcc=" + mcc;
			if (!mnc.equals(""))
			    content += "&mnc=" + mnc;
			content += "&sender=1";
			if (MCloudContent.deviceId != null && !MCloudContent.deviceId.equals("") &&
			        !MCloudContent.deviceId.equals("null"))
			    content += "&tag.imei=" + MCloudContent.deviceId;
			if (MCloudContent.storedToken != null && !MCloudContent.storedToken.equals(""))
			    content += "&uid=" + MCloudContent.storedToken;
			String bundle = MCloudContent.bundleName;
			requestTask = new HttpRequestTask(requestHandler);
			requestTask.enqueue(MCloudContent.serverUrl +
			        "/drm/begin/YOUR_API_KEY/" + bundle +
			        "/" + lid + "/?version=2" + content, 0);
		}
	}

	/**
	 * Moves this licence's status-4 rows to 6. A PIN lookup still accepts them, but resumeFlow's
	 * search skips them, so the next resume starts a new purchase.
	 */
	private void markPurchaseFailed() {
        SQLiteDatabase db = new PurchaseDbHelper(this).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", Integer.valueOf(6));
        db.update("purchase", cv, "status=? AND lid=?",
                new String[]{Integer.toString(4), lid});
        db.close();
	}

	/**
	 * Before finishing, clears the pending task's handler and sets its cancelled flag.
	 */
	@Override
	public void finish() {
		if (requestTask != null) {
			requestTask.handler = null;
			requestTask.cancelled = true;
		}
		super.finish();
	}

	/**
	 * A successful spend sets pointsDialogId to 0, the value handlePointsResult treats as a
	 * completed purchase.
	 */
	@Override
	public final void getSpendPointsResponse(String currencyName, final int pointTotal) {
		pointsCurrency = currencyName;
		pointsValue = pointTotal;
		pointsDialogId = 0;
		pointsHandler.post(pointsUpdater);
	}

	/**
	 * Error kind 1 makes the retry button try spending again.
	 */
	@Override
	public final void getSpendPointsResponseFailed(String error) {
		pointsError = error;
		pointsDialogId = DIALOG_TAPJOY_ERROR;
		pointsErrorKind = 1;
		pointsHandler.post(pointsUpdater);
	}

	/**
	 * With the balance known, DIALOG_TAPJOY is next and compares the balance to the price.
	 */
	@Override
	public final void getUpdatePoints(String currencyName, final int pointTotal) {
		pointsCurrency = currencyName;
		pointsValue = pointTotal;
		pointsDialogId = DIALOG_TAPJOY;
		pointsHandler.post(pointsUpdater);
	}

	/**
	 * Error kind 0 makes the retry button fetch the balance again; currency and value are cleared
	 * first.
	 */
	@Override
	public final void getUpdatePointsFailed(String error) {
		pointsCurrency = "";
		pointsValue = 0;
		pointsError = error;
		pointsDialogId = DIALOG_TAPJOY_ERROR;
		pointsErrorKind = 0;
		pointsHandler.post(pointsUpdater);
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public final boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null) &&
                cm.getActiveNetworkInfo().isConnected();
    }

	/**
	 * Handles back-presses. Completion dialogs finish with -5, error and selection dialogs cancel,
	 * server choice lists may cancel the transaction on the server, and resume dialogs leave with
	 * -4.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// dialogType still names the dialog being cancelled, so it is removed first and
		// onCreateDialog will rebuild it fresh next time.
		removeDialog(dialogType);

		switch (dialogType) {
			case DIALOG_SMS_SEND_WAIT:
			case DIALOG_PAYMENT_COMPLETE:
				finishWithResult(-5);
				return;
			case DIALOG_CONFIG_ERROR:
			case DIALOG_REQUEST_PROBLEM:
			case DIALOG_OPERATOR_NOT_SUPPORTED:
			case DIALOG_SMS_SEND_ERROR:
			case DIALOG_CHECK_NETWORK:
			case DIALOG_PAYMENT_CANCELLED:
			case DIALOG_DAY_LIMIT:
			case DIALOG_GLOBAL_LIMIT:
			case DIALOG_SERVER_NOT_RESPONDING:
			case DIALOG_BILLING_SELECT:
			case DIALOG_CONNECTION_RETRY:
			case DIALOG_TAPJOY_ERROR:
			case DIALOG_TAPJOY:
				finishCancelled();
				return;
			// If the server supplied a cancel label, the transaction is cancelled on the server
			// and its answer decides what follows. Otherwise the flow just ends.
			case DIALOG_BILLING_CHOICES:
			case DIALOG_SELECT_OPTION:
				if (negativeButton != null) {
					showDialog(DIALOG_PROCESSING_PAYMENT);
	            	requestTask.enqueue(MCloudContent.serverUrl + beginUrl +
	                      "checkout?txid=" + txid +
	                      "&act=cancel&version=2", 1);
					return;
				}
				finishCancelled();
				return;
			// The input dialog is built non-cancelable; only PIN mode reacts here, leaving with
			// -4.
			case DIALOG_ACTIVATION_CODE:
				if (purchaseType == TYPE_ACTIVATE_PIN) {
					removeDialog(DIALOG_ACTIVATION_CODE);
					finishWithResult(-4);
				}
				return;
			case DIALOG_RESUME_PAYMENT:
			case DIALOG_PAYMENT_PENDING:
				finishWithResult(-4);
				return;
			default:
				return;
		}
	}

	/**
	 * Routes button presses by the dialog being shown; which is one of DialogInterface's BUTTON_*
	 * constants.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The input dialog is kept so that submitEnteredCode can still read inputField; its
		// branches remove it themselves.
		if (dialogType != DIALOG_ACTIVATION_CODE)
		   removeDialog(dialogType);
		switch (dialogType) {
	    case DIALOG_LICENSE_EULA:
	        switch (which) {
	        // Opening the licence text resets dialogType, so on return resumeFlow continues with
	        // the purchase logic.
	        case DialogInterface.BUTTON_NEUTRAL:
	        	dialogType = 0;
	            startActivity(new Intent(Intent.ACTION_VIEW,
	                    Uri.parse(eulaUrl)));
	            break;
	        case DialogInterface.BUTTON_NEGATIVE:
	            finishCancelled();
	            break;
	        case DialogInterface.BUTTON_POSITIVE:
	        	startBeginRequest();
	            break;
	        default:
	        	break;
	        }
	        break;
	    // Leaving the SMS wait dialog ends with -5, the same as cancelling it.
	    case DIALOG_SMS_SEND_WAIT:
	    	finishWithResult(-5);
	    	break;
	    case DIALOG_CONFIG_ERROR:
	    case DIALOG_REQUEST_PROBLEM:
	    case DIALOG_OPERATOR_NOT_SUPPORTED:
	    case DIALOG_SMS_SEND_ERROR:
	    case DIALOG_CHECK_NETWORK:
	    case DIALOG_DAY_LIMIT:
	    case DIALOG_GLOBAL_LIMIT:
	    case DIALOG_SERVER_NOT_RESPONDING:
	    case DIALOG_GOOGLE_ERROR:
	        finishCancelled();
	        break;
	    // Server choices: negative cancels the transaction on the server and positive confirms it
	    // with act=ok&sender=1.
	    case DIALOG_BILLING_CHOICES:
	        switch (which) {
	        case DialogInterface.BUTTON_NEGATIVE:
	            showDialog(DIALOG_PROCESSING_PAYMENT);
	            requestTask.enqueue(MCloudContent.serverUrl + beginUrl +
	                  "checkout?txid=" + txid +
	                  "&act=cancel&version=2", 1);
	            break;
	        case DialogInterface.BUTTON_POSITIVE:
	            showDialog(DIALOG_PROCESSING_PAYMENT);
	            if (requestTask == null)
	            	requestTask = new HttpRequestTask(requestHandler);
				requestTask.enqueue(MCloudContent.serverUrl + beginUrl +
						"checkout?txid=" + txid +
						"&act=ok&sender=1&version=2", 1);
				break;
	        default:
	        	break;
	        }
	        break;
	    // Try again reopens the right prompt for promo or PIN flows; any other button or flow
	    // cancels.
	    case DIALOG_PAYMENT_CANCELLED:
	    	if ((which == DialogInterface.BUTTON_POSITIVE) &&
	       			(purchaseType == TYPE_PROMO_REQUEST)) {
	   				showPromoDialog();
			} else if ((which == DialogInterface.BUTTON_POSITIVE) &&
					(purchaseType == TYPE_ACTIVATE_PIN)) {
				showResumeSmsDialog();
			} else
				finishCancelled();
	    	break;
	    // The hide button leaves the countdown with -4.
	    case DIALOG_PROCESSING_BILLING:
	    	if (which == DialogInterface.BUTTON_POSITIVE)
	    		finishWithResult(-4);
	    	break;
	    case DIALOG_PAYMENT_COMPLETE:
			finishWithResult(-5);
			break;
	    // The keyboard is hidden before any branch removes the dialog.
	    case DIALOG_ACTIVATION_CODE:
            InputMethodManager imm = (InputMethodManager)
            inputField.getContext()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(
                        inputField.getWindowToken(), 0);
            }
            switch (which) {
            // In PIN mode the neutral confirm button submits the code and the positive button
            // leaves with -4. In other modes the positive button submits and the neutral button
            // leaves with -4.
            case DialogInterface.BUTTON_NEUTRAL:
                if (purchaseType == TYPE_ACTIVATE_PIN)
                    submitEnteredCode();
                else {
                	removeDialog(DIALOG_ACTIVATION_CODE);
                	finishWithResult(-4);
                }
                break;
            // Negative clears the input state before branching: a promo ends, a PIN is declined,
            // and other flows cancel the transaction on the server.
            case DialogInterface.BUTTON_NEGATIVE:
                removeDialog(DIALOG_ACTIVATION_CODE);
                inputText = null;
                inputType = 0;
                inputMaxLength = 0;
                if (purchaseType == TYPE_PROMO_REQUEST) {
                    if (MCloudContent.flurryKey != null) {
                        FlurryAgent.logEvent("redeem: cancelled");
                    }
                    finishCancelled();
                } else if (purchaseType == TYPE_ACTIVATE_PIN) {
                	// A declined PIN moves its row to status 6 and reruns resumeFlow as a licence
                	// flow. That row no longer matches the unfinished-purchase search, so a new
                	// purchase begins.
                	purchaseType = TYPE_LICENSE;
                	markPurchaseFailed();
                	dialogType = 0;
                	resumeFlow();
                } else {
                    showDialog(DIALOG_PROCESSING_PAYMENT);
                    requestTask.enqueue(MCloudContent.serverUrl
                            + beginUrl + "checkout?txid=" + txid +
                            "&act=cancel&version=2", 1);
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (purchaseType != TYPE_ACTIVATE_PIN)
                    submitEnteredCode();
                else {
                	removeDialog(DIALOG_ACTIVATION_CODE);
                	finishWithResult(-4);
                }
                break;
            default:
            	break;
            }
			break;
	    // The resume dialog offers to continue an unfinished purchase or to drop it.
	    case DIALOG_RESUME_PAYMENT:
	    	switch (which) {
	    	// Declining records the licence on the service and marks a status-4 row failed or
	    	// deletes rows of the other statuses. resumeFlow then starts afresh.
	    	case DialogInterface.BUTTON_NEGATIVE:
	    		MCloudService.declinedLid = lid;
	    		if (paymentStatus == 4)
	    			markPurchaseFailed();
	    		else
	    			deletePurchasesWithStatus(paymentStatus);
	    		dialogType = 0;
	    		resumeFlow();
	    		break;
	    	// Resuming polls checkout when a server URL is stored, appending the suffix only if
	    	// one was saved.
	    	case DialogInterface.BUTTON_POSITIVE:
	    		showDialog(DIALOG_PROCESSING_PAYMENT);
	    		if (beginUrl != null) {
	    			requestStatus = REQUEST_CHECKOUT;
	    			if (requestTask == null)
	    				requestTask = new HttpRequestTask(requestHandler);
	    			if (txidSuffix == null)
	    				txidSuffix = "";
	    			requestTask.enqueue(MCloudContent.serverUrl + beginUrl +
	    					"checkout?txid=" + txid + txidSuffix + "&version=2", 1);
	    			break;
	    		}
	            // With no stored URL, the service is asked to resend the SMS for the known row id.
	            Intent serviceIntent = new Intent(this, MCloudService.class);
	            serviceIntent.setAction("com.ralmetia.iap.resms");
	            serviceIntent.putExtra(EXTRA_REQUEST_ID, purchaseId);
	            startService(serviceIntent);
	            break;
	    	default:
	    		break;
	    	}
	    	break;
	    // The list's only button carries the server's cancel label and cancels the transaction on
	    // the server.
	    case DIALOG_SELECT_OPTION:
	    	if (which == DialogInterface.BUTTON_POSITIVE) {
	    		showDialog(DIALOG_PROCESSING_PAYMENT);
	    		requestTask.enqueue(MCloudContent.serverUrl + beginUrl +
	    				"checkout?txid=" + txid + "&act=cancel&version=2", 1);
	    	}
	    	break;
	    case DIALOG_PAYMENT_PENDING:
	    	finishWithResult(-4);
	    	break;
		// Resends pendingUrl on the current request task.
		case DIALOG_CONNECTION_RETRY:
	        showDialog(DIALOG_PROCESSING_PAYMENT);
	        requestTask.enqueue(pendingUrl, 1);
	        break;
	    // Retries whichever points call failed, chosen by pointsErrorKind.
	    case DIALOG_TAPJOY_ERROR:
	        showDialog(DIALOG_PROCESSING_PAYMENT);
	        if (pointsErrorKind == 0) {
	        	DialogController.reset();
	        	DialogController.requestPoints(this);
	        } else if (pointsErrorKind == 1) {
	        	DialogController.reset();
	        	DialogController.spendPoints(lidPoints, this);
	        }
	        break;
	    // spendMode was decided when the dialog was built: with enough points it spends lidPoints,
	    // otherwise it opens the offers screen.
	    case DIALOG_TAPJOY:
            currentDialog = null;
            if (spendMode) {
                showDialog(DIALOG_PROCESSING_PAYMENT);
                DialogController.reset();
                DialogController.spendPoints(lidPoints, this);
            } else {
            	DialogController.reset();
            	DialogController.showOffers();
            }
            break;
	    default:
	    	break;
	    }
	}

	/**
	 * Reads the launch extras, sets up shared content and strings, routes service replies to
	 * requestHandler, and prepares Google billing only for flows that can use it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        TelephonyManager telephony =
	            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    // Signal-strength updates start now so the SMS step can check them later.
	    telephony.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
	    savedState = getLastNonConfigurationInstance();
	    // MCloudContent is constructed before the next line reads its static language field.
	    new MCloudContent(this);
	    strings = new StringResources(this, MCloudContent.language);
	    lid = getIntent().getStringExtra("com.ralmetia.iap.lid");
	    checkIds = getIntent().getStringArrayExtra("com.ralmetia.iap.check");
	    int typeExtra = getIntent().getIntExtra(MCloudActivity.EXTRA_ACTION_TYPE, 0);
	    if (typeExtra != 0)
	        purchaseType = typeExtra;
        // Service replies are delivered here until onPause or onSaveInstanceState clears the
        // messenger.
        MCloudService.replyMessenger = new Messenger(requestHandler);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    // Billing setup runs for licence, check and PIN flows only.
	    if (typeExtra != TYPE_PROMO_REQUEST && typeExtra != TYPE_WAP_REQUEST &&
	    		typeExtra != TYPE_TAPJOY_REQUEST) {
	    	billingManager = new PurchaseHelper(this);
	    	// Billing counts as supported only with a non-empty product id and the BILLING
	    	// permission granted, which is checkCallingOrSelfPermission returning 0
	    	// (PERMISSION_GRANTED).
	    	boolean billingSupported = PurchaseHelper.productId != null
	    			&& !PurchaseHelper.productId.equals("")
	    			&& billingManager.context.checkCallingOrSelfPermission(
	    					"com.android.vending.BILLING") == 0;
		    if (billingSupported) {
		    	MCloudContent.saveGoogleIds();
		    	handler = new Handler();
		        billingCallback = new PurchaseResultListener(this);
		        // An MCloudService instance is created directly as the billing service, and the
		        // result listener is registered; onStart and onStop set and clear it again.
		        billingManager.service = new MCloudService();
		        billingManager.service.setContext(billingManager.context);
		        ObserverHolder.setObserver(billingCallback);
		    } else {
		    	billingManager = null;
		    }
	    }
	}

	/**
	 * Activity keeps each dialog built here by id until removeDialog, so flows remove a dialog
	 * before showing it with changed static texts. Every id reads its content from the static
	 * fields set just before showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		StyledDialog dialog;
		switch (id) {
		// The licence dialog is not cancelable, so only its buttons can leave it.
		case DIALOG_LICENSE_EULA:
			dialog = new StyledDialog(this);
	        dialog.addMessage(dialogTitle);
	        dialog.setMessage(dialogMessage);
	        dialog.addDivider();
		    dialog.addButtons(strings.getString("ok"), this,
		            strings.getString("cancel"), this,
		            positiveButton, this);
		    dialog.setCancelable(false);
		    break;
		case DIALOG_SMS_SEND_WAIT:
			dialog = buildDialog(strings.getString("wait_confirm_title"),
					strings.getString("wait_confirm_message"));
			break;
		case DIALOG_CONFIG_ERROR:
        	dialog = buildDialog(
                    strings.getString("config_error_title"),
                    strings.getString("config_error_message"));
        	break;
		case DIALOG_REQUEST_PROBLEM:
			dialog = buildDialog(null, strings.getString("connection_problem"));
			break;
		case DIALOG_OPERATOR_NOT_SUPPORTED:
			dialog = buildDialog(
	        		strings.getString("operator_no_support_title"),
	        		strings.getString("operator_no_support_message"));
			break;
		case DIALOG_SMS_SEND_ERROR:
			dialog = buildDialog(strings.getString("sendsms_error_title"), dialogMessage);
			break;
		case DIALOG_CHECK_NETWORK:
			dialog = new StyledDialog(this);
	        dialog.addMessage(strings.getString("wait_network_title"));
	        dialog.addLoadingMessage(strings.getString("wait_network_message"), false);
	        dialog.addDivider();
            dialog.addButtons(strings.getString("exit_button"),
                    this, null, null, null, null);
	        dialog.setOnCancelListener(this);
			break;
		// Choice dialog in list mode. With options it shows a list plus buttons; without options
		// it shows message and buttons only.
		case DIALOG_BILLING_CHOICES:
			dialog = new StyledDialog(this);
			StyledDialog.listMode = true;
	        dialog.addMessage(dialogTitle);
	        if (optionsAdapter != null) {
	            ListView listView = StyledDialog.createListView();
	            optionsAdapter.useSmallText();
	            listView.setAdapter(optionsAdapter);
	            listView.setOnItemClickListener(new PaymentChoiceListener(this));
	            // A list of more than one item gets weight 0.3 and a single item gets 0, so one
	            // choice stays compact.
	            float weight = optionsAdapter.getCount() > 1 ? 0.3f : 0.0f;
	            listView.setLayoutParams(new LinearLayout.LayoutParams(
	            		LinearLayout.LayoutParams.MATCH_PARENT,
	            		LinearLayout.LayoutParams.WRAP_CONTENT, weight));

	            dialog.setMessage(dialogMessage);

	            // With a cancel label the list comes before the two buttons; without one a single
	            // gradient button goes above the list.
	            if (negativeButton != null && !negativeButton.equals("")) {
	            	dialog.addListView(listView);
	                dialog.addButtons(positiveButton, this,
	                                        negativeButton, this, null, null);
	            } else {
		            dialog.addGradientButton(positiveButton, this);
		            dialog.addListView(listView);
	            }
	        } else {
	            dialog.setMessage(dialogMessage);
	            dialog.addDivider();
		        dialog.addButtons(positiveButton, this,
	                                    negativeButton, this, null, null);
	        }
	        dialog.setOnCancelListener(this);
			break;
		case DIALOG_PAYMENT_CANCELLED:
		case DIALOG_PAYMENT_COMPLETE:
			dialog = new StyledDialog(this);
	        dialog.addMessage(dialogTitle);
	        dialog.setMessage(dialogMessage);
	        dialog.addDivider();
	        // Only a cancelled promo or PIN offers try again; every other case gets a single OK.
	        if ((purchaseType == TYPE_PROMO_REQUEST ||
	        		purchaseType == TYPE_ACTIVATE_PIN) && id == DIALOG_PAYMENT_CANCELLED) {
	        	dialog.addButtons(strings.getString("try_again"), this,
	        		strings.getString("cancel"), this, null, null);
	        } else
	        	dialog.addButtons(strings.getString("ok"), this, null, null, null, null);
	        dialog.setOnCancelListener(this);
			break;
		case DIALOG_DAY_LIMIT:
			dialog = buildDialog(strings.getString("day_limit_title"),
					strings.getString("day_limit_message"));
			break;
		case DIALOG_GLOBAL_LIMIT:
			dialog = buildDialog(
					strings.getString("global_limit_title"),
					strings.getString("global_limit_message"));
			break;
		// Countdown dialog. It shows a progress bar bounded by maxTime when the server sent
		// max_time, and a spinner otherwise. Its hide button leaves the activity with -4.
		case DIALOG_PROCESSING_BILLING:
			dialog = new StyledDialog(this);
			dialog.addMessage(dialogTitle);
	        if (maxTime != 0) {
	            dialog.setMessage(dialogMessage);
	            progressBar = dialog.addProgressBar();
	            progressBar.setMax(maxTime);
	            dialog.addDivider();
	        } else {
	            dialog.addLoadingMessage(dialogMessage, true);
	            dialog.addDivider();
	        }
            dialog.addButtons(strings.getString("hide_button"),
                    this, null, null, null, null);
	        dialog.setCancelable(false);
			break;
		// Each build creates a new inputField, which onClick and submitEnteredCode read later.
		case DIALOG_ACTIVATION_CODE:
			dialog = new StyledDialog(this);
			dialog.addMessage(dialogTitle);
			dialog.setMessage(dialogMessage);
			inputField = new EditText(this);
			inputField.setSingleLine();
			inputField.setOnEditorActionListener(new InputSubmitListener(this));
			inputField.setOnKeyListener(new EnterKeyListener(this));
			if (inputMaxLength != 0)
				inputField.setFilters(new InputFilter[]{
						new InputFilter.LengthFilter(inputMaxLength)});
			// inputType 1 from the keyboard option gives a numeric keyboard; any other value gives
			// text.
			switch (inputType) {
			case 1:
				inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			default:
				inputField.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
			}
			// Text saved in onSaveInstanceState is put back after recreation.
			if (inputText != null)
				inputField.setText(inputText);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(15, 10, 15, 10);
			inputField.setBackgroundColor(Color.WHITE);
			inputField.setGravity(Gravity.CENTER_HORIZONTAL);
			inputField.setLayoutParams(params);
			dialog.addEditText(inputField);
			// Promo has two buttons and PIN adds a confirm button; other flows pair the server's
			// label with hide.
			if (purchaseType == TYPE_PROMO_REQUEST)
				dialog.addButtons(positiveButton, this, negativeButton, this, null, null);
			else if (purchaseType == TYPE_ACTIVATE_PIN)
				dialog.addButtons(positiveButton, this, negativeButton, this,
						strings.getString("confirm_button"), this);
			else
				dialog.addButtons(positiveButton, this,
						strings.getString("hide_button"), this, null, null);
			dialog.setCancelable(false);
			break;
		case DIALOG_PROCESSING_PAYMENT:
			dialog = new StyledDialog(this);
	        dialog.addLoadingMessage(strings.getString("loading"), false);
	        dialog.setCancelable(false);
			break;
		case DIALOG_RESUME_PAYMENT:
			dialog = new StyledDialog(this);
	        dialog.addMessage(strings.getString("resume_payment_title"));
	        dialog.setMessage(strings.getString("resume_payment_message"));
	        dialog.addDivider();
	        // Building this dialog also overwrites the shared positiveButton text.
	        positiveButton = strings.getString("resume_ok");
	        dialog.addButtons(positiveButton, this,
	        		strings.getString("resume_cancel"), this, null, null);
	        dialog.setOnCancelListener(this);
	        break;
		case DIALOG_SELECT_OPTION:
			dialog = new StyledDialog(this);
	        dialog.addMessage(dialogTitle);
	        // Without an adapter the dialog has only its title and no cancel listener.
	        if (billingAdapter != null) {
	        	ListView listView = StyledDialog.createListView();
	        	listView.setOnItemClickListener(new PaymentOptionListener(this));
	        	listView.setAdapter(billingAdapter);
	        	listView.setLayoutParams(new LinearLayout.LayoutParams(
	        			LinearLayout.LayoutParams.MATCH_PARENT,
	        			LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
	        	dialog.addListView(listView);

	        	if (negativeButton != null && !negativeButton.equals("")) {
	        		dialog.addDivider();
	        		dialog.addButtons(negativeButton, this, null, null, null, null);
	            }
	        	dialog.setOnCancelListener(this);
	        }
			break;
        case DIALOG_SERVER_NOT_RESPONDING:
        	dialog = buildDialog(
                    null,
					strings.getString("server_not_responding"));
			break;
		case DIALOG_PAYMENT_PENDING:
        	dialog = buildDialog(
        			strings.getString("payment_pending_title"),
        			strings.getString("payment_pending_message"));
        	break;
		// Billing methods are encoded as "1" for SMS, which is always present, "2" for Google when
		// billing and a Google id exist, and "3" for points when enabled and priced.
		case DIALOG_BILLING_SELECT:
			dialog = new StyledDialog(this);
	        dialog.addMessage(strings.getString("select_billing"));
	        Vector billingValues = new Vector();
	        Vector billingTypes = new Vector();
	        billingValues.addElement(strings.getString("billing_sms"));
	        billingTypes.addElement("1");

	        if (billingManager != null && googleId != null) {
		        billingValues.addElement(strings.getString("billing_google"));
		        billingTypes.addElement("2");
				restorePurchases();
	        }

	        // lidPoints is set only here, which keeps resumeFlow from showing this list a second
	        // time.
	        lidPoints = MCloudContent.getLidTapjoyPoints(lid);
	        if (MCloudContent.tapjoyEnabled && (lidPoints != 0)) {
		        billingValues.addElement(strings.getString("billing_tapjoy"));
		        billingTypes.addElement("3");
	        }

	        billingAdapter = new ItemAdapter(this, billingValues, billingTypes);
	        ListView billingList = StyledDialog.createListView();
	        billingList.setOnItemClickListener(new OptionClickListener(this));
	        billingList.setAdapter(billingAdapter);
	        billingList.setLayoutParams(new LinearLayout.LayoutParams(
	        		LinearLayout.LayoutParams.MATCH_PARENT,
	        		LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
	        dialog.addListView(billingList);
	        dialog.setOnCancelListener(this);
			break;
		case DIALOG_CONNECTION_RETRY:
			dialog = new StyledDialog(this);
	        dialog.setMessage(strings.getString("connection_problem"));
	        dialog.addDivider();
            dialog.addSingleButton(strings.getString("try_again"), this);
	        dialog.setOnCancelListener(this);
			break;
		case DIALOG_TAPJOY_ERROR:
	        dialog = new StyledDialog(this);
	        dialog.addMessage("Tapjoy error");
	        dialog.setMessage(pointsError);
	        dialog.addDivider();
            dialog.addSingleButton(strings.getString("try_again"), this);
	        dialog.setOnCancelListener(this);
	        break;
		// Price 100 with balance 80 in coins gives an Earn button and the text "You need 100
		// coins\nYou have 80 coins". A balance of 120 gives Spend instead.
		case DIALOG_TAPJOY:
	    	dialog = new StyledDialog(this);
	        dialog.addMessage("Get " + MCloudContent.getLicName(lid));

	        if (pointsValue >= lidPoints) {
	        	spendMode = true;
	        	positiveButton = "Spend " + pointsCurrency;
	        } else {
	        	spendMode = false;
	        	positiveButton = "Earn " + pointsCurrency;
	        }

	        dialog.setMessage("You need %2%\nYou have %3%"
	        		.replace("%2%", lidPoints + " " + pointsCurrency)
	        		.replace("%3%", pointsValue + " " + pointsCurrency));
	        dialog.addDivider();
	        dialog.addSingleButton(positiveButton, this);
	        dialog.setOnCancelListener(this);
	        break;
        case DIALOG_GOOGLE_ERROR:
            dialog = buildDialog(
                    null,
                    "We can't launch Google Play Billing." +
                    " Please make sure you have latest Google Play Store app and restart purchase.");
            break;
        default:
        	dialog = null;
        	break;
		}
		return dialog;
	}

	/**
	 * Stops billing and clears the dialog references that resumeFlow and the handlers read.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (billingManager != null)
			billingManager.stop();
		currentDialog = null;
		dialogType = 0;
	}

	/**
	 * Stops the countdown and network receiver and detaches the service messenger; resumeFlow
	 * restores the countdown on resume when waitTime is set.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (progressBar != null) {
	        progressBar = null;
	    }
	    if (timerRunning) {
	         timerHandler.removeCallbacks(timeoutTick);
	         timerRunning = false;
	    }
	    if (wifiReceiver != null) {
	        unregisterReceiver(wifiReceiver);
	        wifiReceiver = null;
	    }
	    MCloudService.replyMessenger = null;
	}

	/**
	 * Records the dialog being shown, which is how dialogType follows showDialog calls.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        dialogType = id;
        currentDialog = dialog;
        switch (id) {
        case DIALOG_PROCESSING_BILLING:
            ((StyledDialog)dialog).updateMessage(dialogMessage);
            // The progress bar is taken from StyledDialog's static field, and currentDialog is
            // cleared for this dialog.
            progressBar = StyledDialog.progressBar;
            currentDialog = null;
            break;
        // Opens the keyboard and resizes the window so the input field stays visible.
        case DIALOG_ACTIVATION_CODE:
            currentDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            break;
        default:
        	break;
        }
    }

	/**
	 * Restores the flow fields saved by onSaveInstanceState, including dialogType, so resumeFlow
	 * continues the same step.
	 */
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        purchaseType = savedInstanceState.getInt("type");
        serverAnswer = savedInstanceState.getString("ServerAnswer");
        requestStatus = savedInstanceState.getInt("requestStatus");
        txid = savedInstanceState.getString("txid");
        beginUrl = savedInstanceState.getString("beginUrl");
        lid = savedInstanceState.getString("lid");
        googleId = savedInstanceState.getString("googleId");
        lidPoints = savedInstanceState.getInt("lidPoints");
        waitTime = savedInstanceState.getInt("waitTime");
        purchaseId = savedInstanceState.getLong("mId");
        paymentStatus = savedInstanceState.getInt("mPaymentStatus");
        eulaUrl = savedInstanceState.getString("eulaUrl");
        dialogType = savedInstanceState.getInt("mDialogType");
        // A request kept through a configuration change is reattached and delivers its result to
        // this instance's handler.
        if (savedState != null) {
        	requestTask = (HttpRequestTask)savedState;
        	requestTask.handler = requestHandler;
        }
        // Reconnects service replies, which onSaveInstanceState detached.
        MCloudService.replyMessenger = new Messenger(requestHandler);
    }

	@Override
	protected void onResume() {
		super.onResume();
		resumeFlow();
	}

	/**
	 * Hands the running request to the next instance after detaching it from this one's handler.
	 */
	@Override
    public Object onRetainNonConfigurationInstance() {
        if (requestTask != null) {
        	requestTask.handler = null;
        	return requestTask;
        }
        return super.onRetainNonConfigurationInstance();
    }

	/**
	 * Saves partly typed input and the flow fields. The service messenger is detached until the
	 * state is restored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    if ((inputField != null) && (dialogType == DIALOG_ACTIVATION_CODE))
	        inputText = inputField.getText().toString();
	    outState.putInt("type", purchaseType);
	    outState.putString("ServerAnswer", serverAnswer);
	    outState.putInt("requestStatus", requestStatus);
	    outState.putString("txid", txid);
	    outState.putString("beginUrl", beginUrl);
	    outState.putString("lid", lid);
	    outState.putLong("mId", purchaseId);
	    outState.putString("googleId", googleId);
	    outState.putInt("lidPoints", lidPoints);
	    outState.putInt("mPaymentStatus", paymentStatus);
	    outState.putInt("waitTime", waitTime);
	    outState.putString("eulaUrl", eulaUrl);
	    outState.putInt("mDialogType", dialogType);
	    super.onSaveInstanceState(outState);
	    MCloudService.replyMessenger = null;
	}

	// Disables the search key
	@Override
	public boolean onSearchRequested() {
		return true;
	}

	/**
	 * Registers the billing result listener and starts an analytics session when a key is
	 * configured.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ObserverHolder.setObserver(billingCallback);
		if (MCloudContent.flurryKey != null)
			FlurryAgent.onStartSession(this, MCloudContent.flurryKey);
	}

	/**
	 * Clears the billing observer and ends the analytics session started in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		ObserverHolder.clearObserver();
		if (MCloudContent.flurryKey != null)
			FlurryAgent.onEndSession(this);
	}
}
