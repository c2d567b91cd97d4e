/*
 * Runs the game inside one full-screen, landscape activity. It creates the Kernel, then builds a
 * frame layout holding the GL view and, when ads are on, a banner placeholder. It also wires
 * licensing, billing, analytics, location and sensors to that kernel. Lifecycle changes, touches
 * and hardware keys are passed to the kernel as numeric codes, mostly through TouchEventHandler.
 * Licence, purchase, HTTP and location results are not returned to callers; they are written into
 * kernel fields or static fields. Dialog and ad methods may be called off the UI thread, so they
 * post their work with runOnUiThread.
 */
package com.quanenia.minininjasmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.amobee.adsdk.AdManager;
import com.amobee.adsdk.AmobeeAdPlaceholder;
import com.amobee.adsdk.AmobeeInterstitial;
import com.amobee.adsdk.AmobeeInterstitialListener;
import com.amobee.adsdk.IAmobeeListener;
import com.flurry.android.FlurryAgent;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.cyreria.androidwrapper.base.WrapperMgr;

import java.util.Locale;

public class KandActivity extends Activity implements LocationListener {

    /**
     * Stays false until onLocationChanged receives a non-null fix, so it separates a real position
     * from the 0,0 defaults below.
     */
    public static boolean location_defined = false;
    public static double latitude = 0;
    public static double longitude = 0;
    public static KandGL1View view;
    public static LocationManager loc_mgr;
    public Kernel ker;
    public static FrameLayout layout;
    public static Thread gameloopthread;
    public static Context context;
    public static AdManager am;
    public AmobeeAdPlaceholder amobeeAdPlaceholder;
    public static ProgressDialog progressBar;
    public static KandError error;
    public static Object synchObj;

    /* Receives HTTP request results: arg1 is the request slot, arg2 the maximum body length */
    public Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                    // msg.what 0 stores the error text unchanged with Code 2, and msg.what 1
                    // stores the body with Code 1; slots hold Code 0 from onCreate until either
                    // arrives.
                    switch (msg.what) {
                    case 0:
                            Log.d("KERNEL", "response: error for request" + msg.arg1);
                            httpResponses[msg.arg1].ReponseBody = (String) msg.obj;
                            httpResponses[msg.arg1].Code = 2;
                            break;
                    case 1:
                            Log.d("KERNEL", "response successful for request" + msg.arg1);
                            String result = (String) msg.obj;
                            // Truncates to the caller's limit: with arg2 = 10 a 25-character body
                            // keeps its first 10 characters, while a shorter body is stored whole.
                            if (result.length() > msg.arg2) {
                                    result = result.substring(0, msg.arg2);
                            }
                            httpResponses[msg.arg1].ReponseBody = result;
                            httpResponses[msg.arg1].Code = 1;
                            break;
                    default:
                            break;
                    }
            }
    };

    /**
     * Called from the GL renderer's onSurfaceCreated, so the loop only starts once GL calls are
     * possible; each call starts a fresh thread and overwrites gameloopthread.
     */
    public void launchThread(){
            Thread thr = new Thread(){
                    public void run(){
                            setName("Game loop");
                            gameloopthread = Thread.currentThread();
                            ker.rungame();
                    }
            };
            thr.start();
    }

    /** Specify how many simultaneous http request are allowed **/
    private static int maxSimultaneousRequest = 8;
    /**
     * Indexed by msg.arg1 in the handler, so a request slot must be below maxSimultaneousRequest
     * or the write throws.
     */
    public static httpResponse[] httpResponses;

    /**
     * Code is 0 at start, 1 after success and 2 after an error, as set in onCreate and the
     * handler.
     */
    public class httpResponse{
            public int Code;
            public String ReponseBody;
    }

    public static boolean bAmazonLVL = false;
    public static boolean bLVL = true;
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private Handler mHandler;
    private BillingService mBillingService;
    private KandActivityPurchaseObserver mKandActivityPurchaseObserver;

    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;

    /**
     * With bLVL set, the answer arrives later through MyLicenseCheckerCallback as licenceresult 1,
     * 2 or 3; otherwise 4 is written at once. mChecker only exists if bLVL was true in onCreate.
     */
    public void CheckLicense() {
        if (bLVL) {
            mChecker.checkAccess(mLicenseCheckerCallback);
        }
        else {
            ker.licenceresult = 4;
        }
    }

    /**
     * Contacts no service: it writes result 1 with detail 256 when bAmazonLVL is set and 4
     * otherwise; the only device test is the manufacturer check in onCreate.
     */
    public void CheckAmazonLicense() {
        if (bAmazonLVL) {
            ker.amzlicenceresult = 1;
            ker.amzlicenceresultdetail = 256;
        }
        else {
            ker.amzlicenceresult = 4;
        }
    }

    /**
     * Maps the three licence outcomes to licenceresult 1 (allow), 2 (deny) and 3 (error), and
     * keeps the reason or error code in licenceresultdetail.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        public void allow(int policyReason) {
            if (isFinishing()) {
                // Ignore results once the Activity is finishing.
                return;
            }
            ker.licenceresult = 1;
            ker.licenceresultdetail = policyReason;
        }

        public void dontAllow(int policyReason) {
            if (isFinishing()) {
                // Ignore results once the Activity is finishing.
                return;
            }
            ker.licenceresult = 2;
            ker.licenceresultdetail = policyReason;
        }

        public void applicationError(int errorCode) {
            if (isFinishing()) {
                // Ignore results once the Activity is finishing.
                return;
            }
            ker.licenceresult = 3;
            ker.licenceresultdetail = errorCode;
        }
    }



    private String AmazonCurrentUser;

    public static boolean bAmazonInAppPurchase = false;
    public static boolean bAmazonReceivedUser = false;

    /**
     * Writes amzpurchaseover 4 when this purchase path is off and 5 while no user id has been
     * received; otherwise it sends the request, and the outcome comes back through the observer
     * registered in onStart.
     */
    public void RequestAmazonPurchase(String itemid) {
        if (bAmazonInAppPurchase){
            if(bAmazonReceivedUser){
                String requestId = PurchasingManager.initiatePurchaseRequest(itemid);
                Log.i("Amazon-IAP", "Activity AmazonInAppPurchase -----> PURCHASE REQUEST = "+itemid+" / " + requestId);
            } else {
                ker.amzpurchaseover = 5;
            }
        } else {
            ker.amzpurchaseover = 4;
        }
    }

    /**
     * The preferences file is named after the current user, so each user's stored data stays
     * separate; setCurrentUser must run first.
     */
    private SharedPreferences getSharedPreferencesForCurrentUser() {
        return getSharedPreferences(AmazonCurrentUser, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getSharedPreferencesEditor() {
        return getSharedPreferencesForCurrentUser().edit();
    }

    String getCurrentUser() {
        return AmazonCurrentUser;
    }

    void setCurrentUser(String currentUser) {
        this.AmazonCurrentUser = currentUser;
    }


    private static final String INAPPPURCHASETAG = "InAppPurchase";

    public static boolean bInAppPurchase = true;
    public static boolean bBillingSupported = false;
    public static boolean bBillingInAppSupported = false;

    /**
     * Needs all three flags; the two billing flags only become true in the observer's
     * onBillingSupported. Writes purchaseover 4 when billing is unavailable and 5 when sending
     * fails; otherwise onRequestPurchaseResponse writes 1, 2 or 3 later.
     */
    public void RequestPurchase(String itemid) {
        if (bInAppPurchase && bBillingSupported && bBillingInAppSupported){
            // Success requires both a true return and a non-negative lastRequestId.
            if(mBillingService.requestPurchase(itemid, "inapp", null) && mBillingService.lastRequestId >= 0){
                // The result arrives through the purchase observer
            }else{
                ker.purchaseover = 5;
            }
        } else {
            ker.purchaseover = 4;
       }
    }

    public static boolean bAdMAnager = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("KERNEL", "-----------------------> onCreate");
        // Built before anything else because every later step in onCreate writes into this kernel.
        ker = new Kernel(this);
        super.onCreate(savedInstanceState);
        WrapperMgr.launchGameMgr();
        context = getApplicationContext();
        loc_mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A 0 ms and 0 m minimum means every GPS fix reaches onLocationChanged.
        loc_mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
         if (bLVL) {
             String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
             ker.deviceid = deviceId;

             mLicenseCheckerCallback = new MyLicenseCheckerCallback();

             // Construct the LicenseChecker with a Policy.
             mChecker = new LicenseChecker(
                 this, new ServerManagedPolicy(this,
                     new AESObfuscator(SALT, getPackageName(), deviceId)),
                     "YOUR_BASE64_LICENSE_KEY"
                 );
         }

         ker.localelanguage = Locale.getDefault().getLanguage();
         ker.appsourcedir = getApplicationInfo().sourceDir;

        ker.packagename = getPackageName();
        ker.applibdir = getApplicationInfo().dataDir + "/lib";
        ker.appdatadir = getApplicationContext().getFilesDir().getAbsolutePath();

        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo ();
        ker.macaddress = info.getMacAddress();

        // compareTo is case-sensitive and exact, so any other manufacturer string ends the process
        // before any view is built.
        if (bAmazonLVL) {
            //Amazon Kindle Fire manufacturer
                String s1 = new String("Amazon");

               //Quit when not running on an Amazon device
               if(s1.compareTo(Build.MANUFACTURER) != 0){
                    WrapperMgr.exitWithoutKill();
                    System.exit(0);
                }

           }

        KandMP3.activity = this;

        KandSensors.setContext(getApplicationContext());
        KandSensors.setKernel(ker);
        // The instance is not kept; context and kernel go in through the static setters first.
        new KandSensors(120);

        layout = new FrameLayout(this);
        view = new KandGL1View(getApplication(), ker, this);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Must run before setContentView below, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The GL view is added first, so the ad placeholder added later draws above it, aligned to
        // the bottom.
        layout.addView(view);

        //Init Http response status
        httpResponses = new httpResponse[maxSimultaneousRequest];
        // Each slot starts with an empty body and Code 0, so readers never meet a null entry.
        for (int i=0;i<maxSimultaneousRequest;i++){
        	httpResponses[i] = new httpResponse(); 
        	httpResponses[i].ReponseBody = "";
        	httpResponses[i].Code = 0;
        }

       //inApp purchase
       if (bInAppPurchase) {
       Log.d("KERNEL", "InAppPurchase -----> Initialisation");
           mHandler = new Handler();
           mKandActivityPurchaseObserver = new KandActivityPurchaseObserver(mHandler);
           mBillingService = new BillingService();
           mBillingService.setContext(this);

           ResponseHandler.register(mKandActivityPurchaseObserver);

           // Both checks answer through onBillingSupported: a null type for the general check and
           // "inapp" for the in-app one.
           if (!mBillingService.checkBillingSupported()) {
           }
           if (!mBillingService.checkBillingSupported("inapp")) {
           }
       }

       if (bAdMAnager) {

           amobeeAdPlaceholder = new AmobeeAdPlaceholder(this);
           amobeeAdPlaceholder.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
           am = AdManager.getInstance(this);
           Log.d("Am", "settings");
           am.setServerURL("http://rrmprod.amobee.com/upsteed/wap/adrequest");
           am.parameters().setAdSpace("YOUR_AD_SPACE_ID");
           am.parameters().setTargetingParameter( "acc", "YOUR_AMOBEE_ACCOUNT_ID");

           // The listener only logs; no ad event changes game state.
           am.setAmobeeListener(new IAmobeeListener() {

          public void amobeeOnOverlayDismissed() {
          Log.d("KERNEL", "Amobee ------------> Ad Overlay Dismissed");
          }

          public void amobeeOnOverlay() {
          Log.d("KERNEL", "Amobee ------------> Ad Overlay");
          }

          public void amobeeOnLeavingApplication() {
          Log.d("KERNEL", "Amobee ------------> stop on leaving");
          }

          public void amobeeOnError() {
          Log.d("KERNEL", "Amobee ------------> Error");
          }

          public void amobeeOnAdRecieved(AmobeeAdPlaceholder placeholder) {
          Log.d("KERNEL", "Amobee ------------> Ad recieved");
          }

          public void amobeeOnAdFailed(AmobeeAdPlaceholder placeholder) {
          Log.d("KERNEL", "Amobee ------------> Ad not recieved");
          }
          });
           layout.addView(amobeeAdPlaceholder);
           Log.d("KERNEL", "Amobee ------------> AdView created");
       }

       this.setContentView(layout);
       // Created once and reused by StartProgressDialog, UpdateProgressDialog and
       // DismissProgressDialog, so those must not run before onCreate ends.
       progressBar = new ProgressDialog(this);
    }


@Override
protected void onStart() {
    Log.d("KERNEL", "-----------------------> onStart");
  super.onStart();
    // Opens the analytics session with location reporting and logging on; onStop closes it,
    // keeping the two paired.
    FlurryAgent.setReportLocation(true);
    FlurryAgent.setLogEnabled(true);
    FlurryAgent.setLogEvents(true);
    FlurryAgent.setLogLevel(0);
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

    if (bAmazonInAppPurchase) {
        Log.i("Amazon-IAP", "Activity Amazon InApp Purchase -----> PurchasingManager.registerObserver in onStart()");
        // A new observer is registered on every onStart.
        AmzInAppObserver myAmzInAppObserver = new AmzInAppObserver(this);
        PurchasingManager.registerObserver(myAmzInAppObserver);
    }

}

@Override
public void onResume(){

    Log.d("KERNEL", "-----------------------> onResume");

    super.onResume();
    WrapperMgr.onResumeMng();

    // Lifecycle states share the touch entry point: code 200 carries 0 on resume, 1 on pause, 2 on
    // stop and 3 on destroy; resume also sends 101 and pause sends 100.
    ker.TouchEventHandler(200, 0, 0, 0);
    ker.TouchEventHandler(101, 0, 0, 0);

    if (bAdMAnager) {
        // Banner refresh runs at 15 while resumed, and onPause sets it to 0 to stop it.
        am.setRefreshInterval(15);
        Log.d("KERNEL", "Amobee ------------> Start Ads refresh");
    }

    if (bAmazonInAppPurchase) {
        // The user id is requested again on every resume; RequestAmazonPurchase answers 5 until
        // bAmazonReceivedUser is set.
        PurchasingManager.initiateGetUserIdRequest();
        Log.i("Amazon-IAP", "Activity Amazon InApp Purchase -----> PurchasingManager.initiateGetUserIdRequest in onResume()");
    }


}


@Override
public void onPause(){

    Log.d("KERNEL", "-----------------------> onPause");

    super.onPause();
    WrapperMgr.onPauseMng();

    ker.TouchEventHandler(200, 1, 0, 0);
    ker.TouchEventHandler(100, 0, 0, 0);
    if (bAdMAnager) {
    am.setRefreshInterval(0);
        Log.d("KERNEL", "Amobee ------------> Stop Ads refresh");
    }

    // Vibration is stopped on both pause and stop, so it never outlives the visible activity.
    ker.VibrStop();
}

@Override
public void onStop() {
    Log.d("KERNEL", "-----------------------> onStop");


    super.onStop();

    ker.TouchEventHandler(200, 2, 0, 0);
    FlurryAgent.onEndSession(this);

    ker.VibrStop();


}

@Override
public void onDestroy() {
    Log.d("KERNEL", "-----------------------> onDestroy");
    super.onDestroy();

    // Runs before state 3 is sent to the kernel.
    ker.ShaderReload();

    ker.TouchEventHandler(200, 3, 0, 0);

    // Ends the whole process, so every static field here starts fresh on the next launch.
    WrapperMgr.exitWithoutKill();
    System.exit(0);
}

@Override
public boolean onTouchEvent(MotionEvent event) {
    boolean ret;
    int action;
    int pointer_index = 0;
    int actionMasked;

    action = event.getAction();
    actionMasked = action & MotionEvent.ACTION_MASK;
    // Pulls the pointer index from the high bits: action 0x0105 gives masked action 5 and index 1.
    pointer_index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

    switch (actionMasked) {
            // A cancel is turned into a release, so the game does not keep a touch held down.
            case MotionEvent.ACTION_CANCEL:
                    actionMasked = MotionEvent.ACTION_UP;
                    break;
            case MotionEvent.ACTION_POINTER_2_DOWN:
            case MotionEvent.ACTION_POINTER_3_DOWN:
                    pointer_index = actionMasked / 256;
            // Any extra finger going down is reported as a plain DOWN for the pointer at the index
            // found above.
            case MotionEvent.ACTION_POINTER_DOWN:
                    // Any pointer down
                    actionMasked = MotionEvent.ACTION_DOWN;
                    break;
            case MotionEvent.ACTION_POINTER_2_UP:
            case MotionEvent.ACTION_POINTER_3_UP:
                    pointer_index = actionMasked / 256;
            case MotionEvent.ACTION_POINTER_UP:
                    // Any pointer up
                    actionMasked = MotionEvent.ACTION_UP;
                    break;
    }


    // Down and up report one pointer, by its id rather than its index, with coordinates truncated
    // to whole pixels.
    if ((actionMasked == MotionEvent.ACTION_UP) || (actionMasked == MotionEvent.ACTION_DOWN))
    {
            ker.TouchEventHandler(
                            actionMasked,
                            event.getPointerId(pointer_index),
                            (int)event.getX(pointer_index),
                            (int)event.getY(pointer_index));

            ret = true;
    }
    else
    if (actionMasked == MotionEvent.ACTION_MOVE)
    {
            // A MOVE event carries every active pointer, so each one is reported with its own id.
            int count = event.getPointerCount();
            for (int i = 0; i < count; i++)
            {
                    ker.TouchEventHandler(				
                                    MotionEvent.ACTION_MOVE,
                                    event.getPointerId(i),
                                    (int)event.getX(i),
                                    (int)event.getY(i));
            }
            ret = true;
    }
    else
            ret = false;


    return ret;
}


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode){
        case KeyEvent.KEYCODE_BACK:
            ker.backButtonPressed();
            return true;
        case KeyEvent.KEYCODE_MENU:
            ker.menuButtonPressed();
            return true;
        case KeyEvent.KEYCODE_SEARCH:
            ker.searchButtonPressed();
            return true;
        default:
        }
        return false;
    }


@Override
public void onLocationChanged(Location location) {
        // Null fixes are ignored, so the stored position only ever changes to a real one.
        if(location != null){
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                location_defined = true;

                Log.d("KERNEL", "KAND NEW LOCATION : "+latitude+ ","+longitude);

        }
}


@Override
public void onProviderDisabled(String provider) { }

@Override
public void onProviderEnabled(String provider) { }

@Override
public void onStatusChanged(String provider, int status, Bundle extras) { }



/**
 * Posted to the UI thread because the game thread may call it. The dialog cannot be cancelled, so
 * only its button closes it. exitOption 1 runs onPause and onStop directly before ending the
 * process with status 1. This sends the kernel its pause and stop codes and ends the analytics
 * session. Any other value only closes the dialog.
 */
public void Alert(final int exitOption, final String title, final String txt, final String button) {
        final KandActivity activity = this;
        runOnUiThread(new Runnable(){
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setNeutralButton(button,
                        new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {
                            	   	   if(exitOption==1){
                           				   onPause();
                           				   onStop();
                           				   WrapperMgr.exitWithoutKill();
                           				   System.exit(1);
                            	   	   }

                               }
                });
                builder.setTitle(title);
                builder.setMessage(txt);
                builder.setCancelable(false);
                builder.create().show();
            }
        });
}

/**
 * interstitial 0 switches the banner to ad space id, shows it, restarts refresh at 15 and fetches
 * an ad; any other value fetches an interstitial by id.
 */
public void GetAd(final String id, final int interstitial){
	runOnUiThread(new Runnable() {

		public void run() {
			if (bAdMAnager) {
                if (interstitial == 0) {
                    am.parameters().setAdSpace(id);
                    amobeeAdPlaceholder.setVisibility(View.VISIBLE);
                    am.setRefreshInterval(15);
                    am.getAd(amobeeAdPlaceholder);
                } else {
                    AmobeeInterstitial ai = new AmobeeInterstitial();
                    ai.setListener(new AmobeeInterstitialListener() {
                        public void interstitialFailed(AmobeeInterstitial interstitialAd) {

                        }

                        public void interstitialRecieved(AmobeeInterstitial interstitialAd) {
                            /*
                             * when an interstitial has been
                             * retrieved from the server, show it
                             */

                            interstitialAd.show(KandActivity.this);
                        }

                        public void interstitialClosed(AmobeeInterstitial interstitialAd) {

                        }

                        public void interstitialClicked(AmobeeInterstitial interstitialAd) {

                        }
                    });
                    /* Setting the id of the interstitial to get */
                    ai.getInterstitial(id);
                }
            }
		
	}});
}

/**
 * Hides the banner and stops refresh; the placeholder stays in the layout, so GetAd with 0 can
 * show it again.
 */
public void  StopAd(){
	runOnUiThread(new Runnable() {

		public void run() {
			if (bAdMAnager) {
                amobeeAdPlaceholder.setVisibility(View.INVISIBLE);
                Log.d("KERNEL", "ad visibility : " + amobeeAdPlaceholder.getVisibility());
                am.setRefreshInterval(0);
            }
		
	}});
	
	
}


/**
 * Bit 2 of flags picks a horizontal bar, otherwise a spinner, and bit 4 replaces the message. For
 * example, 6 gives a horizontal bar with msg, while 2 keeps whatever message an earlier call set.
 */
public void StartProgressDialog(final String msg, final int flags, final int startProg) {
    runOnUiThread(new Runnable(){
    public void run() {

        Log.d("KERNEL", "ProgressDialog show");
        if((flags & 2) == 2) {
            progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        } else {
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        if((flags & 4) == 4) {
            progressBar.setMessage(msg);
        }
        Log.d("KERNEL", "prgrss is at : " + progressBar.getProgress() + " will set to : " + startProg);
        progressBar.setMax(0);
        progressBar.setProgress(startProg);
        // The maximum is fixed at 100, so startProg and later UpdateProgressDialog values are on a
        // 0–100 scale.
        progressBar.setMax(100);
        Log.d("KERNEL", "prgrss is now at : " + progressBar.getProgress()+ " max prog : "+progressBar.getMax()+ " secondary progress : " + progressBar.getSecondaryProgress());
        progressBar.setCancelable(false);
        progressBar.show();
        progressBar.setProgress(startProg); // a dialog takes its progress only once shown


    }
    });
}

/**
 * Prog uses the 0–100 scale set in StartProgressDialog.
 */
public void UpdateProgressDialog(final int Prog) {
    runOnUiThread(new Runnable(){
    public void run() {
        progressBar.setProgress(Prog);

    }
    });
}

public void DismissProgressDialog() {
    runOnUiThread(new Runnable(){
    public void run() {

        Log.d("KERNEL", "ProgressDialog hide");
        progressBar.dismiss();
    }
    });
}



/**
 * Created with the UI-thread handler from onCreate and registered with ResponseHandler there, so
 * these callbacks write the billing flags and purchaseover.
 */
private class KandActivityPurchaseObserver extends PurchaseObserver {
    public KandActivityPurchaseObserver(Handler handler) {
        super(KandActivity.this, handler);
    }

    @Override
    public void onBillingSupported(boolean supported, String type) {
        // A null type answers the general billing check and "inapp" the in-app one; each sets its
        // own flag.
        if (type == null) {       
            bBillingSupported = true;
        } else if (type.equals("inapp")) {
            bBillingInAppSupported = true;
        }
    }


    @Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload) {
        if (purchaseState == Consts.PurchaseState.PURCHASED) {
        }

    }

    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                                          Consts.ResponseCode responseCode) {
        // purchaseover becomes 1 on success, 2 when the user cancels and 3 for any other response
        // code.
        if (responseCode == Consts.ResponseCode.RESULT_OK) {
            ker.purchaseover=1;
        } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
            ker.purchaseover=2;
        } else {
            ker.purchaseover=3;
        }
    }

    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                                              Consts.ResponseCode responseCode) {
        if (responseCode == Consts.ResponseCode.RESULT_OK) {
        }
    }

}


@Override
public void finish() {
    // The wrapper is stopped before the framework finishes the activity.
    WrapperMgr.exitWithKill();
    super.finish();
}

}
