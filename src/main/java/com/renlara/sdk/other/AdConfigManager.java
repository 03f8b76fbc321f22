/*
 * Process-wide holder of the server settings: the base URL read once from manifest meta-data, the
 * platform id the host sets, the popup config and the raw ad list. init reads the base URL and
 * starts a background fetch, and getAds fetches on demand while the list is still missing. fetch
 * and the list read in getAds both hold the instance lock, so they never overlap. The platform id
 * must be set before a fetch, since it goes into both request URLs.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AdConfigManager {

	private static AdConfigManager instance;

	private Context context;
	private String baseUrl;
	private volatile String platformId;
	/**
	 * Replaced whole by fetch and volatile, so other threads see either the old or the new config,
	 * never a half-filled one.
	 */
	private volatile PopupConfig popupConfig = new PopupConfig();
	/**
	 * Raw ad entries from the last successful ads request; null until then, which getAds treats as
	 * not fetched yet.
	 */
	private JSONArray adList;

	/** 服务端应用配置 */
	public static class PopupConfig {
		/** 1 开启插屏视图 */
		public Integer popupViewEnabled = Integer.valueOf(0);
		/** 每个广告的显示时间 (ms)，-1 默认 */
		public int displayDuration = -1;
	}

	private AdConfigManager() {}

	public static synchronized AdConfigManager getInstance() {
		if (instance == null)
			instance = new AdConfigManager();
		return instance;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	public String getPlatformId() {
		return platformId;
	}

	public PopupConfig getPopupConfig() {
		return popupConfig;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * 读取配置和广告列表 (后台线程)
	 */
	public void init(Context context) {
		this.context = context.getApplicationContext();
		// Reads and keeps the base URL on the calling thread before the fetch thread builds URLs
		// from it.
		getBaseUrl(context);
		new Thread("renlara-config") {
			@Override
			public void run() {
				fetch();
			}
		}.start();
	}

	/** the manifest's meta-data RENLARA_BASE_URL */
	public String getBaseUrl(Context context) {
		if (baseUrl == null) {
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				baseUrl = info.metaData.getString("RENLARA_BASE_URL");
			} catch (Exception e) {
				Log.w("AdConfigManager", "no RENLARA_BASE_URL", e);
			}
		}
		return baseUrl;
	}

	/**
	 * 广告列表，每次新的 AdInfo；未取到时先从服务器取 (不要在主线程调用)。失败返回 null
	 */
	public List<AdInfo> getAds() {
		JSONArray list;
		synchronized (this) {
			// A null list triggers a blocking network fetch under the lock; if that fails, adList
			// stays null and the method returns null.
			if (adList == null) fetch();
			list = adList;
		}
		if (list == null) return null;
		// Each call builds new AdInfo objects, so callers can change state or filePath without
		// touching the cached JSON.
		List<AdInfo> ads = new ArrayList<AdInfo>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject json = list.optJSONObject(i);
			if (json != null) ads.add(AdInfo.fromJson(json));
		}
		return ads;
	}

	private synchronized void fetch() {
		try {
			// The base URL is joined directly with the path, so it needs its trailing slash: base
			// "x/" with platform id "p1" gives "x/config/p1.json".
			JSONObject json = new JSONObject(get(baseUrl + "config/" + platformId + ".json"));
			PopupConfig config = new PopupConfig();
			config.popupViewEnabled = Integer.valueOf(json.optInt("popupViewEnabled", 0));
			config.displayDuration = json.optInt("displayDuration", -1);
			// The config is published before the ads request, so if the second request fails the
			// new config is kept and adList is left as it was.
			popupConfig = config;

			json = new JSONObject(get(baseUrl + "ads/" + platformId + ".json"));
			JSONArray ads = json.optJSONArray("ads");
			// A reply without an "ads" array stores an empty array, not null, so getAds does not
			// refetch on every call.
			adList = ads != null ? ads : new JSONArray();
		} catch (Exception e) {
			Log.w("AdConfigManager", "fetch failed: " + baseUrl, e);
		}
	}

	/**
	 * Returns the whole body as UTF-8 text, with 10 s connect and read timeouts. An HTTP error
	 * status makes getInputStream throw, and that exception reaches the caller.
	 */
	static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
