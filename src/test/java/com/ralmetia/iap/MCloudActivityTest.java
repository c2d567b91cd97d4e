/*
 * Tests MCloudActivity's server-driven payment flow against a local PaymentServer started for each
 * test, whose URL is given to MCloudContent. Each test asks MCloudContent to start the activity
 * from a plain parent activity and builds the intent started for a result with launch. It then
 * answers dialogs, or injects server replies with hand, and waits with await while the looper
 * drains. Outcomes are read from the activity's result code and dialogType, the MCLOUD log lines
 * that record requests, the purchase table, and PAYMENT_STATUS broadcasts. find, inDialog, text,
 * click and pickFirst locate and press views in the latest dialog.
 */
package com.ralmetia.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetia.iap.server.PaymentServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MCloudActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PaymentServer server;
    private String url;
    private Activity parent;
    private ActivityController<MCloudActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new PaymentServer("demo", "full");
        url = server.start();
        MCloudContent.setServer(url);
        MCloudContent.setBundle("bundle");
        // pendingRequest is static, so it is zeroed to keep a value left by an earlier test out of
        // this one.
        MCloudContent.pendingRequest = 0;
        parent = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MCloudActivity launch() {
        // Takes the next intent the parent started for a result. The controller is kept in a field
        // so tests can pause and resume the activity later.
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(MCloudActivity.class, intent);
        return controller.setup().get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Unlike KandActivityTest.await, each round also idles the main looper so handler messages
        // from server replies are processed; 1000 rounds of 10 ms give about ten seconds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search that returns the first matching view, the root included, or null when
     * none matches.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) return found;
        }
        return null;
    }

    private static View inDialog(Predicate<View> p) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), p);
    }

    private static View text(String s) {
        // Matches the exact text, and text returns null when no view has it, so click on a missing
        // label throws a NullPointerException.
        return inDialog(v -> v instanceof TextView && s.equals(((TextView) v).getText().toString()));
    }

    private static void click(String label) {
        text(label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickFirst() {
        ListView list = (ListView) inDialog(v -> v instanceof ListView);
        // Position 0 fires the list's item listener for the first option, as a tap on it would.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void hand(MCloudActivity a, String json) {
        // Sends a JSON server reply to the request handler as message 12 without going through the
        // network. The looper is then drained so the dialog the reply opens exists before hand
        // returns.
        a.requestHandler.sendMessage(Message.obtain(a.requestHandler, 12, json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastStatus() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans from the newest broadcast so the latest payment status wins, and returns null if
        // none was sent.
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("com.ralmetia.iap.PAYMENT_STATUS".equals(sent.get(i).getAction())) return sent.get(i);
        return null;
    }

    private static boolean requested(String part) {
        return ShadowLog.getLogsForTag("MCLOUD").stream().anyMatch(l -> l.msg.contains(part));
    }

    private static int result(MCloudActivity a) {
        return shadowOf(a).getResultCode();
    }

    /** Starts a purchase of lid; the unpaid stand-in ends it with its cancel dialog. */
    private MCloudActivity purchase(String lid) throws Exception {
        server.setPaid(false);
        MCloudContent.startPaymentActivity(parent, 2, "en", lid);
        MCloudActivity a = launch();
        await(() -> a.dialogType == MCloudActivity.DIALOG_PAYMENT_CANCELLED);
        return a;
    }

    @Test
    public void purchaseUnpaidShowsTheMessageAndEndsCancelled() throws Exception {
        MCloudActivity a = purchase("full");
        assertTrue(requested("/drm/begin/YOUR_API_KEY/bundle/full/"));
        assertNotNull(text("The payment was not completed."));
        SQLiteDatabase db = new PurchaseDbHelper(a).getReadableDatabase();
        // The purchase table stays empty when the payment was not completed.
        assertEquals(0, db.rawQuery("SELECT id FROM purchase", null).getCount());
        click("OK");
        assertTrue(a.isFinishing());
        assertEquals(-3, result(a));
        // The cancelled purchase sends no payment status broadcast.
        assertNull(lastStatus());
    }

    @Test
    public void purchasePaidBroadcastsTheStatusWithDemoLimits() throws Exception {
        server.setPaid(true);
        MCloudContent.startPaymentActivity(parent, 5, "en", "demo");
        MCloudActivity a = launch();
        await(a::isFinishing);
        assertEquals(-5, result(a));
        Intent status = lastStatus();
        assertEquals("demo", status.getStringExtra(MCloudContent.EXTRA_LID));
        assertEquals(1, status.getIntExtra(MCloudContent.PAYMENT_STATUS, 0));
        // The paid status carries the demo's free play and free time limits, taken from the
        // server's constants.
        assertEquals(PaymentServer.DEMO_PLAYS, status.getIntExtra(MCloudContent.EXTRA_FREE_LIMIT, 0));
        assertEquals(PaymentServer.DEMO_SECONDS, status.getIntExtra(MCloudContent.EXTRA_FREE_TIME, 0));
    }

    /**
     * One option whose value the activity must send back as opt when it is picked; the select step
     * reuses it with v2 replaced by s7.
     */
    private static final String CHOICE = "\"options\":[{\"_name\":\"select_variant\",\"_value\":\"v2\",\"label\":\"Two\"}]";

    /** The server's wap, text, input and select states, each answered and then completed by the paid stand-in. */
    @Test
    public void serverStatesReachTheirDialogsAndSendTheNextRequest() throws Exception {
        MCloudActivity a = purchase("full");
        server.setPaid(true);
        // Removes the cancel dialog left by purchase, so the latest dialog is the one that the
        // next reply opens.
        a.removeDialog(MCloudActivity.DIALOG_PAYMENT_CANCELLED);
        hand(a, "{\"state\":\"wap\",\"options\":[{\"_name\":\"url\",\"_value\":\"http://pay.example/w\"}]}");
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://pay.example/w", browser.getDataString());
        // Pausing and resuming, as on a return from the browser, makes the activity send the
        // checkout request with act=ok.
        controller.pause().resume();
        await(a::isFinishing);
        assertTrue(requested("checkout?txid=" + a.txid + "&act=ok&version=2"));
        assertEquals(-5, result(a));

        a = purchase("full");
        server.setPaid(true);
        hand(a, "{\"state\":\"text\",\"display\":{\"header\":\"Pay\",\"page\":\"Choose one\",\"ok\":\"Buy\","
                + "\"cancel\":null}," + CHOICE + "}");
        assertEquals(MCloudActivity.DIALOG_BILLING_CHOICES, a.dialogType);
        assertNotNull(text("Choose one"));
        pickFirst();
        // a is reassigned for each state, so the activity is copied to an effectively final
        // variable that the await lambda can capture.
        MCloudActivity text = a;
        await(text::isFinishing);
        // Picking an option sends its value as opt with sender=1, while the input state below
        // sends the typed code with version=2.
        assertTrue(requested("&act=ok&opt=v2&sender=1"));

        a = purchase("full");
        server.setPaid(true);
        hand(a, "{\"state\":\"input\",\"display\":{\"header\":\"Code\",\"page\":\"Enter the code\",\"ok\":\"Send\","
                + "\"cancel\":null},\"options\":[{\"_name\":\"limit\",\"_value\":4}]}");
        assertEquals(MCloudActivity.DIALOG_ACTIVATION_CODE, a.dialogType);
        MCloudActivity.inputField.setText("1234");
        click("Send");
        MCloudActivity input = a;
        await(input::isFinishing);
        assertTrue(requested("&act=ok&opt=1234&version=2"));

        a = purchase("full");
        server.setPaid(true);
        hand(a, "{\"state\":\"select\",\"display\":{\"header\":\"Select\",\"page\":null,\"ok\":null,"
                + "\"cancel\":\"Back\"}," + CHOICE.replace("v2", "s7") + "}");
        assertEquals(MCloudActivity.DIALOG_SELECT_OPTION, a.dialogType);
        pickFirst();
        MCloudActivity select = a;
        await(select::isFinishing);
        assertTrue(requested("&act=ok&opt=s7&sender=1"));
        assertEquals(-5, result(select));
    }

    @Test
    public void failedRequestShowsRetryAndRetries() throws Exception {
        server.stop();
        // The port is kept from the stopped server so a new server can start on it, and the
        // retried request reaches the URL that MCloudContent still holds.
        int port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
        MCloudContent.startPaymentActivity(parent, 2, "en", "full");
        MCloudActivity a = launch();
        await(() -> a.dialogType == MCloudActivity.DIALOG_CONNECTION_RETRY);
        server = new PaymentServer("demo", "full");
        server.start(port);
        click("Try again");
        await(() -> a.dialogType == MCloudActivity.DIALOG_PAYMENT_CANCELLED);
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null active network info reads as offline, and online means a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void offlineWaitsForANetworkChange() throws Exception {
        setOnline(false);
        MCloudContent.startPaymentActivity(parent, 2, "en", "full");
        MCloudActivity a = launch();
        assertEquals(MCloudActivity.DIALOG_CHECK_NETWORK, a.dialogType);
        setOnline(true);
        // The activity is expected to notice the new connection through this broadcast and then
        // send its begin request.
        app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
        await(() -> a.dialogType == MCloudActivity.DIALOG_PAYMENT_CANCELLED);
        assertTrue(requested("/drm/begin/YOUR_API_KEY/bundle/full/"));
    }

    @Test
    public void licenceCheckIsRefusedOrBroadcastsEachLicensedId() throws Exception {
        MCloudContent.checkLicense(parent, 4, new String[]{"demo", "full"});
        MCloudActivity a = launch();
        await(a::isFinishing);
        assertTrue(requested("/drm/euls/?lid=demo,full&version=2"));
        // Against the local server the licence check finishes with -1 and sends no status
        // broadcast.
        assertEquals(-1, result(a));
        assertNull(lastStatus());

        // Offline, the activity waits for a network, so the complete reply is injected with hand;
        // its two lid options give one status broadcast each, the last one for full.
        setOnline(false);
        MCloudContent.checkLicense(parent, 4, new String[]{"demo", "full"});
        MCloudActivity b = launch();
        hand(b, "{\"state\":\"complete\",\"options\":[{\"_name\":\"lid\",\"_value\":\"demo\"},"
                + "{\"_name\":\"lid\",\"_value\":\"full\"}]}");
        assertEquals(-1, result(b));
        assertEquals("full", lastStatus().getStringExtra(MCloudContent.EXTRA_LID));
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.ralmetia.iap.PAYMENT_STATUS".equals(i.getAction())).count());
    }

    @Test
    public void promoCodeBadTriesAgainGoodCompletes() throws Exception {
        MCloudContent.checkPromoCode(parent, 3, "en", "full");
        MCloudActivity a = launch();
        assertNotNull(text("Enter your promo code"));
        MCloudActivity.inputField.setText("BAD1");
        click("OK");
        // Polled because the bad code's reply arrives from the server asynchronously before the
        // activation dialog is shown again with its message.
        await(() -> a.dialogType == MCloudActivity.DIALOG_ACTIVATION_CODE && text("This promo code is not valid.") != null);
        assertTrue(requested("/drm/activate/BAD1/?version=2&lang=en"));
        // With paid set, the next code completes the purchase and broadcasts full.
        server.setPaid(true);
        MCloudActivity.inputField.setText("GOOD");
        click("OK");
        await(a::isFinishing);
        assertEquals(-5, result(a));
        assertEquals("full", lastStatus().getStringExtra(MCloudContent.EXTRA_LID));
    }

    @Test
    public void productsAreFetchedOnceThenStoredWithPurchaseStatus() throws Exception {
        // The first call has no stored products, so it returns null and starts the activity to
        // fetch them; the second call returns them without starting it.
        assertNull(MCloudContent.getProducts(parent, 1, "en"));
        MCloudActivity a = launch();
        await(a::isFinishing);
        assertTrue(requested("billingdata?txid="));
        // A row for full with status 2, inserted by hand, becomes that product's purchaseStatus,
        // while demo reads 1.
        ContentValues row = new ContentValues();
        row.put("lid", "full");
        row.put("status", 2);
        row.put("time", 1);
        new PurchaseDbHelper(app).getWritableDatabase().insert("purchase", null, row);
        Vector products = MCloudContent.getProducts(parent, 1, "en");
        assertNull(shadowOf(parent).getNextStartedActivityForResult());
        MCloudProduct demo = (MCloudProduct) products.get(0), full = (MCloudProduct) products.get(1);
        assertEquals("demo", demo.getId());
        assertEquals("Demo", demo.name);
        assertEquals("0.99", demo.price);
        assertEquals(1, demo.purchaseStatus);
        assertEquals(2, full.purchaseStatus);
        assertEquals("Full game", MCloudContent.getLicName("full"));
        MCloudContent.setGoogleId("full", "g.full");
        assertEquals("g.full", MCloudContent.getGoogleId("full"));
        assertEquals("full", MCloudContent.getLidByGoogle("g.full"));
    }

    @Test
    public void dialogButtonsSendTheirWhich() {
        List<String> got = new ArrayList<>();
        DialogInterface.OnClickListener first = (d, w) -> got.add("first " + w),
                second = (d, w) -> got.add("second " + w), third = (d, w) -> got.add("third " + w);
        // The three buttons report -1, -2 and -3 in order, the values of DialogInterface's
        // BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL, and a single button reports -1.
        StyledDialog dialog = new StyledDialog(parent);
        dialog.addButtons("A", first, "B", second, "C", third);
        dialog.show();
        click("A");
        click("B");
        click("C");
        dialog = new StyledDialog(parent);
        dialog.addSingleButton("D", first);
        dialog.show();
        click("D");
        assertEquals(List.of("first -1", "second -2", "third -3", "first -1"), got);
    }
}
