/*
 * Drives KandActivity's in-app purchase path under Robolectric. Each test starts the game through
 * KandActivityTest.start, asks for a purchase, and lets posted work and service starts run through
 * pump. GooglePlayTest.checkout then completes Play's checkout screen, and the test reads the
 * value left in the kernel's purchaseover field or seen by a registered observer. The billing
 * flags on KandActivity and the key in MarketBillingService are static and shared across tests, so
 * start resets the flags and tearDown clears the key and ends the wrapper session.
 */
package com.quanenia.minininjasmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;

import com.android.vending.billing.MarketBillingService;
import com.cyreria.androidwrapper.base.WrapperMgr;
import com.ralmetia.iap.GooglePlayTest;

import java.security.KeyPairGenerator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Action of Play's response broadcast; purchaseErrorFromPlayHandedToReceiver keeps the last
     * sent intent with this action so it can replay it with an error code.
     */
    static final String RESPONSE = "com.android.vending.billing.RESPONSE_CODE";

    KandActivity start(boolean play) {
        // Both flags are static, so they are reset before each start; a true left by an earlier
        // test would otherwise satisfy the assertTrue checks whatever this start does.
        KandActivity.bBillingSupported = KandActivity.bBillingInAppSupported = false;
        return KandActivityTest.start(play).get();
    }

    /** The launcher names the game's receiver, to which the payment library hands Play's broadcasts. */
    static void relay() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ralmetia.iap.google.settings", 0).edit()
                .putString("receiverClass", BillingReceiver.class.getName()).commit();
    }

    /** Runs posted work and, as Android does, each service start. */
    static void pump() {
        KandActivityTest.idle();
        // Each started intent is taken off the shadow's queue until none remain. Only intents
        // aimed at BillingService are created and given one start command, and others are dropped.
        // The looper is idled after each one so the work it posts runs before the next intent is
        // read.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; KandActivityTest.idle())
            if (new ComponentName(RuntimeEnvironment.getApplication(), BillingService.class).equals(i.getComponent()))
                Robolectric.buildService(BillingService.class, i).create().startCommand(0, 1);
    }

    @After public void tearDown() {
        // Clears the key set in paidPurchaseReachesObserver so it does not reach later tests.
        MarketBillingService.setKey(null);
        WrapperMgr.exitWithoutKill();
    }

    @Test public void billingSupportedAndCanceledPurchase() {
        relay();
        KandActivity a = start(true);
        assertTrue(KandActivity.bBillingSupported);
        assertTrue(KandActivity.bBillingInAppSupported);
        a.RequestPurchase("item1");
        pump();
        assertEquals(0, a.ker.purchaseover); // until Play's checkout closes
        GooglePlayTest.checkout();
        pump();
        assertEquals(2, a.ker.purchaseover);
    }

    @Test public void purchaseErrorFromPlayHandedToReceiver() {
        KandActivity a = start(true);
        a.RequestPurchase("item1");
        // Only the looper is idled here, not pump, so no BillingService start runs before the
        // error is injected.
        KandActivityTest.idle();
        GooglePlayTest.checkout();
        KandActivityTest.idle();
        Intent sent = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (RESPONSE.equals(i.getAction())) sent = i;
        // Copies the captured response broadcast and overrides its response_code with 6. relay was
        // not called in this test, so BillingReceiver is invoked directly and pump then runs the
        // service starts it causes.
        new BillingReceiver().onReceive(a, new Intent(sent).putExtra("response_code", 6));
        pump();
        assertEquals(3, a.ker.purchaseover);
    }

    @Test public void billingOffThenRefusedSend() {
        KandActivity a = start(false);
        assertFalse(KandActivity.bBillingSupported);
        a.RequestPurchase("item1");
        // With billing reported off the request ends at 4 at once, with no looper run; after both
        // flags are forced true on a start without Play, the same call gives 5.
        assertEquals(4, a.ker.purchaseover);
        KandActivity.bBillingSupported = KandActivity.bBillingInAppSupported = true;
        a.RequestPurchase("item1");
        assertEquals(5, a.ker.purchaseover);
    }

    @Test public void paidPurchaseReachesObserver() throws Exception {
        // A fresh RSA private key lets MarketBillingService sign the purchase data, so checkout
        // ends at 1 instead of the 2 expected in billingSupportedAndCanceledPurchase.
        MarketBillingService.setKey(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        relay();
        KandActivity a = start(true);
        a.RequestPurchase("item1");
        pump();
        GooglePlayTest.checkout();
        pump();
        assertEquals(1, a.ker.purchaseover);
        final Object[] seen = new Object[2];
        // The observer is registered only after the first purchase, so it records just the state
        // and item of the second one, item2.
        ResponseHandler.register(new PurchaseObserver(a, new Handler()) {
            public void onBillingSupported(boolean supported, String type) { }
            public void onPurchaseStateChange(Consts.PurchaseState state, String item, int n, long time, String payload) {
                seen[0] = state;
                seen[1] = item;
            }
            public void onRequestPurchaseResponse(BillingService.RequestPurchase r, Consts.ResponseCode c) { }
            public void onRestoreTransactionsResponse(BillingService.RestoreTransactions r, Consts.ResponseCode c) { }
        });
        a.RequestPurchase("item2");
        pump();
        GooglePlayTest.checkout();
        pump();
        assertEquals(Consts.PurchaseState.PURCHASED, seen[0]);
        assertEquals("item2", seen[1]);
    }
}
