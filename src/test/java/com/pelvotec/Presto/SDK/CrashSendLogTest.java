/*
 * Sends crash reports to an in-process HTTP server whose /Crashlytics handler queues each request
 * body, with the presto.crash.url system property pointed at it. The first test installs a
 * recording handler, then creates an activity that constructs CrashLogging, and fires a crash
 * through the resulting default handler. It then checks the posted JSON, including the screenshot,
 * battery and package name, and checks that the recording handler got the same throwable only
 * after the report arrived. Other tests post a report built from a log and an info map, and tie
 * getUUID to ANDROID_ID.
 */
package com.pelvotec.Presto.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Crash reports as a collector on this machine receives them.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashSendLogTest {
	/** Does what the README's example does. */
	public static class HostActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The crash test relies on this construction replacing the default uncaught-exception
			// handler while keeping the one set before it.
			new CrashLogging(this);
		}
	}

	/**
	 * The server's handler thread fills this queue and tests read it with timed polls, so it must
	 * be a thread-safe blocking queue.
	 */
	private final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
	private Thread.UncaughtExceptionHandler previous;
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		previous = Thread.getDefaultUncaughtExceptionHandler();
		// Port 0 lets the system pick a free port, which is read back below when the URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/Crashlytics", exchange -> {
			reports.add(new String(exchange.getRequestBody().readAllBytes()));
			// A length of -1 sends no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("presto.crash.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/Crashlytics");
	}

	@After
	public void tearDown() {
		System.clearProperty("presto.crash.url");
		server.stop(0);
		Thread.setDefaultUncaughtExceptionHandler(previous);
	}

	@Test
	public void crashIsPostedAndPassedOn() throws Exception {
		Throwable[] passedOn = new Throwable[1];
		int[] sentBefore = new int[1];
		// On a device the previous handler ends the process, so the report must be sent by then.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
			sentBefore[0] = reports.size();
			passedOn[0] = ex;
		});
		// setup() runs onCreate, where CrashLogging takes over the default handler.
		Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		// The sticky broadcast gives level 45 of scale 100, so the report's Battery field is
		// expected to be "45".
		activity.sendStickyBroadcast(battery);
		Throwable crash = new IllegalStateException("outer", new IOException("inner"));

		// The installed handler is called directly rather than by throwing, so the test thread
		// survives to check results.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

		String body = reports.poll(20, TimeUnit.SECONDS);
		assertNotNull("no report arrived", body);
		JSONObject report = new JSONObject(body);
		assertEquals("java.lang.IllegalStateException: outer", report.getString("Exception"));
		assertTrue(report.getString("Log").contains("IllegalStateException: outer"));
		assertTrue(report.getString("Log").contains("IOException: inner"));
		byte[] png = Base64.decode(report.getString("Screenshot"), Base64.DEFAULT);
		// Bytes 1 to 3 of the PNG signature are 'P', 'N' and 'G', since byte 0 is not ASCII.
		assertTrue(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
		assertEquals("45", report.getString("Battery"));
		assertEquals(activity.getPackageName(), report.getString("PackageName"));
		assertSame(crash, passedOn[0]);
		assertEquals(1, sentBefore[0]);
		// A second empty poll shows that only one report was posted.
		assertEquals(null, reports.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void reportCarriesSystemInfoUnderItsJsonNames() throws Exception {
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("sdTotal", "4096000");
		info.put("network_state", "7");

		ArrayList<String> log = new ArrayList<String>(Arrays.asList("trace", "E: m"));

		// With a null first argument, the Screenshot field is expected to be empty. The info keys
		// sdTotal and network_state come out as SdcardTotalSize and NetworkState, and Exception is
		// expected to be the log's entry "E: m".
		new CrashSendLog(RuntimeEnvironment.getApplication(), null, log, info).request(log);

		JSONObject report = new JSONObject(reports.poll(20, TimeUnit.SECONDS));
		assertEquals("", report.getString("Screenshot"));
		assertEquals("4096000", report.getString("SdcardTotalSize"));
		assertEquals("7", report.getString("NetworkState"));
		assertEquals("E: m", report.getString("Exception"));
	}

	@Test
	public void uuidFollowsAndroidId() {
		Context context = RuntimeEnvironment.getApplication();
		CrashSendLog sendLog = new CrashSendLog(context, null, null, null);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
		String first = sendLog.getUUID();

		assertEquals(first, sendLog.getUUID());
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-b");
		// Changing ANDROID_ID must change the UUID, while reading it twice for the same id gives
		// the same value.
		assertNotEquals(first, sendLog.getUUID());
	}
}
