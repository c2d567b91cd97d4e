package com.ralmetia.iap;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralmetia.iap.tapjoy.TapjoyNotifier;
import com.ralmetia.iap.tapjoy.TapjoySpendPointsNotifier;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Vector;

public class MCloudContent {
    public static final String EXTRA_FREE_TIME = "com.ralmetia.iap.time";
    public static final String EXTRA_FREE_LIMIT = "com.ralmetia.iap.limit";
    public static final String EXTRA_LID = "com.ralmetia.iap.lid";
    public static final String EXTRA_LIC_NAME = "com.ralmetia.iap.name";
    public static final String PAYMENT_STATUS = "com.ralmetia.iap.payment";
    public static final int PAYMENT_OK = 1;
    public static final int PAYMENT_REFUNDED = 2;
    
    // Flag indicating presence of SMS support
    protected static int licenseStatus;
    // Flag indicating presence of a running request
    protected static int pendingRequest = 0;
    // Promo code 
    protected static String language;
    // Device identifier
    protected static String deviceId;
    // SIM operator code
    protected static String simOperator;
    // Enable or disable debug mode
    private static boolean smsDebugEnabled = false;
    // List of pairs 'mCloud product ID' <-> 'Google Play product ID'
    private static HashMap googleIds = new HashMap();
    // Flurry key
    protected static String flurryKey = null;
    // Tapjoy initializing flag
    protected static boolean tapjoyEnabled = false;
    // List of pairs 'mCloud product ID' <-> 'Tapjoy points' for all MCloudProducts
    private static HashMap tapjoyPoints = new HashMap();
    // Payment server
    protected static String serverUrl = "http://platform.example";
    
    // Used for storing and reading license data
    protected static String bundleName;
    // Stored token, persisted in preferences under "q"
    protected static String storedToken;
    // Common context object
    private static Context context;
    // Tapjoy uses it's own context
    private static Context tapjoyContext;
    
    protected static String getTodayDate() {
    	Calendar c = Calendar.getInstance();
    	String result = c.get(Calendar.DAY_OF_MONTH) + ".";
    	result += c.get(Calendar.MONTH) + ".";
    	result += c.get(Calendar.YEAR);
        return result;
    }
    
    private static Vector readFromFile(String name) {
		Vector result = new Vector();
		DataInputStream in = null;
		
		try {
        	in = new DataInputStream(context.openFileInput(name));
	        while (in.available() > 0) {
	        	result.addElement(in.readUTF());
	        }
		} catch (Throwable th) {
        	Log.d("MCLOUD", "readFromFile exception");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException exIO) {}
			}
		}
        return result;
    }
    
    private static Vector replaceEmptyFields(Vector list) {
    	for (int t = 0; t < list.size(); t = t + 10) {
    		if (((String) list.elementAt(t + 6)).equals("")) {
    			list.setElementAt("N/A", t + 6); // Replace price
    		}
	    }
	    return list;
	}
    
    protected static void saveToken(String value) {
    	storedToken = value;
    	SharedPreferences settings = context.getSharedPreferences(bundleName, Context.MODE_PRIVATE); // Open preferences
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("q", value);
        editor.commit(); // Apply changes
    }
    
    private static void writeToFile(String name, Vector list) {
		DataOutputStream out = null;
		
        try {
        	out = new DataOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
	        String next;
	        for (Enumeration e = list.elements(); e.hasMoreElements();) {
	            next = (String) e.nextElement();
	            if (next == null) {
	            	next = "";
	            }
	            out.writeUTF(next);
	        }
        } catch (Throwable th) {
            Log.d("MCLOUD", "saveToFile exception");
        } finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException exIO) {}
			}
		}
    }
    
    protected static boolean syncLicenses(Vector list) {
    	Vector oldList = readFromFile(bundleName + "liclist");
    	
    	Vector result;
    	
        String id = "";
		boolean found = false;
		int foundIndex = 0;
		String[] tmp = null;
		
		for (int t = 0; t < oldList.size(); t += 10) {
			if (list.size() == 0) {
				break;
			}
			found = false;
			id = (String) oldList.elementAt(t + 0);
			for (int t2 = 0; t2 < list.size(); t2++) {
				tmp = (String[]) list.elementAt(t2);
				if (id.equals(tmp[0])) {
					found = true;
					foundIndex = t2;
					break;
				}
			}
			if (found) { // Update license data
				for (int t2 = 1; t2 < 10; t2++) {
					if (tmp[t2].length() > 0) {
						oldList.setElementAt(tmp[t2], t + t2);
					}
				}
				list.removeElementAt(foundIndex);
			}
		}
		
		if (oldList.size() == 0) { // First time app launch
			for (Enumeration e = list.elements(); e.hasMoreElements();) {
				tmp = (String[]) e.nextElement();
				for (int t2 = 0; t2 < tmp.length; t2++) {
					oldList.addElement(tmp[t2]);
				}
			}
		}
		
		if (!validateLicenses(oldList)) {
			result = replaceEmptyFields(oldList);
		} else {
			result = oldList;
		}
		
		writeToFile(bundleName + "liclist", result);
        pendingRequest = 0;
        return true;
	}
	
	private static boolean validateLicenses(Vector list) {
		boolean result = false;
		if (list == null || list.size() == 0) {
			return result;
		}
		boolean isPermanentlyRemoved = false;
		
		for (int t=0; t<list.size(); t=t+10) {
			String str = (String) list.elementAt(t + 8);
            String[] arr = str.split("\\|");
            int days = 0;
            if (arr.length == 2) {
                days = Integer.parseInt(arr[0]);
            } else if (arr.length >= 3) { // Sum every third value
            	for (int x=0; x<arr.length; x=x+3) {
            		days += Integer.parseInt(arr[x]);
            	}
            }
            if (days > 5) {
            	isPermanentlyRemoved = true;
            }
		}
		
		if (isPermanentlyRemoved) {
			for (int t=0; t<list.size(); t=t+10) {
				list.setElementAt("", t+8);
			}
		}
		
		for (int t=0; t<list.size(); t=t+10) { // Loop by items count inside license list
			// Fields 6 and 8 must not be empty
			if (((String) list.elementAt(t + 6)).equals("")) {
				return false; // License object doesn't contain product price
			}
			if (((String) list.elementAt(t + 8)).equals("")) {
				return false; // License object doesn't contain field 8
			}
		}
		result = true;
		return result;
	}
    
    /**
     * Use this function to start payment activity with a specified parent Activity object.
     * 
     * @param activity Parent payment activity.
     * @param requestCode If >= 0, this code will be returned in 
     * onActivityResult() when the activity exits.
     * @param language Language of the payment screens, sent to the server with each request.
     */
    public static void startPaymentActivity(Activity activity, int requestCode, String language, String id) {
    	context = activity;
    	MCloudContent.language = language;
        Intent intent = new Intent(activity, MCloudActivity.class);
        if (id != null && !id.equals("")) { // Allow to skip id parameter will full manual product list selection
            intent.putExtra(EXTRA_LID, id); // Put product ID into extras
            intent.putExtra("com.ralmetia.iap.type", MCloudActivity.TYPE_LICENSE);
        }
        activity.startActivityForResult(intent, requestCode);
    }
    
    /**
     * Use this function to start license check activity with a specified parent Activity object.
     * 
     * @param activity Parent payment activity.
     * @param requestCode If >= 0, this code will be returned in 
     * onActivityResult() when the activity exits.
     * @param lids If provided you need to send that lids.
     */
    public static void checkLicense(Activity activity, int requestCode, String[] lids) {
    	context = activity;
        Intent intent = new Intent(activity, MCloudActivity.class);
        intent.putExtra("com.ralmetia.iap.type", 5);
        intent.putExtra("com.ralmetia.iap.check", lids);
        activity.startActivityForResult(intent, requestCode);
    }
    
    /**
     * Use this function to start promo code check activity with a specified parent Activity object.
     * 
     * @param activity Parent payment activity.
     * @param requestCode If >= 0, this code will be returned in 
     * onActivityResult() when the activity exits.
     * @param language Language of the payment screens, sent to the server with each request.
     * @param id Product id to check promo.
     */
    public static void checkPromoCode(Activity activity, int requestCode, String language, String id) {
    	context = activity;
    	MCloudContent.language = language;
        Intent intent = new Intent(activity, MCloudActivity.class);
        intent.putExtra("com.ralmetia.iap.lid", id); // Put product ID into extras
        intent.putExtra("com.ralmetia.iap.type", MCloudActivity.TYPE_PROMO_REQUEST);
        activity.startActivityForResult(intent, requestCode);
    }
    
    public static Vector getProducts(Activity activity, int requestCode, String language) {
    	Vector result = null;
    	context = activity;
    	MCloudContent.language = language;
    	Vector list = readFromFile(bundleName + "liclist");
    	if (list.size() <= 0) {
    		pendingRequest = 1; // Set empty product list flag
        	Intent intent = new Intent(activity, MCloudActivity.class);
            intent.putExtra("com.ralmetia.iap.type", MCloudActivity.TYPE_WAP_REQUEST);
            activity.startActivityForResult(intent, requestCode);
    	} else {
    		MCloudProduct product;
	        String id;
	        result = new Vector();
	        for (int t=0; t<list.size(); t=t+10) {
	            // Create new product object and put id, name and price to the result list
                product = new MCloudProduct((String) list.elementAt(t + 0));
                product.name = (String) list.elementAt(t + 1);
                product.price = (String) list.elementAt(t + 6);
                product.currency = (String) list.elementAt(t + 7);
                id = (String) list.elementAt(t + 0);
                SQLiteDatabase db = new PurchaseDbHelper(context).getWritableDatabase();
                String mySql = "SELECT id FROM purchase WHERE (status=3 OR status=2 OR status=4) AND lid=?";
                Cursor cursor = db.rawQuery(mySql, new String[] {id});
                if (cursor.getCount() == 0) { // Check if already purchased or sms not yet sent
                	product.purchaseStatus = 1;
                	cursor.close();
                	db.close(); // Close DB connection
                } else {
                	product.purchaseStatus = 2;
                	cursor.close();
                	db.close(); // Close DB connection
                }
                result.addElement(product);
            }
    	} 
        return result;
    }
    
    /**
     * Use this to get the Google Play product ID paired with a mCloud lid.
     * 
     * @return If null, then no Google Play product ID is paired with that lid.
     */
    public static String getGoogleId(String lid) {
    	if (googleIds.containsKey(lid)) {
        	return (String) googleIds.get(lid);
        }
        return null;
    }
    
    public static void getTapjoyPoints(TapjoyNotifier tapjoyNotifier) {
    	DialogController.connectTapjoy();
        DialogController.requestPoints(tapjoyNotifier);
    }
    
    public static void setLidTapjoyPoints(String lid, int points) {
    	tapjoyPoints.put(lid, points);
    }
    
    public static int getLidTapjoyPoints(String lid) {
    	int points = 0;
    	if (tapjoyPoints.containsKey(lid)) {
    		points = (Integer) tapjoyPoints.get(lid);
        }
        return points;
    }
    
    /**
     * Use this to spend Tapjoy points.
     * 
     * @param count Points to spend.
     * @param tapjoySpendPointsNotifier Class implements TapjoySpendPointsNotifier interface.
     */
    public static void tapSpendTapPoints(int count, TapjoySpendPointsNotifier tapjoySpendPointsNotifier) {
    	DialogController.connectTapjoy();
        DialogController.spendPoints(count, tapjoySpendPointsNotifier);
    }
    
    /**
     * Use this to launch Tapjoy offers activity.
     */
    public static void tapJoyShowOffers() {
    	if (!isOnline()) {
        	Intent intent = new Intent(tapjoyContext, MCloudActivity.class);
            intent.putExtra("com.ralmetia.iap.type", MCloudActivity.TYPE_TAPJOY_REQUEST);
            tapjoyContext.startActivity(intent);
        } else {
        	DialogController.connectTapjoy();
            DialogController.showOffers();
        }
    }
    
    public static boolean isOnline() {
    	ConnectivityManager cm = (ConnectivityManager) tapjoyContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
    }
    
    /**
     * Use this to set the bundle name used for preferences and license storage.
     */
    public static void setBundle(String bundle) {
    	bundleName = bundle;
    }
    
    /**
     * Use this to set the payment server URL.
     */
    public static void setServer(String url) {
    	serverUrl = url;
    }
    
    /**
     * Use this to set the key used by the purchase helper.
     */
    public static void setKey(String key) {
    	PurchaseHelper.productId = key;
    }
    
    /**
     * Use this to set pair of mCloud product ID and Google Play IAB product ID.
     */
    public static void setGoogleId(String lid, String productId) {
    	googleIds.put(lid, productId);
    }
    
    public static void smsDebug(boolean status) {
    	smsDebugEnabled = status;
    }
    
    public static boolean isSmsDebug() {
    	return smsDebugEnabled;
    }
    
    public static void setupFlurry(String key) {
    	flurryKey = key;
    }
    
    public static void setupTapjoy(Context c, String tapId, String tapKey) {
    	tapjoyContext = c;
        tapjoyEnabled = true;
        DialogController.initTapjoy(c, tapId, tapKey);
    }
    
    /**
     * Call this to save the Google product IDs in SharedPreferences.
     */
    public static void saveGoogleIds() {
        // Store Map as SharedPreferences
        SharedPreferences settings = context.getSharedPreferences("com.ralmetia.iap.google.productIds", Context.MODE_PRIVATE); // Open preferences
        SharedPreferences.Editor editor = settings.edit().clear();
        Entry me;
        for (Iterator mi = googleIds.entrySet().iterator(); mi.hasNext();) {
            me = (Entry) mi.next();
            editor.putString((String) me.getValue(), (String) me.getKey());
        }
        editor.commit();
    }
    
    /**
     * Call this to get product name by it's mCloud lid.
     */
    public static String getLicName(String id) {
        String name = null;
        Vector licList = readFromFile(bundleName + "liclist");
        for (int t = 0; t < licList.size(); t=t+10) {
	        if (((String) licList.elementAt(t)).equals(id)) {
	            name = (String) licList.elementAt(t + 1);
	        }
        }
        return name;
    }
    
    /**
     * Call this to get mCloud lid by Google Play product ID.
     */
    public static String getLidByGoogle(String productId) {
        for (Iterator mi = googleIds.entrySet().iterator(); mi.hasNext();) {
        	Entry me = (Entry) mi.next();
        	if (productId.equals(me.getValue())) {
        		return (String) me.getKey();
        	}
        }
        return null;
    }
    
    protected MCloudContent(Context activity) {
    	context = activity;
    	SharedPreferences settings = context.getSharedPreferences(bundleName, Context.MODE_PRIVATE);
        storedToken = settings.getString("q", "");
    	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = telephonyManager.getDeviceId();
        if (context.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
        	licenseStatus = 2;
        } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM) {
        	licenseStatus = 2;
        } else if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
        	licenseStatus = 2;
        } else { // Check you SIM operator
        	licenseStatus = 3;
            simOperator = telephonyManager.getSimOperator();
            if (simOperator == null) { // Check if SIM operator is null
            	simOperator = "";
            }
        }
    }
}
