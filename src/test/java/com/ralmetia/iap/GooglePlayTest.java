/*
 * Tests the purchase library's Play billing path through MCloudActivity. setUp grants billing
 * permission, routes the Play bind intent to a MarketBillingService, and gives MCloudContent a
 * bundle, an encoded RSA public key and a mapping from lid g1 to a Play id. buy launches a
 * purchase of g1, pump from SmsPaymentTest runs queued work, and checkout completes Play's
 * checkout screen. The tests then check response broadcasts, result codes, the restore flag and
 * the payment broadcast. checkout is public because BillingTest drives the game's purchases
 * through it.
 */
package com.ralmetia.iap;

import static com.ralmetia.iap.SmsPaymentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.CheckoutActivity;
import com.android.vending.billing.MarketBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
	static final String BILLING = "com.android.vending.BILLING";
	KeyPair key, other;

	@Before
	public void setUp() throws Exception {
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		// key's public half is given to MCloudContent below; other is a second pair whose private
		// key does not match that public key.
		rsa.initialize(1024);
		key = rsa.generateKeyPair();
		other = rsa.generateKeyPair();
		shadowOf(app()).grantPermissions("android.permission.READ_PHONE_STATE", BILLING);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(MarketBillingService.BIND_ACTION).setPackage(MarketBillingService.PLAY_PACKAGE),
				new ComponentName(MarketBillingService.PLAY_PACKAGE, MarketBillingService.class.getName()),
				new MarketBillingService(app()));
		MCloudContent.setBundle("b");
		// Base64 of the key's standard encoded form, which is the form MCloudContent.setKey is
		// given here.
		MCloudContent.setKey(Base64.encodeToString(key.getPublic().getEncoded(), Base64.DEFAULT));
		MCloudContent.setGoogleId("g1", "play.g1");
	}

	@After
	public void tearDown() {
		// Clears both keys so a later test starts without a signer or a verifying key.
		MarketBillingService.setKey(null);
		MCloudContent.setKey(null);
	}

	static ActivityController<MCloudActivity> buy() {
		ActivityController<MCloudActivity> c = Robolectric.buildActivity(MCloudActivity.class,
				new Intent(app(), MCloudActivity.class).putExtra(MCloudContent.EXTRA_LID, "g1").putExtra("com.ralmetia.iap.type", 1));
		c.setup();
		return c;
	}

	/** Play's checkout screen, which the app opened from its activity, runs and closes. */
	public static void checkout() {
		// Takes started activities until one names CheckoutActivity, skipping the others. Running
		// it through setup must leave it finishing, and the test fails if no such activity was
		// started.
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
			if (CheckoutActivity.class.getName().equals(i.getComponent().getClassName())) {
				assertTrue(Robolectric.buildActivity(CheckoutActivity.class, i).setup().get().isFinishing());
				return;
			}
		fail("Play's checkout was not opened");
	}

	static boolean restored(MCloudActivity a) {
		// The restore flag is a boolean under key x in the activity's private preferences, and it
		// reads false when absent.
		return a.getPreferences(Context.MODE_PRIVATE).getBoolean("x", false);
	}

	@Test
	public void buyReachesPlayRestoresAndEndsPendingOnReturnWithStatusesAlone() {
		ActivityController<MCloudActivity> c = buy();
		pump();
		c.pause(); // Play's checkout covers it
		checkout();
		pump();
		// Some broadcast must carry response_code 1, while no payment broadcast follows because no
		// signing key was set.
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> i.getIntExtra("response_code", 0) == 1));
		assertTrue(restored(c.get()));
		assertFalse(c.get().isFinishing());
		assertNull(paid());
		c.resume(); // back from Play's checkout
		// The activity stays open while paused and ends with -4 only once it resumes.
		assertEquals(-4, shadowOf(c.get()).getResultCode());
	}

	@Test
	public void playErrorsEndThePurchaseCancelledAndLeaveRestoreUnflagged() {
		MCloudActivity a = buy().get();
		shadowOf(Looper.getMainLooper()).idle();
		checkout();
		// Each started service runs with response_code 6 added; the purchase then ends with -3 and
		// no restore flag.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
			Robolectric.buildService(MCloudService.class, i.putExtra("response_code", 6)).create().startCommand(0, 1);
		assertFalse(restored(a));
		assertEquals(-3, shadowOf(a).getResultCode());
	}

	@Test
	public void onlyPurchaseDataSignedWithTheKeyBroadcastsThePaymentForTheMappedLid() {
		// Data signed with other's private key does not match the public key in MCloudContent, so
		// nothing is paid; signing with key's private half gives a payment for g1.
		MarketBillingService.setKey(other.getPrivate());
		buy();
		pump();
		checkout();
		pump();
		assertNull(paid());
		MarketBillingService.setKey(key.getPrivate());
		buy();
		pump();
		checkout();
		pump();
		assertEquals("g1", paid().getStringExtra(MCloudContent.EXTRA_LID));
		assertEquals(MCloudContent.PAYMENT_OK, paid().getIntExtra(MCloudContent.PAYMENT_STATUS, 0));
	}

	public static class GameReceiver extends BroadcastReceiver {
		static Intent got;

		@Override
		public void onReceive(Context context, Intent intent) {
			got = intent;
		}
	}

	@Test
	public void withReceiverClassSetPlayBroadcastsGoToThatReceiver() {
		// BillingTest.relay writes the same receiverClass entry under this preferences name to
		// route Play's notifications to a given receiver.
		app().getSharedPreferences("com.ralmetia.iap.google.settings", 0).edit()
				.putString("receiverClass", GameReceiver.class.getName()).commit();
		app().sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n9"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("n9", GameReceiver.got.getStringExtra("notification_id"));
		// No service is started, so the notification reaches only the named receiver.
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void withoutBillingPermittedBuyShowsTheGoogleError() {
		// Without the billing permission, buy ends up showing the Google error dialog.
		shadowOf(app()).denyPermissions(BILLING);
		assertEquals(MCloudActivity.DIALOG_GOOGLE_ERROR, buy().get().dialogType);
	}
}
