/*
 * Sends events to the ad server as JSON POST requests on a single daemon thread. Reports go out
 * one at a time in submission order, never block the caller and never keep the process alive.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AdEventReporter {

	private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "renlara-events");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * POST 事件到广告服务器 (base url + "event")
	 */
	public static void report(Context context, AdEvent event, int billingMode) {
		// The URL and body are fixed on the calling thread, so later changes to the event or
		// config do not alter this report.
		final String url = AdConfigManager.getInstance().getBaseUrl(context) + "event";
		event.put("billingMode", Integer.valueOf(billingMode));
		event.put("platformId", AdConfigManager.getInstance().getPlatformId());
		event.put("packageName", context.getPackageName());
		// getBytes uses the platform default charset, which is UTF-8 on Android.
		final byte[] body = event.json.toString().getBytes();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/json");
					OutputStream out = conn.getOutputStream();
					out.write(body);
					out.close();
					// Reading the response code completes the exchange. The reply itself is
					// ignored, and failures are only logged, with no retry.
					conn.getResponseCode();
				} catch (Exception e) {
					Log.w("AdEventReporter", "report failed: " + url, e);
				} finally {
					if (conn != null) conn.disconnect();
				}
			}
		});
	}
}
