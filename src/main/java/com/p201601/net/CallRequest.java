package com.p201601.net;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.p201601.app.InstalledPackages;
import com.p201601.prefs.DownloadDao;
import com.p201601.util.AndroidUtil;
import com.p201601.util.AppInfoUtil;
import kb.sj.ads.AdManager;
import kb.sj.ads.Logger;
import kb.sj.config.AdConfig;
import kb.sj.request.RegisterListener;

/**
 * The one client of the push server. Each call sends the app's information
 * (AndroidUtil.getAppInfoJson) with the app id and what the call needs, as JSON, through
 * RequestUtil, and reads the JSON reply (which always carries res_code). Calls block, except
 * startSession, which runs on a thread of its own.
 */
public class CallRequest {
	private static final String TAG = "CallRequest";
	private static final int SERVER_INDEX = 7801;

	private static final int CMD_REGISTER = 101;
	private static final int CMD_AD = 102;
	private static final int CMD_AD_LIST = 103;
	private static final int CMD_SHOWN_ADS = 104;
	private static final int CMD_INSTALLED = 105;
	private static final int CMD_REPORT = 106;
	private static final int CMD_SUB_LIST = 107;

	private static JSONObject body(Context ctx) {
		JSONObject json;
		try {
			json = new JSONObject(AndroidUtil.getAppInfoJson(ctx));
		} catch (JSONException e) {
			json = new JSONObject();
		}
		try {
			json.put("uid", AdConfig.getAppId());
		} catch (JSONException e) {
		}
		return json;
	}

	private static String send(int command, JSONObject body) {
		RequestUtil request = new RequestUtil();
		request.setServerIndex(SERVER_INDEX);
		return request.request(command, body.toString());
	}

	private static JSONObject sendForJson(int command, JSONObject body) {
		try {
			return new JSONObject(send(command, body));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * One push ad, as the server's JSON text (AdRequestRunnable parses it).
	 */
	public static String requestOneAd(Context ctx, int adType) {
		JSONObject body = body(ctx);
		try {
			body.put("ad_type", adType);
		} catch (JSONException e) {
		}
		return send(CMD_AD, body);
	}

	/**
	 * Registers the app: the server assigns its app id and sends its config. The listener gets
	 * (0, 0) on success, else (0, the result code).
	 */
	public static void syncConfig(Context ctx, RegisterListener listener) {
		JSONObject reply = sendForJson(CMD_REGISTER, body(ctx));
		int code = reply.optInt("res_code", 1);
		int appId = reply.optInt("uid");
		if (code == 0 && appId > 0) {
			AdConfig.setAppId(appId);
			AdConfig.saveServerConfig(reply);
		} else if (code == 0) {
			code = 1;
		}
		Logger.logInfo(TAG, "register => " + code + ", app id " + appId);
		if (listener != null) {
			listener.onRegisterResult(0, code);
		}
	}

	/**
	 * Fetches the ad list into the local pool, and the report URLs into DownloadDao's report items, on
	 * a thread of its own; AdConfig's requesting flag is set until it is done.
	 */
	public static void startSession(final Context ctx) {
		AdConfig.setRequesting(true);
		new Thread() {
			@Override
			public void run() {
				try {
					String reply = send(CMD_AD_LIST, body(ctx));
					AdManager.parseAdList(ctx, reply, true);
					AdManager.saveConfig(reply);
					// the report URLs that the service sends while the screen is off
					JSONArray reports = new JSONObject(reply).optJSONArray("reports");
					for (int i = 0; reports != null && i < reports.length(); i++) {
						DownloadDao.getInstance(ctx).addReportItem(reports.optString(i));
					}
				} catch (JSONException e) {
				} finally {
					AdConfig.setRequesting(false);
				}
			}
		}.start();
	}

	/**
	 * Tells the server which listed ads' apps are installed already.
	 */
	public static void reportShownAds(Context ctx, List pkgNames) {
		JSONObject body = body(ctx);
		try {
			body.put("pgs", new JSONArray(pkgNames));
		} catch (JSONException e) {
		}
		send(CMD_SHOWN_ADS, body);
	}

	public static void reportInstalledApps(Context ctx) {
		String[] installed = InstalledPackages.listInstalledPackages(ctx, false);
		JSONObject body = body(ctx);
		try {
			body.put("pgs", installed[0]);
			body.put("versions", installed[1]);
		} catch (JSONException e) {
		}
		send(CMD_INSTALLED, body);
	}

	/**
	 * Reports an action on a push ad; true when the server took it.
	 */
	public static boolean report(Context ctx, int actionId, int adId, int adsId) {
		JSONObject body = body(ctx);
		try {
			body.put("action_id", actionId);
			body.put("ad_id", adId);
			body.put("ads_id", adsId);
		} catch (JSONException e) {
		}
		return sendForJson(CMD_REPORT, body).optInt("res_code", 1) == 0;
	}

	/**
	 * The apps the server lists for the detail grid and the app list; empty on failure.
	 */
	public static ArrayList requestSubList(Context ctx) {
		ArrayList list = new ArrayList();
		JSONArray apps = sendForJson(CMD_SUB_LIST, body(ctx)).optJSONArray("list");
		if (apps != null) {
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.optJSONObject(i);
				if (app != null) {
					list.add(AppInfoUtil.jsonToAd(app));
				}
			}
		}
		return list;
	}
}
