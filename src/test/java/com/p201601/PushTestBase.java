/*
 * Base class for the Robolectric tests that fakes the device before each test. It reports a
 * connected Wi-Fi network, registers free space on external storage, starts PushServer and
 * StubHttpServer, and resets static download state so earlier tests leave no tasks or receive
 * counts behind. Subclasses drive PushService through start(), which keeps one ServiceController
 * per test so every intent reaches the same service instance. Asynchronous work is polled with
 * waitFor, which also runs the main looper. serve() adds a per-test HTTP server that stopServer
 * shuts down after each test.
 */
package com.p201601;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Environment;
import android.os.Looper;

import app.ads.ServiceHelper;
import com.app.download.PushService;
import com.p201601.app.AppInfo;
import com.p201601.download.DownloadManager;
import com.p201601.prefs.DownloadDao;
import com.p201601.util.AppInfoUtil;
import kb.sj.config.AdConfig;
import stub.server.PushServer;
import stub.server.StubHttpServer;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** Plays the device (network, free storage) and starts the stand-ins for the push SDK's tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {
	protected Application app;
	protected DownloadDao dao;
	private ServiceController<PushService> service;
	private HttpServer server;

	@Before
	public void setUpDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AdConfig.init(app);
		setNetwork(true);
		File ext = Environment.getExternalStorageDirectory();
		ext.mkdirs();
		// Registers 100000 total, free and available blocks for the external directory, so
		// free-space checks in the code under test find room.
		ShadowStatFs.registerStats(ext, 100000, 100000, 100000);
		PushServer.start();
		StubHttpServer.start();
		// Static state lives for the whole JVM, so the task map and the receive counter must be
		// reset here or they carry over from the previous test.
		DownloadManager.tasks.clear();
		ServiceHelper.receiveCount = 0;
		dao = DownloadDao.getInstance(app);
	}

	/** A server of the test's own on a free loopback port; returns its base URL. */
	protected String serve(HttpHandler handler) throws IOException {
		// Port 0 lets the OS choose a free port, which is read back on the return line; 8 is the
		// connection backlog.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
		// A cached pool serves concurrent range requests in parallel; the default executor would
		// handle them one at a time.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", handler);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		// server stays null when the test never called serve().
		if (server != null) server.stop(0);
	}

	protected void setNetwork(boolean connected) {
		// The arguments are the detailed state, the Wi-Fi type, subtype 0, available, and the
		// coarse state, both states following the flag.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, connected ? State.CONNECTED : State.DISCONNECTED));
	}

	/** Hands the intent to the one running service, as Android would. */
	protected void start(Intent intent) {
		// The first call builds and creates the service; later calls swap in the new intent, so
		// onCreate runs only once and the instance keeps its state between starts.
		service = service == null ? Robolectric.buildService(PushService.class, intent).create()
				: service.withIntent(intent);
		service.startCommand(0, 1);
	}

	/** A push ad of stubs/push/push_ads.json. */
	protected AppInfo pushAd(int index) throws Exception {
		String json = new String(Files.readAllBytes(new File(System.getProperty("stub.root"), "push/push_ads.json")
				.toPath()), "UTF-8");
		// index picks the entry of the "ads" array, so pushAd(0) is the first ad.
		return AppInfoUtil.jsonToAd(new JSONObject(json).getJSONArray("ads").getJSONObject(index));
	}

	protected List<Notification> notifications() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/** Runs the main looper's due work until the condition holds (20 s at most). */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 400 rounds with a 50 ms sleep give the 20 s limit; idling first lets callbacks posted to
		// the main looper run before each check.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	protected static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}
}
