/*
 * Checks the Tapjoy points path: the MCloudContent calls that fetch and spend points,
 * PointsManager's handling of the server's XML answers, and the PointsTracker state they update.
 * It also covers the payment activity's points dialogs and the video view helpers. A local
 * HttpsServer plays the points server, and answer and points build its replies. Notifier logs each
 * callback into got so tests can wait on its size. Dialogs are found by polling the main looper
 * and the latest shown dialog.
 */
package com.ralmetia.iap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralmetia.iap.tapjoy.TapjoyNotifier;
import com.ralmetia.iap.tapjoy.TapjoySpendPointsNotifier;
import com.ralmetia.iap.tapjoy.TapjoyVideoView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TapjoyPointsTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Vector's synchronized methods let callbacks on worker threads add entries while the test
	 * thread reads the size.
	 */
	final List<String> got = new Vector<String>();
	final class Notifier implements TapjoyNotifier, TapjoySpendPointsNotifier {
		/**
		 * Each entry joins the kind, the currency name and the count with no space between the
		 * last two, e.g. points Coins120.
		 */
		public void getUpdatePoints(String c, int n) { got.add("points " + c + n); }
		public void getUpdatePointsFailed(String e) { got.add("points failed " + e); }
		public void getSpendPointsResponse(String c, int n) { got.add("spent " + c + n); }
		public void getSpendPointsResponseFailed(String e) { got.add("spend failed " + e); }
	}

	/**
	 * Wraps a Success flag and extra elements in the TapjoyConnectReturnObject root element.
	 */
	static String answer(String success, String rest) {
		return "<TapjoyConnectReturnObject><Success>" + success + "</Success>" + rest + "</TapjoyConnectReturnObject>";
	}

	static String points(int n) {
		return answer("true", "<TapPoints>" + n + "</TapPoints><CurrencyName>Coins</CurrencyName>");
	}

	static String text(View v) {
		// Collects the text of every TextView in depth-first order, each followed by |, so a
		// dialog's whole text can be searched with contains.
		String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += text(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static <T extends View> T find(View v, Class<T> type) {
		// Children are searched before the view itself, so the deepest first match wins over a
		// matching container; returns null when nothing matches.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return type.isInstance(v) ? type.cast(v) : null;
	}

	/** The next dialog (other than before) showing the text; the points server's answer comes on a worker thread. */
	static Dialog await(Dialog before, String expected) throws Exception {
		// Up to 400 rounds of 50 ms, about 20 seconds; d != before skips the dialog already seen,
		// so a repeated message counts only once a new dialog shows it.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != before && d.isShowing() && text(d.getWindow().getDecorView()).contains(expected)) return d;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with " + expected);
	}

	/** The points server, over HTTPS at the name the tasks call (the tests' hosts file maps it to loopback). */
	static HttpsServer pointsServer(int[] balance) throws Exception {
		// The trust store file and password from the system properties also serve as the server's
		// key store, so the client trusts the certificate the server presents.
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("ws.tapjoyads.com"), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", x -> {
			// Only a request to /points/spend with tap_points in its body spends; any other
			// request spends 0 and just reports the balance.
			Matcher spend = Pattern.compile("tap_points=(\\d+)").matcher(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
			int n = x.getRequestURI().getPath().equals("/points/spend") && spend.find() ? Integer.parseInt(spend.group(1)) : 0;
			// A spend above the balance answers Success false and leaves the balance alone;
			// otherwise it subtracts and reports the rest: 120, spend 45 gives 75, then spend 500
			// fails.
			byte[] reply = (n > balance[0] ? answer("false", "<Message>Balance too low</Message>") : points(balance[0] -= n)).getBytes("UTF-8");
			x.sendResponseHeaders(200, reply.length);
			x.getResponseBody().write(reply);
			x.close();
		});
		server.start();
		return server;
	}

	void awaitGot(int n) throws InterruptedException {
		// Waits up to about 20 seconds without failing; the later assert on got reports any
		// missing callback.
		for (int i = 0; i < 400 && got.size() < n; i++) Thread.sleep(50);
	}

	@Test
	public void pointsServerAnswersOverHttpsReachTheNotifiersAndItsAbsenceTheFailures() throws Exception {
		Notifier n = new Notifier();
		MCloudContent.setupTapjoy(app, "app1", "secret");
		// A pending reward lets the test check that a successful points answer empties
		// pendingRewards.
		PointsTracker.getRewardTracker().trackReward("offer");
		HttpsServer server = pointsServer(new int[]{120});
		try {
			MCloudContent.getTapjoyPoints(n);
			awaitGot(1);
			MCloudContent.tapSpendTapPoints(45, n);
			awaitGot(2);
			MCloudContent.tapSpendTapPoints(500, n);
			awaitGot(3);
		} finally {
			server.stop(0);
		}
		assertEquals("[points Coins120, spent Coins75, spend failed Balance too low]", got.toString());
		assertEquals(75, PointsTracker.points);
		assertTrue(PointsTracker.pendingRewards.isEmpty());
		// An answer with Success false makes handleUpdateResponse return false.
		assertFalse(new PointsManager(app).handleUpdateResponse(answer("false", "")));

		// With the server stopped, both calls fail; their callbacks may arrive in either order,
		// hence the sort.
		got.clear();
		MCloudContent.getTapjoyPoints(n);
		MCloudContent.tapSpendTapPoints(5, n);
		awaitGot(2);
		Collections.sort(got);
		assertEquals("[points failed Failed to retrieve points from server, spend failed Failed to spend points.]", got.toString());
		// The offers page opens as a VIEW intent whose URL carries app_id=app1 followed by udid.
		MCloudContent.tapJoyShowOffers();
		Intent offers = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, offers.getAction());
		assertTrue(offers.getDataString().contains("app_id=app1&udid="));
	}

	@Test
	public void paymentActivityEarnsOrSpendsTheLicencePoints() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MCloudContent.setupTapjoy(app, "app1", "secret");
		// Gives lid1 a points price of 50; the 40 and 60 answers below fall on either side of it.
		MCloudContent.setLidTapjoyPoints("lid1", 50);
		Activity parent = Robolectric.setupActivity(Activity.class);
		MCloudContent.startPaymentActivity(parent, 7, "en", "lid1");
		MCloudActivity activity = Robolectric.buildActivity(MCloudActivity.class,
				shadowOf(parent).getNextStartedActivity()).setup().get();
		ListView choices = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		assertEquals("3", choices.getItemAtPosition(1));
		// Picking the second choice requests points with no server listening; the error dialog's
		// button retries, which fails into a new dialog.
		choices.performItemClick(null, 1, 1);
		Dialog error = await(null, "Failed to retrieve points from server");
		find(error.getWindow().getDecorView(), Button.class).performClick();
		error = await(error, "Failed to retrieve points from server");

		// 40 points, below the 50 needed, brings up the Earn Coins dialog, whose button opens the
		// offers page; 60 brings up Spend Coins instead.
		new PointsManager(app).handleUpdateResponse(points(40));
		Dialog points = await(error, "Earn Coins");
		find(points.getWindow().getDecorView(), Button.class).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		new PointsManager(app).handleUpdateResponse(points(60));
		points = await(points, "Spend Coins");
		find(points.getWindow().getDecorView(), Button.class).performClick();
		// The spend also has no server, so the error dialog shows again.
		await(ShadowDialog.getLatestDialog(), "Failed"); // the spend fails too and shows the (kept) error dialog

		// A spend answer handled directly completes the payment: the broadcast names lid1, and the
		// activity's result is -5.
		PointsManager.handleSpendResponse(points(10));
		shadowOf(Looper.getMainLooper()).idle();
		Intent status = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.ralmetia.iap.PAYMENT_STATUS", status.getAction());
		assertEquals("lid1", status.getStringExtra(MCloudContent.EXTRA_LID));
		assertEquals(-5, shadowOf(activity).getResultCode());
	}

	@Test
	public void videoHelpersDriveTheVideoView() {
		TapjoyVideoView view = Robolectric.buildActivity(TapjoyVideoView.class,
				new Intent().putExtra("offerId", "offer7")).setup().get();
		// A 30000 ms duration at position 25000 leaves 5000 ms, which the progress task shows as 5
		// seconds once the looper runs its posted update.
		VideoView video = TapjoyVideoView.getVideo(view);
		shadowOf(video).setDuration(30000);
		video.seekTo(25000);
		new VideoProgressTimerTask(view, (byte) 0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5 seconds", TapjoyVideoView.getCountdownView(view).getText().toString());

		// Back shows a dialog; cancelling it resumes playing at 25000, the position when back was
		// pressed, despite the seek to 0.
		view.onBackPressed();
		video.seekTo(0);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(25000, video.getCurrentPosition());
		assertTrue(video.isPlaying());

		PointsTracker.clearPendingPoints();
		// Two completions still leave offer7 pending only once.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals("[offer7]", PointsTracker.pendingRewards.toString());

		view.onBackPressed();
		// The positive button on the back dialog finishes the view.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.isFinishing());
	}
}
