/*
 * Runs a launcher Activity in front of a wrapped game. It reads a persisted integer payment
 * status, checks the license or waits for connectivity through MCloudContent, shows a menu dialog
 * with demo, buy and promo-code buttons, and hands off to WrapperMgr.startGame. onCreate builds
 * the click listeners and configures MCloudContent. onResume registers a status receiver and picks
 * between a license check, a direct start and the menu. onActivityResult updates the stored status
 * for request codes 2 to 5. The static instance, the stored DRM_STATUS, state, dialog and
 * dialogFinish are shared by all these paths.
 */
package com.cyreria.androidwrapper.scheme.odp_lib_koozac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralmetia.iap.MCloudContent;
import com.cyreria.androidwrapper.asynchttp.HttpConnection;
import com.cyreria.androidwrapper.base.StorageMgr;
import com.cyreria.androidwrapper.base.WrapperMgr;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ODPLIB extends Activity
{

    /**
     * Set in onCreate and again in case 5 of onActivityResult, so listeners, receivers and
     * myDialog act on the most recently assigned activity rather than on their enclosing one.
     */
    static ODPLIB instance = null;
    /**
     * Set to true just before a purchase flow starts from the menu Buy button or the timeout
     * dialog. The status receiver clears it and shows dialog 1 instead of starting the game
     * directly.
     */
    static boolean unlockDialog = false;
    /**
     * Both ids are sent together to MCloudContent.checkLicense. The demo id is used for payment
     * request 5 and the unlock id for purchase request 2 and promo request 3.
     */
    public static String DEMO_LID = "YOUR_DEMO_LICENSE_ID";
    public static String UNLOCK_LID = "YOUR_UNLOCK_LICENSE_ID";
    /**
     * Created in onCreate and used only as the lock around mCurrentOrientationIsPortrait.
     */
    private Object mSyncObject = null;
    /**
     * True for every orientation except landscape, so an undefined or square orientation also
     * counts as portrait.
     */
    private boolean mCurrentOrientationIsPortrait = false;
    /**
     * Backed by wcatalog.sql. It supplies the language, the localized button texts, the layout and
     * id remapping under PROGRAMM, and the DRM_STATUS value.
     */
    private StorageMgr sCatalogStorage = null;


    /**
     * All these listeners are assigned only in onCreate, and only when the second-activity start
     * parameter is not 1; otherwise they stay null.
     */
    View.OnClickListener sExitListener = null;
    View.OnClickListener sLoadGameListener = null;
    View.OnClickListener sLoadXsellListener = null;
    View.OnClickListener sPromoCodeListener = null;
    View.OnClickListener sErrorScreenSk = null;
    View.OnClickListener sDesDownloadGame = null;
    View.OnClickListener sDesOk = null;
    View.OnClickListener sMainWindow = null;

    View.OnClickListener sDrm = null;
    View.OnClickListener sDrm_right_softKey = null;
    View.OnClickListener sGetfreeCredits = null;
    View.OnClickListener sSpendTapPoints = null;

    String sDrm_right_softKey_target = null;
    String sDrm_right_softKey_id = null;

    View.OnClickListener sDrm_left_softKey = null;
    String sDrm_left_softKey_target = null;
    String sDrm_left_softKey_id = null;

    /**
     * Of these states, loadNewState only acts on STATE_MAIN_WINDOW_ACC. Every other value is just
     * recorded in state, which closeDialog and onPause compare against STATE_MAIN_WINDOW_ACC.
     */
    final private int STATE_MAIN_WINDOW = 1;
    final private int STATE_XSELL = 2;
    final private int STATE_DESCRIPTION = 3;
    final private int STATE_MAIN_WINDOW_ACC = 4;
    final private int STATE_XSELL_LOAD = 5;

    final private int STATE_NO_INIT = 0;
    final private int STATE_DRM_STATE_CLOSE = 6;
    final private int STATE_DRM_STATE_COMPLETE = 7;
    final private int STATE_DRM_STATE_SELECT = 8;
    final private int STATE_DRM_STATE_INPUT = 9;
    final private int STATE_DRM_STATE_TEXT = 10;
    final private int STATE_DRM_STATE_SMS = 11;
    final private int STATE_DRM_STATE_WAIT = 12;
    final private int STATE_DRM_STATE_ERROR = 13;
    final private int STATE_DRM_STATE_WAP = 14;
    final private int STATE_DRM_STATE_CANCEL = 15;
    final private int STATE_DRM_STATE_SMS_DIALOG = 16;

    /**
     * Returning true consumes the search and menu keys so they do nothing while dialog 2 is shown;
     * all other keys fall through to the dialog's default handling.
     */
    final private static DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener()
    {
        public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event)
        {
            if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU)
            {
                return true;
            }
            return false;
        }
    };

    /**
     * Registered in onResume and unregistered and cleared in onPause, so at most one status
     * receiver is live per resume.
     */
    private BroadcastReceiver mReceiver;


    private int state = STATE_NO_INIT;

    private Handler handler = null;
    private HttpConnection http = null;

    private Vector<String> listContent = new Vector<String>();
    private Vector<String> optionDrmParam = new Vector<String>();
    /**
     * Holds the menu dialog only while STATE_MAIN_WINDOW_ACC is showing; it is nulled whenever the
     * code dismisses it.
     */
    myDialog dialog = null;
    /**
     * Must be set to true before any programmatic dismissal; otherwise myDialog.onStop treats the
     * dismissal as the user leaving and calls exit and finish.
     */
    boolean dialogFinish = false;

    Timer timerDrmWait = null;
    TimerTask timerTaskDrmWait = null;

    final private String DRM_STATE_STRING_OK = "ok";
    final private String DRM_STATE_STRING_BACK = "back";
    final private String DRM_STATE_STRING_EXIT = "exit";
    final private String DRM_STATE_STRING_CANCEL = "cancel";
    final private String DRM_STATE_STRING_CLOSE = "close";

    final private String DRM_STATE_STRING_TARGET = "target";
    final private String DRM_STATE_STRING_TEXT = "text";
    final private String DRM_STATE_STRING_ID = "id";
    final private String DRM_STATE_STRING_PAGE = "page";
    final private String DRM_STATE_STRING_HEADER = "header";
    final private String DRM_STATE_STRING_PROMPT = "prompt";
    final private String DRM_STATE_STRING_OPTION = "option";
    final private String DRM_STATE_STRING_DISPLAY = "display";

    final private String DRM_STATE_STRING_TXID = "txid";
    final private String DRM_STATE_STRING_STATE = "state";
    final private String DRM_STATE_STRING_COMPLETE = "complete";
    final private String DRM_STATE_STRING_SELECT = "select";
    final private String DRM_STATE_STRING_INPUT = "input";
    final private String DRM_STATE_STRING_SMS = "sms";
    final private String DRM_STATE_STRING_WAIT = "wait";
    final private String DRM_STATE_STRING_CATALOG = "catalog";
    final private String DRM_STATE_STRING_INIT = "init";
    final private String DRM_STATE_STRING_DRM = "drm";
    final private String DRM_STATE_STRING_SMS_NUMBER = "number";
    final private String DRM_STATE_STRING_SMS_BODY = "body";
    final private String DRM_STATE_STRING_WAP = "wap";
    final private String DRM_STATE_STRING_LINK = "link";

    final private String DRM_STATE_STRING_LIMIT = "limit";
    final private String DRM_STATE_STRING_FORMAT = "format";

    final private String DRM_STATE_STRING_LICENSE = "license";
    final private String DRM_STATE_STRING_TIMELIMIT = "time-limit";
    final private String DRM_STATE_STRING_LAUNCH_LIMIT = "launch-limit";
    final private String DRM_STATE_STRING_RUN = "run";
    final private String DRM_STATE_STRING_TRY = "try";

    final private String PARAM_LANGUAGE = "LANGUAGE";
    final private String PARAM_WAIT_TEXT = "STRING_WAIT_TEXT";
    final private String PARAM_STRING_DEMO = "STRING_DEMO";
    final private String PARAM_STRING_DEMO_EXPIRED = "STRING_DEMO_EXPIRED";
    final private String PARAM_STRING_MORE_GAMES = "STRING_MORE_GAMES";
    final private String PARAM_STRING_PROMO_CODE = "STRING_PROMO_CODE";
    final private String PARAM_STRING_BUY = "STRING_BUY";
    final private String PARAM_STRING_CHECH_PAY = "STRING_CHECK_PAY";
    final private String PARAM_STRING_PLAY = "STRING_PLAY";
    final private String PARAM_STRING_EXIT = "BUTTON_EXIT_LABEL";

    final private String PARAM_FEED_URL = "FEED_URL";
    final private String PARAM_ID_FEED = "ID_FEED";

    private String drmTXID = "";
    private String bTextMOGames = "";
    private String bTextDemo = "";
    private String bTextOk = "";
    private String bTextExit = "";
    private String bTextBuy = "";
    private String sLanguage = "";

    private String initWaitString = "";

    /**
     * Filled in onCreate from TelephonyManager; mcc and mnc stay null when the operator string has
     * three characters or fewer.
     */
    String mcc_mnc = null;
    String mcc = null;
    String mnc = null;
    String dID = null;
    String imsi = null;
    String msisdn = null;


    EditText Edit = null;
    BroadcastReceiver wifiReceiver = null;

    long timeAdverting = -1;

    /**
     * Records the id from the last onPrepareDialog call. While it is 3, onResume does not rebuild
     * the menu over the timeout dialog; that dialog's buttons reset it to 0.
     */
    private int mDialogType = 0;

    /**
     * Stores the status as a decimal string under OPTION, NONE, DRM_STATUS, the same key
     * getStatusPay reads.
     */
    private void setStatusPay(int status)
    {
        String buf = Integer.toString(status);
        sCatalogStorage.setStringParam("OPTION", "NONE", "DRM_STATUS", buf);
    }

    /**
     * A missing value, an empty string or "NONE" yields 4, so a first run follows the status-4
     * path (license check) in onResume. A stored "6" returns 6, and non-numeric text makes
     * parseInt throw.
     */
    final int getStatusPay()
    {
        String type = "";
        type = sCatalogStorage.getStringParam("OPTION", "NONE", "DRM_STATUS", "NONE");
        if (type.length() > 0 && !type.equals("NONE"))
        {
            return Integer.parseInt(type, 10);
        } else
        {
            return 4;
        }
    }


    /**
     * closeDialog runs first. If no menu dialog is up, closeDialog itself finishes the activity.
     * The receiver class is written to preferences before WrapperMgr.startGame runs.
     */
    final void startGame()
    {
        instance.closeDialog();
        if (getStatusPay() == 3)
        {
            instance.finish();
        } else
        {
            FlurryAgent.logEvent("main menu: demo launched");
        }
        setupGoogleReceiver();
        WrapperMgr.startGame();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        dialogFinish = false;
        log("ODPLIB onCreate");

        mSyncObject = new Object();

        synchronized (mSyncObject)
        {
            // Locked because onConfigurationChanged writes the same flag.
            mCurrentOrientationIsPortrait = (Configuration.ORIENTATION_LANDSCAPE != getResources().getConfiguration().orientation);
        }

        // "phone" is the value of Context.TELEPHONY_SERVICE.
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) this.getApplicationContext().getSystemService("phone");
        mcc_mnc = tm.getNetworkOperator();
        // The first three characters become mcc and the rest mnc; for example "12345" gives "123"
        // and "45".
        if (mcc_mnc != null && mcc_mnc.length() > 3)
        {
            mcc = mcc_mnc.substring(0, 3);
            mnc = mcc_mnc.substring(3);
        }
        dID = tm.getDeviceId();
        imsi = tm.getSubscriberId();
        msisdn = tm.getLine1Number();

        // WrapperMgr is initialized before the storage and the start-parameter query below use it.
        WrapperMgr.init(instance);

        sCatalogStorage = new StorageMgr(instance, "wcatalog.sql", null, null);
        // The language read here keys every later TEXT lookup. The GetMoreGames button label is
        // taken from the promo-code string.
        sLanguage = sCatalogStorage.getStringParam("PARAM", "NONE", PARAM_LANGUAGE, "NONE");
        initWaitString = sCatalogStorage.getStringParam("TEXT", sLanguage, PARAM_WAIT_TEXT, "NONE");
        bTextMOGames = sCatalogStorage.getStringParam("TEXT", sLanguage, PARAM_STRING_PROMO_CODE, "NONE");
        bTextExit = sCatalogStorage.getStringParam("TEXT", sLanguage, PARAM_STRING_EXIT, "NONE");

        // With start parameter 1 the activity finishes at once, without building listeners or
        // configuring MCloudContent.
        if (WrapperMgr.getSecondActivityStartParam() == 1)
        {
            finish();
        } else
        {
            // листенер для выхода из игры
            sExitListener = new View.OnClickListener()
            {
                public final void onClick(View v)
                {
                    log("onClick::sExitListener");
                    exit();
                }
            };

            // загрузка игры
            sLoadGameListener = new View.OnClickListener()
            {
                public final void onClick(View v)
                {
                    log("onClick::sLoadGameListener");
                    int status = getStatusPay();
                    // Statuses 5 and 6 go through payment request 5 with the demo id, and
                    // onActivityResult starts the game when it returns -5; any other status starts
                    // the game here.
                    if (status == 5 || status == 6)
                    {
                        instance.closeDialog();
                        MCloudContent.startPaymentActivity(instance, 5, Locale.getDefault().getLanguage(), ODPLIB.DEMO_LID);
                    } else
                    {
                        startGame();
                    }
                }
            };

            // Opens the purchase flow as request 2. unlockDialog makes a later status-3 broadcast
            // show the success dialog.
            sDrm = new View.OnClickListener()
            {
                public final void onClick(View v)
                {
                    log("onClick::sDrm");
                    closeDialog();
                    String lng = Locale.getDefault().getLanguage();
                    unlockDialog = true;
                    FlurryAgent.logEvent("main menu: buy clicked");
                    MCloudContent.startPaymentActivity(instance, 2, lng, ODPLIB.UNLOCK_LID);
                }
            };

            // Opens the promo-code check as request 3; a -5 result starts the game in
            // onActivityResult.
            sPromoCodeListener = new View.OnClickListener()
            {
                public final void onClick(View v)
                {
                    closeDialog();
                    FlurryAgent.logEvent("main menu: redeem clicked");
                    String lng = Locale.getDefault().getLanguage();
                    MCloudContent.checkPromoCode(instance, 3, lng, ODPLIB.UNLOCK_LID);
                }
            };

            // loadNewState has no branch for STATE_XSELL_LOAD, so this only dismisses the menu and
            // records the state.
            sLoadXsellListener = new View.OnClickListener()
            {
                public final void onClick(View v)
                {
                    log("onClick::sLoadXsellListener");
                    closeDialog();
                    loadNewState(STATE_XSELL_LOAD);
                }
            };

            // ошибки ОК
            sErrorScreenSk = new View.OnClickListener()
            {
                public final void onClick(View v)
                {
                    log("onClick::sLoadXsellListener");
                    loadNewState(STATE_MAIN_WINDOW_ACC);
                }
            };

            // ok в описании
            sDesOk = new View.OnClickListener()
            {
                public final void onClick(View v)
                {
                    loadNewState(STATE_XSELL);
                }
            };


            sMainWindow = new View.OnClickListener()
            {
                public final void onClick(View v)
                {
                    loadNewState(STATE_MAIN_WINDOW_ACC);
                }
            };

            MCloudContent.setBundle("YOUR_MCLOUD_BUNDLE_ID");
            // Clears receiverClass on every create; setupGoogleReceiver writes a class name into
            // it only right before the game starts.
            SharedPreferences.Editor edit = getSharedPreferences("com.ralmetia.iap.google.settings", Context.MODE_PRIVATE).edit();
            edit.putString("receiverClass", "");
            edit.commit();

            MCloudContent.setKey("YOUR_LICENSE_PUBLIC_KEY");
            MCloudContent.setGoogleId(UNLOCK_LID, "YOUR_GOOGLE_PRODUCT_ID");
            MCloudContent.setupFlurry("YOUR_FLURRY_API_KEY");

        }

    }

    /**
     * Unregisters both receivers so none outlive the paused activity. Dialog 2 is removed only if
     * the Wi-Fi wait was still pending. The menu dialog is dismissed with dialogFinish set so
     * myDialog.onStop does not exit; onResume rebuilds it.
     */
    protected void onPause()
    {
        super.onPause();
        log("onPause");

        if (instance.mReceiver != null)
        {
            instance.unregisterReceiver(instance.mReceiver);
            instance.mReceiver = null;
        }
        if (instance.wifiReceiver != null)
        {
            instance.unregisterReceiver(instance.wifiReceiver);
            instance.wifiReceiver = null;
            removeDialog(2);
        }

        if (state == STATE_MAIN_WINDOW_ACC)
        {
            if (dialog != null)
            {
                dialogFinish = true;
                dialog.hide();
                dialog.cancel();
                dialog = null;
            }
        }
    }


    /**
     * Online means an active network exists and reports connected. getActiveNetworkInfo is queried
     * twice, once for null and once for the state.
     */
    final boolean isOnline()
    {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        // The Flurry session opens here and closes in onStop, bracketing the visible lifetime.
        FlurryAgent.onStartSession(instance, "YOUR_FLURRY_API_KEY");
    }

    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Registers the status receiver, then picks the path by screen support, stored status and
     * WrapperMgr's start parameter.
     */
    protected void onResume()
    {
        super.onResume();
        log("onResume");

        // Each broadcast with this action makes the receiver re-read the stored status and react
        // to it.
        IntentFilter statusFilter = new IntentFilter("com.cyreria.androidwrapper.scheme.odp_lib.status");
        mReceiver = new BroadcastReceiver()
        {
            public final void onReceive(final Context context, final Intent intent)
            {
                int status = getStatusPay();
                // Status 3 either shows dialog 1 (after a purchase started here) or starts the
                // game. Status 4 runs the license check. Any other status only rebuilds the menu,
                // and only if the menu was the current state.
                if (status == 3)
                {
                    closeDialog();
                    if (unlockDialog)
                    {
                        unlockDialog = false;
                        FlurryAgent.logEvent("unlocked purchased via Google Play");
                        showDialog(1);
                    } else
                    {
                        startGame();
                    }
                } else if (status == 4)
                {
                    closeDialog();
                    MCloudContent.checkLicense(ODPLIB.instance, 4, new String[]{DEMO_LID, UNLOCK_LID});
                } else if (state == STATE_MAIN_WINDOW_ACC)
                {
                    closeDialog();
                    loadNewState(STATE_MAIN_WINDOW_ACC);
                }


            }
        };
        instance.registerReceiver(mReceiver, statusFilter);

        // Dialog 4 finishes the activity from either OK or cancel, so nothing else runs on an
        // unsupported screen.
        if (!checkResolution())
        {
            showDialog(4);
        } else
        {
            int status = getStatusPay();
            if (status == 4)
            {
                // When offline, dialog 2 waits and the receiver listens only for Wi-Fi network
                // state changes; the license check runs once a change finds the device online.
                if (!isOnline())
                {
                    showDialog(2);
                    wifiReceiver = new BroadcastReceiver()
                    {
                        public final void onReceive(final Context context, final Intent intent)
                        {
                            if (isOnline())
                            {
                                removeDialog(2);
                                if (wifiReceiver != null)
                                {
                                    // Unregisters itself on the first online event so the check
                                    // fires once, and clears the field so onPause does not
                                    // unregister it again.
                                    context.unregisterReceiver(wifiReceiver);
                                    wifiReceiver = null;
                                }
                                MCloudContent.checkLicense(ODPLIB.instance, 4, new String[]{DEMO_LID, UNLOCK_LID});
                            }
                        }

                    };
                    instance.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                } else
                {
                    MCloudContent.checkLicense(ODPLIB.instance, 4, new String[]{DEMO_LID, UNLOCK_LID});
                }
            } else if (status == 3)
            {
                // The activity finishes before the game starts, and the menu is never shown on
                // this path.
                instance.closeDialog();
                instance.finish();
                setupGoogleReceiver();
                WrapperMgr.startGame();
            } else
            {
                // Start parameter 1 logs the timeout and shows dialog 3. Parameter 2 logs the
                // user's exit and shows the menu. Any other value shows the menu unless dialog 3
                // is still up.
                int startParam = WrapperMgr.getMainActivityStartParam();
                log("MainActivityStartParam: " + startParam);
                if (startParam == 1)
                {
                    // The cast applies before the division. For example, 125000 ms becomes 125 s,
                    // and 125 / 60 and 125 % 60 give "2 min 5 secs".
                    int timeinGame = (int) WrapperMgr.getTimeInGame() / 1000;
                    int min = timeinGame / 60;
                    int sec = timeinGame % 60;
                    String runTime = min + " min " + sec + " secs";

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("launches used", "" + WrapperMgr.getCurrentLaunch());
                    params.put("run time", runTime);
                    FlurryAgent.logEvent("demo time is up", params);

                    WrapperMgr.exitFromMainActivity();
                    showDialog(3);
                } else if (startParam == 2)
                {
                    int timeinGame = (int) WrapperMgr.getTimeInGame() / 1000;
                    int min = timeinGame / 60;
                    int sec = timeinGame % 60;
                    String runTime = min + " min " + sec + " secs";

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("launches used", "" + WrapperMgr.getCurrentLaunch());
                    params.put("run time", runTime);
                    FlurryAgent.logEvent("user exited demo", params);

                    WrapperMgr.exitFromMainActivity();
                    loadNewState(STATE_MAIN_WINDOW_ACC);
                } else
                {
                    // Skipping the rebuild keeps the timeout dialog from being covered when the
                    // activity resumes while it is open.
                    if (mDialogType != 3)
                    {
                        loadNewState(STATE_MAIN_WINDOW_ACC);
                    }
                }
            }
        }
    }

    /**
     * Compares each line of the resolution asset with the width and height joined without a
     * separator; for example, 480 by 800 gives "480800". A match returns true, no match or any
     * other IO error returns false, and the reader is closed in every case.
     */
    private boolean checkResolution()
    {
        boolean result = false;
        BufferedReader buffreader = null;
        try
        {
            InputStream is = getAssets().open("resolution");

            InputStreamReader isr = new InputStreamReader(is);
            buffreader = new BufferedReader(isr);
            Display display = getWindowManager().getDefaultDisplay();

            String resolution = "" + display.getWidth() + display.getHeight();
            String buf;
            while (true)
            {
                buf = buffreader.readLine();
                if (buf == null) break;
                if (resolution.equals(buf))
                {
                    result = true;
                    return result;
                }
            }
        } catch (FileNotFoundException e)
        {
            // without a resolution list every screen size is accepted
            result = true;
        } catch (IOException e)
        {
        } finally
        {
            if (buffreader != null)
            {
                try
                {
                    buffreader.close();
                } catch (IOException e)
                {
                }
            }
        }
        return result;
    }

    /**
     * Only refreshes the portrait flag under the same lock onCreate uses.
     */
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        log("onConfigurationChanged");

        synchronized (mSyncObject)
        {
            mCurrentOrientationIsPortrait = (Configuration.ORIENTATION_LANDSCAPE != newConfig.orientation);
        }
    }


    /**
     * With the menu showing, it dismisses the menu and nulls the field, so a second call falls to
     * the else branch. In every other case the whole activity finishes.
     */
    public final void closeDialog()
    {
        if (state == STATE_MAIN_WINDOW_ACC && dialog != null)
        {
            dialogFinish = true;
            dialog.hide();
            dialog.cancel();
            dialog = null;
        } else
        {
            instance.finish();
        }
    }

    /**
     * Request codes match the calls made here: 2 is purchase, 3 is promo code, 4 is license check,
     * 5 is the demo payment. WrapperMgr is re-initialized with this activity first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        WrapperMgr.init(this);
        String key = "YOUR_LICENSE_PUBLIC_KEY";
        switch (requestCode)
        {
            case 2:
                // -5 starts the game if the status already reached 3; otherwise it moves the
                // status to its pending counterpart (5 to 6, 1 to 2).
                if (resultCode == -5)
                {
                    if (getStatusPay() == 3)
                    {
                        startGame();
                    } else
                    {
                        setPendingStatus();
                    }
                } else if (resultCode == -4)
                {
                    if (key.equals(""))
                    {
                        setPendingStatus();
                    }
                } else if (resultCode == -3)
                {
                    // This branch undoes setPendingStatus, moving 6 back to 5 and 2 back to 1.
                    if (key.equals(""))
                    {
                        int status = getStatusPay();
                        if (status == 6)
                            setStatusPay(5);
                        else if (status == 2)
                            setStatusPay(1);
                    }
                }
                break;
            case 3:
                if (resultCode == -5)
                {
                    FlurryAgent.logEvent("unlock received via code");
                    startGame();
                }
                break;
            case 4:
                // -1 moves a status of 4 to 5, so the next onResume skips the license check. Any
                // other result exits and finishes the activity.
                if (resultCode == -1)
                {
                    if (getStatusPay() == 4)
                        setStatusPay(5);
                } else
                {
                    exit();
                    instance.finish();
                }
                break;
            case 5:
                if (resultCode == -5)
                {
                    log("init main catalog");
                    // Restores instance to this activity before starting the game from the demo
                    // payment.
                    instance = this;
                    FlurryAgent.logEvent("main menu: demo launched");
                    setupGoogleReceiver();
                    WrapperMgr.startGame();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only 5 and 1 change (to 6 and 2); the menu labels those two pending statuses with the
     * check-pay text.
     */
    private void setPendingStatus()
    {
        int status = getStatusPay();
        if (status == 5)
            setStatusPay(6);
        else if (status == 1)
            setStatusPay(2);
    }


    /**
     * Tells WrapperMgr to leave the main activity, then closeDialog either dismisses the menu or
     * finishes the activity.
     */
    final void exit()
    {
        log("exit");
        WrapperMgr.exitFromMainActivity();
        closeDialog();
    }

    /**
     * The tag is the runtime class's simple name; if building the message throws, it logs under
     * "[!]" instead.
     */
    public final void log(final String msg)
    {
        try
        {
            Log.d(this.getClass().getSimpleName(), "[+] " + msg);
        } catch (Throwable t)
        {
            Log.d("[!]", msg);
        }
    }


    /**
     * Returns null when the asset cannot be opened, which the background loader uses to fall back
     * to another image.
     */
    private Drawable loadDrawableImage(String assetName)
    {
        Drawable mainImage = null;
        try
        {
            InputStream in = getAssets().open(assetName);
            mainImage = Drawable.createFromStream(in, assetName);
            in.close();
        } catch (IOException e)
        { }
        return mainImage;
    }

    /**
     * Looks up the hex form of id under PROGRAMM/en and parses the text before the first colon as
     * hex. For example, id 0x1a is looked up as "1a", and a stored "2b:x" gives 0x2b. With no
     * entry, id is returned unchanged.
     */
    private int __getContentId(int id)
    {
        int resolvedId = -1;
        String newId = sCatalogStorage.getStringParam("PROGRAMM", "en", Integer.toHexString(id), "-1");
        if (!newId.equals("-1"))
        {
            String idBuf[] = newId.split(":");
            resolvedId = Integer.parseInt(idBuf[0], 16);
        } else
        {
            resolvedId = id;
        }
        return resolvedId;
    }

    /**
     * Resolves the id through the catalog remap before searching the view tree.
     */
    private View __findViewById(View v, int id)
    {
        return v.findViewById(__getContentId(id));
    }

    /**
     * Inflates the remapped layout with no parent, so root layout params from the XML are not
     * applied.
     */
    private View __getContentView(int id)
    {
        LayoutInflater inflater = (LayoutInflater) instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(__getContentId(id), null);
    }


    /**
     * The state is stored before the switch even for states with no branch. It always returns
     * null.
     */
    final View loadNewState(int newState)
    {
        state = newState;
        switch (state)
        {

            case STATE_MAIN_WINDOW_ACC:
            {
                if (getStatusPay() == 3)
                {
                    startGame();
                } else
                {
                    // инициализация основного окна
                    dialogFinish = false;
                    int status = getStatusPay();
                    int tryL = WrapperMgr.getLostCountOfLaunch();
                    // && binds tighter than ||. With no launches left and status 4, the text is
                    // the expired string. With two launches left and status 1, it is "Try one More
                    // time". Status 5 or 6 gives "Try".
                    if (tryL == 0 && status != 5 && status != 6 || status == 3)
                    {
                        bTextDemo = sCatalogStorage.getStringParam("TEXT", sLanguage, PARAM_STRING_DEMO_EXPIRED, "NONE");
                    } else
                    {
                        if (status == 5 || status == 6)
                        {
                            bTextDemo = "Try";
                        } else
                        {
                            bTextDemo = "Try one More time";
                        }
                    }
                    // Any status outside 1 to 6 keeps whatever bTextBuy held from an earlier
                    // build.
                    switch (status)
                    {
                        case 5:
                        case 1:
                        case 4:
                            bTextBuy = sCatalogStorage.getStringParam("TEXT", sLanguage, PARAM_STRING_BUY, "NONE");
                            break;
                        case 6:
                        case 2:
                            bTextBuy = sCatalogStorage.getStringParam("TEXT", sLanguage, PARAM_STRING_CHECH_PAY, "NONE");
                            break;
                        case 3:
                            bTextBuy = sCatalogStorage.getStringParam("TEXT", sLanguage, PARAM_STRING_PLAY, "NONE");
                            break;
                    }

                    // первый экран при запуске
                    View w_clear = __getContentView(R.layout.background);
                    Display display = getWindowManager().getDefaultDisplay();
                    int width = display.getWidth();
                    int height = display.getHeight();
                    Drawable back = loadDrawableImage("" + width + height + ".png");
                    if (back == null)
                    {
                        back = loadDrawableImage("background.png");
                    }
                    if (back != null)
                        w_clear.setBackgroundDrawable(back);
                    instance.setContentView(w_clear);

                    // A new myDialog replaces the reference on every build: untitled, with a
                    // transparent window and no dimming behind it.
                    instance.dialog = new myDialog(instance);
                    instance.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    instance.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    instance.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    View w_main_acc_view = __getContentView(R.layout.main_window_acc);
                    Typeface font = Typeface.createFromAsset(getAssets(), "font.ttf");

                    Button loadDemo = (Button) __findViewById(w_main_acc_view, R.id.Demo);
                    loadDemo.setTypeface(font);
                    loadDemo.setText(bTextDemo);
                    status = getStatusPay();
                    tryL = WrapperMgr.getLostCountOfLaunch();
                    // The demo button shows while launches remain or the status is 5 or 6, unless
                    // it is 3; otherwise it is removed from layout with GONE.
                    if ((tryL != 0 || status == 5 || status == 6) && status != 3)
                    {
                        loadDemo.setEnabled(true);
                    } else
                    {
                        loadDemo.setVisibility(Button.GONE);
                    }
                    loadDemo.setOnClickListener(sLoadGameListener);

                    Button getMoreGames = (Button) __findViewById(w_main_acc_view, R.id.GetMoreGames);
                    getMoreGames.setTypeface(font);
                    if (getStatusPay() == 3)
                    {
                        getMoreGames.setEnabled(false);
                    } else
                    {
                        getMoreGames.setEnabled(true);
                    }
                    getMoreGames.setText(bTextMOGames);
                    getMoreGames.setOnClickListener(sPromoCodeListener);

                    // At status 3 the Buy button reuses the game-start listener instead of opening
                    // the purchase flow.
                    Button drmBuy = (Button) __findViewById(w_main_acc_view, R.id.Buy);
                    drmBuy.setTypeface(font);
                    drmBuy.setText(bTextBuy);
                    if (getStatusPay() == 3)
                        drmBuy.setOnClickListener(sLoadGameListener);
                    else
                        drmBuy.setOnClickListener(sDrm);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

                    int screenLayout = getResources().getConfiguration().screenLayout;
                    // myDialog.show widens the window to full width after showing.
                    instance.dialog.setContentView(w_main_acc_view);
                    instance.dialog.show();
                }
            }
            break;
        }
        return null;
    }

    /**
     * Activity calls this before every showDialog display, so mDialogType always holds the last
     * dialog id shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        mDialogType = id;
    }

    /**
     * Activity caches each created dialog until removeDialog is called. Dialog 2 is removed in
     * onPause and by the Wi-Fi receiver, so it is rebuilt on its next use.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 1:
            {
                // Dialog 1 cannot be dismissed with back; its only way out is OK, which starts the
                // game.
                AlertDialog ad = new AlertDialog.Builder(this).create();
                ad.setMessage("Your payment successful! The game is unlocked.");
                ad.setCancelable(false);
                ad.setIcon(0);
                ad.setButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startGame();
                    }
                });
                dialog = ad;
                break;
            }
            case 2:
            {
                // Dialog 2 is built in code: transparent outer padding, a dark one-pixel-margin
                // frame, a spinner with waiting text, a divider and an Exit button. Both back
                // (cancel) and Exit finish the activity.
                dialog = new Dialog(this);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(final DialogInterface dialog)
                    {
                        instance.finish();
                    }
                });
                dialog.setOnKeyListener(keylistener);
                LinearLayout llborder = new LinearLayout(this);
                llborder.setBackgroundColor(Color.TRANSPARENT);
                llborder.setPadding(20, 0, 20, 0);
                LinearLayout llColorBorder = new LinearLayout(this);
                llColorBorder.setBackgroundColor(0xFF101010);
                LinearLayout ll = new LinearLayout(this);
                LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                llLayoutParams.setMargins(2, 2, 2, 2);
                ll.setLayoutParams(llLayoutParams);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setBackgroundColor(0xFF282828);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                llColorBorder.addView(ll);
                llborder.addView(llColorBorder);
                LinearLayout progressRow = new LinearLayout(this);
                LinearLayout.LayoutParams progressRowParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                progressRowParams.setMargins(10, 10, 10, 10);
                progressRow.setLayoutParams(progressRowParams);
                progressRow.setOrientation(LinearLayout.HORIZONTAL);
                progressRow.setBackgroundColor(0xFF282828);
                progressRow.setBaselineAligned(false);
                LinearLayout.LayoutParams pglayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                pglayoutParams.setMargins(0, 0, 10, 0);
                ProgressBar pg = new ProgressBar(this, null, android.R.attr.progressBarStyle);
                pglayoutParams.gravity = Gravity.CENTER_VERTICAL;
                pg.setLayoutParams(pglayoutParams);
                LinearLayout.LayoutParams txlayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                TextView tx = new TextView(this);
                tx.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                tx.setGravity(Gravity.CENTER);
                tx.setLayoutParams(txlayoutParams);
                tx.setText("Internet connection is required for first launch - waiting for internet connection");
                progressRow.addView(pg);
                progressRow.addView(tx);
                ll.addView(progressRow);
                View horizontalDevider = new View(this);
                LinearLayout.LayoutParams hdLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
                hdLayoutParams.setMargins(15, 0, 15, 0);
                horizontalDevider.setLayoutParams(hdLayoutParams);
                horizontalDevider.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
                ll.addView(horizontalDevider);

                LinearLayout.LayoutParams btnExitLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
                btnExitLayoutParams.setMargins(5, 10, 5, 10);
                Button btnExit = new Button(this);
                btnExit.setText("Exit");
                btnExit.setLayoutParams(btnExitLayoutParams);
                btnExit.setSingleLine(true);
                // The pressed state is added first because StateListDrawable uses the first
                // matching entry, and the empty state set matches every state.
                StateListDrawable states = new StateListDrawable();
                states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFF0099cc));
                states.addState(new int[]{}, new ColorDrawable(0xFF282828));
                btnExit.setBackgroundDrawable(states);
                btnExit.setTextColor(0xFFFFFFFF);
                btnExit.setOnClickListener(new View.OnClickListener()
                {
                    public final void onClick(final View v)
                    {
                        instance.finish();
                    }
                });


                LinearLayout llButtons = new LinearLayout(this);
                llButtons.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                llButtons.setOrientation(LinearLayout.HORIZONTAL);
                llButtons.setBackgroundColor(0xFF282828);
                llButtons.addView(btnExit);
                ll.addView(llButtons);
                dialog.setContentView(llborder);
                break;
            }
            case 3:
            {
                // Dialog 3 is not cancelable. Yes starts the purchase as request 2 with
                // unlockDialog set, and No returns to the menu; both reset mDialogType so onResume
                // may rebuild the menu again.
                AlertDialog ad = new AlertDialog.Builder(this).create();
                ad.setMessage("Mini Ninjas demo has timed out, do you want to buy Mini Ninjas?");
                ad.setCancelable(false);
                ad.setIcon(0);
                ad.setButton("Yes", new DialogInterface.OnClickListener()
                {
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        mDialogType = 0;
                        String lng = Locale.getDefault().getLanguage();
                        unlockDialog = true;
                        FlurryAgent.logEvent("time is up: buy clicked");
                        MCloudContent.startPaymentActivity(instance, 2, lng, ODPLIB.UNLOCK_LID);
                    }
                });
                ad.setButton2("No", new DialogInterface.OnClickListener()
                {
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        mDialogType = 0;
                        FlurryAgent.logEvent("time is up: buy cancelled");
                        loadNewState(STATE_MAIN_WINDOW_ACC);
                    }
                });
                dialog = ad;
                break;
            }
            case 4:
            {
                // Dialog 4 stays cancelable, and OK and back both finish the activity.
                AlertDialog ad = new AlertDialog.Builder(this).create();
                ad.setMessage("Unsupported screen size");
                ad.setIcon(0);
                ad.setButton("OK", new DialogInterface.OnClickListener()
                {
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        instance.finish();
                    }
                });
                ad.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(final DialogInterface dialog)
                    {
                        instance.finish();
                    }
                });
                dialog = ad;
                break;
            }
        }
        return dialog;
    }


    /**
     * Writes the receiver class name into the same preferences file that onCreate resets to an
     * empty value.
     */
    private void setupGoogleReceiver()
    {
        SharedPreferences.Editor edit = getSharedPreferences("com.ralmetia.iap.google.settings", Context.MODE_PRIVATE).edit();
        edit.putString("receiverClass", "com.quanenia.minininjasmobile.BillingReceiver");
        edit.commit();
    }

    /**
     * The menu dialog: it keeps its content view, stretches to full width on show, and treats any
     * stop not flagged by dialogFinish as the user leaving. In that case exit, and then finish,
     * end the activity.
     */
    final class myDialog extends Dialog
    {

        private View contentView;

        public myDialog(Context context)
        {
            super(context);
        }

        public final void setContentView(View view)
        {
            super.setContentView(view);
            contentView = view;
        }

        public final void show()
        {
            super.show();
            // The width is set after super.show because the window attributes are only applied
            // once the dialog is shown.
            android.view.ViewGroup.LayoutParams lp = getWindow().getAttributes();
            lp.width = LayoutParams.FILL_PARENT;
            getWindow().setAttributes((WindowManager.LayoutParams) lp);
        }

        protected final void onStop()
        {
            super.onStop();
            // Dismissals through back or outside touch arrive here with dialogFinish false. exit
            // then runs closeDialog on this still-referenced dialog before finish.
            if (!instance.dialogFinish)
            {
                exit();
                instance.finish();
            }
        }
    }
}
