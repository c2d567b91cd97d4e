/*
 * Drives the SMS payment flow of MCloudActivity and MCloudService under Robolectric against a
 * local PaymentServer, and checks the purchase table after each step. Each test opens the activity
 * for a licence id. It then either feeds the activity's request handler a server answer in the sms
 * state, or seeds a purchase row by hand. pump runs the services the app starts, sent reports the
 * last SMS as sent by the radio, and receive broadcasts an incoming SMS. paid looks for the
 * PAYMENT_STATUS broadcast that ends a payment.
 */
package com.ralmetia.iap;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.ralmetia.iap.server.PaymentServer;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

@RunWith(RobolectricTestRunner.class)
public class SmsPaymentTest {
	/**
	 * One server per test instance: setUp starts it and hands what start returns to MCloudContent,
	 * and tearDown stops it.
	 */
	PaymentServer server = new PaymentServer(null);

	@Before
	public void setUp() throws Exception {
		shadowOf(app()).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.SEND_SMS");
		// Leaves the device with no active network, so a fresh start that has no purchase row to
		// resume shows DIALOG_CHECK_NETWORK.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MCloudContent.setServer(server.start());
		MCloudContent.setBundle("b");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * setup runs the activity through create, start and resume; the controller is returned so a
	 * test can later pause, stop and destroy it.
	 */
	static ActivityController<MCloudActivity> open(String lid) {
		return Robolectric.buildActivity(MCloudActivity.class, new Intent(app(), MCloudActivity.class)
				.putExtra("com.ralmetia.iap.lid", lid).putExtra("com.ralmetia.iap.type", 1)).setup();
	}

	static MCloudActivity start(String lid) {
		return open(lid).get();
	}

	// the server answers the sms state and the service sends the SMS
	static void smsState(MCloudActivity a) {
		// Fills the fields the activity would hold after beginning a payment, then posts message
		// 12 with an sms-state answer naming number 1234 and body PAY; pump then runs the service
		// that sends the SMS.
		a.beginUrl = "/drm/pay/";
		a.txid = "7";
		a.signalStrength = 20;
		a.requestHandler.obtainMessage(12, "{state:'sms',options:[{_name:'number',_value:'1234'},"
				+ "{_name:'body',_value:'PAY'}]}").sendToTarget();
		pump();
	}

	// runs the services the app starts, as Android would, until none is left
	static void pump() {
		// Idles the main looper first so queued work can start services; each started service is
		// created and given a command, and the loop repeats because that command may start more.
		for (Intent i; ; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if ((i = shadowOf(app()).getNextStartedService()) == null)
				return;
			Robolectric.buildService(MCloudService.class, i).create().startCommand(0, 1);
		}
	}

	static Intent paid() {
		// Returns the first PAYMENT_STATUS broadcast sent so far, or null while no payment has
		// completed.
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if ("com.ralmetia.iap.PAYMENT_STATUS".equals(i.getAction()))
				return i;
		return null;
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart (about five seconds), idling the looper so work
		// posted back from other threads runs; the final assert fails the test if the condition
		// never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static long rows(String where) {
		// Counts rows matching a raw SQL where clause; passing "1" counts every row.
		try (SQLiteDatabase db = new PurchaseDbHelper(app()).getReadableDatabase()) {
			return DatabaseUtils.queryNumEntries(db, "purchase", where);
		}
	}

	/**
	 * Seeds a row with stored pin 4321; the tests expect the resent text and the accepted pin to
	 * be 4321 XOR 1337, not 4321 itself.
	 */
	static void insert(String lid, int status) {
		ContentValues row = new ContentValues();
		row.put("lid", lid);
		row.put("status", status);
		row.put("shortcode", "1|1234|PAY");
		row.put("pin", 4321);
		row.put("time", 1);
		row.put("type", 2);
		try (SQLiteDatabase db = new PurchaseDbHelper(app()).getWritableDatabase()) {
			db.insert("purchase", null, row);
		}
	}

	static TextSmsParams sent() throws Exception {
		// Firing the sent intent with RESULT_OK lets the app's receiver record the send, which
		// moves the first test's row from status 3 to 2.
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		sms.getSentIntent().send(Activity.RESULT_OK); // the radio reports it sent
		shadowOf(Looper.getMainLooper()).idle();
		return sms;
	}

	// an SMS-DELIVER PDU: originating address in BCD, UCS-2 body
	static void receive(String from, String body) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[]{0, 4, (byte) from.length(), (byte) 0x81});
		// BCD holds two digits per byte, so an odd-length number is padded with F.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		byte[] text = body.getBytes("UTF-16BE");
		// The byte before the body is its length in bytes; UTF-16BE takes two per character, so
		// "Thanks" gives 12.
		pdu.write(new byte[]{0, 8, 0x52, 0x10, 0x21, 0x21, 0x43, 0x65, 0, (byte) text.length});
		pdu.write(text);
		app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[]{pdu.toByteArray()}));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void smsStateSendsTheSmsAndOnlyTheConfirmingSmsCompletes() throws Exception {
		smsState(start("s1"));
		assertEquals(1, rows("status=3 AND lid='s1'"));
		TextSmsParams sms = sent();
		assertEquals("1234", sms.getDestinationAddress());
		// The text is PAY, a space and a generated code; the characters after the first four are
		// that code.
		String code = sms.getText().substring(4);
		assertEquals("PAY " + code, sms.getText());
		assertTrue(ShadowLog.getLogsForTag("MCLOUD").stream().anyMatch(l -> l.msg.endsWith("checkout?txid=7&act=ok&version=2")));
		// After the radio's OK, the row is at status 2 and holds beginUrl, a space and the txid,
		// with no code yet.
		assertEquals(1, rows("status=2 AND lid='s1' AND txid='/drm/pay/ 7' AND code IS NULL"));

		// The right code from another number, and a message without the code from 1234, must both
		// leave the payment open.
		receive("999", "Code " + code);
		receive("1234", "Thanks");
		assertNull(paid());
		receive("1234", "Code " + code);
		assertEquals("s1", paid().getStringExtra(MCloudContent.EXTRA_LID));
		assertEquals(1, rows("status=5"));
		// pump runs the service the completion started, and await waits for the status 5 row to be
		// cleared.
		pump(); // finished with the server, then cleared
		await(() -> rows("1") == 0);
	}

	@Test
	public void onlyAnSmsTheRadioSentIsLeftToResume() throws Exception {
		smsState(start("s5"));
		// A generic radio failure instead of OK means the SMS counts as unsent.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
				.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		await(() -> rows("1") == 0); // the cancel's answer clears the begun purchase
		// With the row gone, a fresh start for s5 goes on to a new begin rather than the resume
		// dialog.
		assertEquals(MCloudActivity.DIALOG_CHECK_NETWORK, start("s5").dialogType); // on to the begin, no resume

		ActivityController<MCloudActivity> gone = open("s6");
		smsState(gone.get());
		// The activity is destroyed before the radio reports the send, so the send is recorded
		// without it, and a later start offers to resume.
		gone.pause().stop().destroy();
		sent();
		assertEquals(MCloudActivity.DIALOG_RESUME_PAYMENT, start("s6").dialogType);
	}

	@Test
	public void resumeDialogResendsTheSmsOrCancelDeletesTheRow() throws Exception {
		insert("s2", 2);
		MCloudActivity a = start("s2");
		assertEquals(MCloudActivity.DIALOG_RESUME_PAYMENT, a.dialogType);
		// Positive resumes: the pumped service sends the SMS again, and the activity waits for the
		// send.
		a.onClick(null, BUTTON_POSITIVE);
		pump();
		assertEquals("PAY " + (4321 ^ 1337), sent().getText());
		assertEquals(MCloudActivity.DIALOG_SMS_SEND_WAIT, a.dialogType);

		// Negative on the resume dialog deletes the row.
		start("s2").onClick(null, BUTTON_NEGATIVE);
		assertEquals(0, rows("1"));
	}

	@Test
	public void pinDialogTakesOnlyTheRightPinAndCancelMarksTheRowFailed() throws Exception {
		insert("s3", 4);
		MCloudActivity a = start("s3");
		// Status 4 opens the pin dialog and neutral submits inputField; the raw stored pin is
		// rejected, and only the XORed pin completes, with result code -5 and the row deleted.
		MCloudActivity.inputField.setText("4321");
		a.onClick(null, BUTTON_NEUTRAL);
		assertEquals(a.strings.getString("enter_pin_code_error"), MCloudActivity.dialogMessage);
		assertNull(paid());
		MCloudActivity.inputField.setText("" + (4321 ^ 1337));
		a.onClick(null, BUTTON_NEUTRAL);
		assertEquals("s3", paid().getStringExtra(MCloudContent.EXTRA_LID));
		assertEquals(-5, shadowOf(a).getResultCode());
		assertEquals(0, rows("1"));

		insert("s4", 4);
		// Negative on the pin dialog keeps the row but marks it status 6.
		start("s4").onClick(null, BUTTON_NEGATIVE);
		assertEquals(1, rows("status=6"));
	}
}
