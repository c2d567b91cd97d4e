/*
 * Checks HttpConnection against a local HTTP server by reading the Messages it posts to a
 * main-looper Handler: what 0 when a request starts, 2 with the body or Bitmap on success, and 1
 * with the Exception on failure, with arg1 carrying the number passed to get. The handler keeps
 * copies in got, and await idles the main looper until a wanted message turns up.
 */
package com.cyreria.androidwrapper.asynchttp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
	final List<Message> got = new ArrayList<Message>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			// Each message is copied because the looper recycles the original once handleMessage
			// returns, which would leave got holding cleared messages.
			got.add(Message.obtain(m));
		}
	};

	Message await(int what) throws Exception {
		// Polls 200 times with 50 ms sleeps, about ten seconds, because the request runs on its
		// own thread and its posts reach handleMessage only when the main looper is idled.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : got)
				if (m.what == what)
					return m;
			Thread.sleep(50);
		}
		throw new AssertionError("no message " + what);
	}

	@Test
	public void getAndBitmapReportStartThenResultAndFailureReportsError() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 lets the system pick a free port. The "/text" body has a line break, so the
		// assertion shows the body is read whole, and any other path is echoed back, so "/one"
		// answers "/one".
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			byte[] b = path.equals("/png") ? png.toByteArray() : path.equals("/text") ? "a\nbody".getBytes() : path.getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			new HttpConnection(handler).get(url + "/text", 7);
			Message m = await(2);
			assertEquals(0, got.get(0).what);
			assertEquals("a\nbody", m.obj);
			assertEquals(7, m.arg1);
			got.clear();
			new HttpConnection(handler).bitmap(url + "/png");
			m = await(2);
			assertEquals(4, ((Bitmap) m.obj).getWidth());
			assertEquals(3, m.arg1);
			got.clear();
			HttpConnection twice = new HttpConnection(handler);
			synchronized (twice.syncHttp) { // both calls come before the first request runs
				twice.get(url + "/one", 1);
				twice.get(url + "/two", 2);
			}
			// This waits for both results in either order, and the set then shows that each result
			// kept its own arg1 next to its own body.
			for (int i = 0; i < 200 && got.stream().filter(r -> r.what == 2).count() < 2; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			Set<String> results = new HashSet<String>();
			for (Message r : got)
				if (r.what == 2)
					results.add(r.arg1 + " " + r.obj);
			assertEquals(new HashSet<String>(Arrays.asList("1 /one", "2 /two")), results);
		} finally {
			server.stop(0);
		}
		got.clear();
		// The server is stopped, so this request fails, yet it must still report its start before
		// the error.
		new HttpConnection(handler).get(url + "/text", 8);
		Message e = await(1);
		assertTrue(e.obj instanceof Exception);
		assertEquals(8, e.arg1);
		assertEquals(0, got.get(0).what);
	}
}
