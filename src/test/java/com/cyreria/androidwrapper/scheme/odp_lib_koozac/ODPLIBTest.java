/*
 * Drives the launcher activity ODPLIB through Robolectric against a local PaymentServer that knows
 * the demo and unlock licences. Each request the launcher makes shows up as an activity started
 * for result: started checks its request code and pauses the launcher, and the test then answers
 * by running MCloudActivity, by closing Play's checkout, or by handing a chosen result code to
 * back. Outcomes are read from DRM_STATUS in wcatalog.sql, from the menu dialog's buttons and from
 * the game activity started. The request codes used here are 4 for the licence check, 5 for paying
 * the demo, 2 for buying and 3 for redeeming.
 */
package com.cyreria.androidwrapper.scheme.odp_lib_koozac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.vending.billing.MarketBillingService;
import com.cyreria.androidwrapper.base.ConfigurationMgr;
import com.cyreria.androidwrapper.base.StorageMgr;
import com.cyreria.androidwrapper.base.WrapperMgr;
import com.ralmetia.iap.MCloudActivity;
import com.ralmetia.iap.GooglePlayTest;
import com.ralmetia.iap.MCloudContent;
import com.ralmetia.iap.server.PaymentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ODPLIBTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PaymentServer server;
    private ActivityController<ODPLIB> c;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, and MCloudContent.setServer points the payment library at
        // whatever start returns.
        server = new PaymentServer(ODPLIB.DEMO_LID, ODPLIB.UNLOCK_LID);
        MCloudContent.setServer(server.start());
        WrapperMgr.init(app);
    }

    @After
    public void tearDown() {
        server.stop();
        MCloudContent.setKey(null); // the launcher's key would turn the library's later purchases to Play billing
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StorageMgr catalog() {
        // A new StorageMgr is opened on each call, so every read sees what the launcher last wrote
        // to wcatalog.sql.
        return new StorageMgr(app, "wcatalog.sql", null, null);
    }

    private void status(int s) {
        catalog().setStringParam("OPTION", "NONE", "DRM_STATUS", "" + s);
    }

    private int status() {
        // A missing DRM_STATUS reads as 4, so a test that never wrote the field sees 4 until the
        // launcher writes one.
        return Integer.parseInt(catalog().getStringParam("OPTION", "NONE", "DRM_STATUS", "4"));
    }

    private ODPLIB launch() {
        // setup runs create, start and resume, and the idle then runs the work the launcher posted
        // to the main looper.
        c = Robolectric.buildActivity(ODPLIB.class).setup();
        idle();
        return c.get();
    }

    private static Button button(int id) {
        // The menu is a dialog, so its buttons are looked up in the latest dialog rather than in
        // the activity's own views.
        return (Button) ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static String label(int id) {
        return button(id).getText().toString();
    }

    private static void click(int id) {
        button(id).performClick();
        idle();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    // the host's part: the launcher pauses while the activity it started runs ...
    private Intent started(int requestCode) {
        // This takes the launcher's latest request, and the pause stands for the started activity
        // covering the launcher, so the resume in back matches a real return.
        IntentForResult r = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        c.pause();
        return r.intent;
    }

    // ... and gets its result back, then resumes unless it finished
    private void back(Intent request, int result) {
        shadowOf(c.get()).receiveResult(request, result, new Intent());
        // A launcher that finished in onActivityResult is left finished instead of being resumed.
        if (!c.get().isFinishing()) c.resume();
        idle();
    }

    // runs the payment library's activity against the stand-in until it ends
    private static int run(Intent request) throws InterruptedException {
        MCloudActivity a = Robolectric.buildActivity(MCloudActivity.class, request).setup().get();
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, running the payment
        // activity's posted work until it finishes; the result code it set is what the launcher
        // then receives.
        for (int i = 0; i < 1000 && !a.isFinishing(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue(a.isFinishing());
        return shadowOf(a).getResultCode();
    }

    private void assertGameStarted() {
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals("com.quanenia.minininjasmobile", game.getComponent().getPackageName());
        assertEquals("com.quanenia.minininjasmobile.KandActivity", game.getComponent().getClassName());
    }

    private void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, and the connected Wi-Fi info brings
        // it back online.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private Intent payment(int payment, String lid) {
        // setPackage keeps the broadcast inside this app. As the receiver test shows, status 1
        // grants a licence and status 2 takes it back.
        return new Intent("com.ralmetia.iap.PAYMENT_STATUS").setPackage(app.getPackageName())
                .putExtra(MCloudContent.EXTRA_LID, lid).putExtra(MCloudContent.PAYMENT_STATUS, payment);
    }

    @Test
    public void firstLaunchWaitsForNetworkThenRefusedCheckAllowsDemo() throws Exception {
        online(false);
        ODPLIB l = launch();
        // While offline, dialog 2 waits and no licence check starts. The network broadcast removes
        // the dialog and starts the check, and the unpaid server's refusal still leaves status 5
        // with a Demo button.
        assertTrue(shadowOf(l).getDialogById(2).isShowing());
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
        online(true);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
        assertNull(shadowOf(l).getDialogById(2));
        Intent check = started(4);
        back(check, run(check));
        assertEquals(5, status());
        assertEquals("Try", label(R.id.Demo));
    }

    @Test
    public void licenceCheckNotEndingOkExits() {
        launch();
        back(started(4), 0);
        assertTrue(c.get().isFinishing());
        assertEquals(4, status());
    }

    @Test
    public void menuShowsCatalogLabelsBackgroundAndFontOrExpiredDemo() {
        status(5);
        ODPLIB l = launch();
        assertEquals("Buy", label(R.id.Buy));
        assertEquals("Redeem code", label(R.id.GetMoreGames));
        // A typeface other than the default shows that the catalog's font was applied. Status 1
        // with no launches left gives the expired label on a hidden Demo button.
        assertNotSame(Typeface.DEFAULT, button(R.id.Demo).getTypeface());
        View root = ((ViewGroup) l.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root.getBackground() instanceof BitmapDrawable);
        status(1);
        WrapperMgr.setCountOfLaunch(0);
        launch();
        assertEquals("Demo expired", label(R.id.Demo));
        assertEquals(View.GONE, button(R.id.Demo).getVisibility());
    }

    @Test
    public void demoPaysTheDemoLicenceThenStartsTheGame() throws Exception {
        status(5);
        launch();
        click(R.id.Demo);
        Intent pay = started(5);
        assertEquals(ODPLIB.DEMO_LID, pay.getStringExtra(MCloudContent.EXTRA_LID));
        server.setPaid(true);
        int result = run(pay);
        // Status is already 1 before back is called, so the payment library's path sets it, not
        // the launcher's onActivityResult.
        assertEquals(1, status());
        assertEquals(PaymentServer.DEMO_PLAYS, WrapperMgr.getRestrictioMaxLaunch());
        back(pay, result);
        assertGameStarted();
        // with status 1 and launches left Demo starts the game at once
        assertEquals("Try one More time", label(R.id.Demo));
        click(R.id.Demo);
        assertGameStarted();
    }

    // the payment activity buys the launcher's Play product: Play's checkout covers it, closes unpaid, and it ends
    private static int checkout(Intent request) {
        ActivityController<MCloudActivity> a = Robolectric.buildActivity(MCloudActivity.class, request).setup();
        idle();
        a.pause();
        GooglePlayTest.checkout();
        a.resume();
        idle();
        assertTrue(a.get().isFinishing());
        return shadowOf(a.get()).getResultCode();
    }

    @Test
    public void buyOpensPlaysCheckoutAndAPendingPaymentWaitsForUnlockToShowPaymentSuccessful() {
        // The billing permission and the registered MarketBillingService let MCloudActivity's bind
        // to Play's billing action connect inside this process.
        shadowOf(app).grantPermissions("com.android.vending.BILLING");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(MarketBillingService.BIND_ACTION).setPackage(MarketBillingService.PLAY_PACKAGE),
                new ComponentName(MarketBillingService.PLAY_PACKAGE, MarketBillingService.class.getName()),
                new MarketBillingService(app));
        status(5);
        launch();
        click(R.id.Buy);
        Intent pay = started(2);
        assertEquals(ODPLIB.UNLOCK_LID, pay.getStringExtra(MCloudContent.EXTRA_LID));
        back(pay, checkout(pay));
        assertEquals(5, status()); // closed unpaid: back at the menu
        assertEquals("Buy", label(R.id.Buy));
        click(R.id.Buy);
        pay = started(2);
        // Answered with -5, the launcher records status 6 and waits. The unlock broadcast then
        // moves it to status 3 and shows the success dialog, whose button starts the game.
        back(pay, -5);
        assertEquals(6, status());
        assertEquals("Check payment", label(R.id.Buy));
        app.sendBroadcast(payment(1, ODPLIB.UNLOCK_LID));
        idle();
        assertEquals(3, status());
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your payment successful! The game is unlocked.", shadowOf(ok).getMessage().toString());
        click(ok, AlertDialog.BUTTON_POSITIVE);
        assertGameStarted();
        assertTrue(c.get().isFinishing());
        // once unlocked, the launcher starts the game at once and closes
        launch();
        assertGameStarted();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void redeemOpensThePromoFlowAndItsCompletionStartsTheGame() {
        status(5);
        launch();
        click(R.id.GetMoreGames);
        Intent promo = started(3);
        // Redeem starts the payment activity with type 4 and the unlock licence, and a result of
        // -5 here starts the game at once.
        assertEquals(4, promo.getIntExtra("com.ralmetia.iap.type", 0));
        assertEquals(ODPLIB.UNLOCK_LID, promo.getStringExtra(MCloudContent.EXTRA_LID));
        back(promo, -5);
        assertGameStarted();
    }

    @Test
    public void receiverSetsLimitsUnlocksRefundsAndRebroadcasts() {
        ODPReceiver r = new ODPReceiver();
        status(5);
        // A paid demo brings its launch limit and its seconds: 3 launches and 60 s, which read
        // back as 60000 ms once readRestrictions reloads them.
        r.onReceive(app, payment(1, ODPLIB.DEMO_LID).putExtra(MCloudContent.EXTRA_FREE_LIMIT, 3)
                .putExtra(MCloudContent.EXTRA_FREE_TIME, 60));
        assertEquals(1, status());
        ConfigurationMgr.readRestrictions();
        assertEquals(3, WrapperMgr.getLostCountOfLaunch());
        assertEquals(60000, WrapperMgr.getCurrentTimeOut());
        r.onReceive(app, payment(1, ODPLIB.UNLOCK_LID));
        assertEquals(3, status());
        assertTrue(WrapperMgr.isNoRestrictions());
        // After the unlock, a demo payment, a demo refund and payments for another licence or for
        // none change nothing; of these deliveries, only the unlock refund drops the status to 4.
        r.onReceive(app, payment(1, ODPLIB.DEMO_LID).putExtra(MCloudContent.EXTRA_FREE_LIMIT, 3));
        r.onReceive(app, payment(2, ODPLIB.DEMO_LID));
        r.onReceive(app, payment(1, "other"));
        r.onReceive(app, payment(1, null));
        ConfigurationMgr.readRestrictions();
        assertTrue(WrapperMgr.isNoRestrictions());
        assertEquals(3, status());
        r.onReceive(app, payment(2, ODPLIB.UNLOCK_LID));
        assertEquals(4, status());
        // Four of the seven deliveries are passed on as the launcher's status broadcast.
        assertEquals(4, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.cyreria.androidwrapper.scheme.odp_lib.status".equals(i.getAction())).count());
    }

    @Test
    public void userExitReturnsToMenuTimeoutAsksToBuyBackExits() {
        status(1);
        // exitWithoutKill leaves start param 2; launching then resets it to 0 and shows the menu.
        WrapperMgr.exitWithoutKill();
        launch();
        assertEquals(0, WrapperMgr.getMainActivityStartParam());
        assertTrue(button(R.id.Demo).isShown());
        // Param 1 marks a timed-out game, so the launcher asks whether to buy: yes opens the buy
        // request and no returns to the menu. The setter is called by reflection.
        ReflectionHelpers.callStaticMethod(WrapperMgr.class, "setMainActivityStartParam", ClassParameter.from(int.class, 1));
        launch();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("demo has timed out"));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ODPLIB.UNLOCK_LID, started(2).getStringExtra(MCloudContent.EXTRA_LID));
        ReflectionHelpers.callStaticMethod(WrapperMgr.class, "setMainActivityStartParam", ClassParameter.from(int.class, 1));
        launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing() && button(R.id.Buy) != null);
        menu.onBackPressed();
        idle();
        assertTrue(c.get().isFinishing());
    }
}
