package com.p201601.util;

import org.json.JSONException;
import org.json.JSONObject;

import kb.sj.config.AdConfig;

import com.p201601.app.AppInfo;

/**
 * A push ad (AppInfo) as the push server's JSON: the same keys in its replies, in the intents'
 * "appinfo" extra and in the saved ads.
 */
public class AppInfoUtil {

	/**
	 * Returns null when the text is not a JSON object; res_code goes to resCode.
	 */
	public static AppInfo parseAd(String json) {
		try {
			return jsonToAd(new JSONObject(json));
		} catch (Exception e) {
			return null;
		}
	}

	public static AppInfo jsonToAd(JSONObject obj) {
		AppInfo ad = new AppInfo();
		ad.setResCode(obj.optInt("res_code"));
		ad.setAppId(obj.optInt("app_id"));
		ad.setAdSid(obj.optInt("ad_sid"));
		ad.setAppName(obj.optString("name"));
		ad.setAppTitle(obj.optString("title"));
		ad.setDescription(obj.optString("desc"));
		ad.setAppIcon(obj.optString("icon"));
		ad.setImageIds(obj.optString("images"));
		ad.setVersion(obj.optString("version"));
		ad.setAppPackage(obj.optString("pg"));
		ad.setApkFileId(obj.optString("apk"));
		ad.setBaseUrl(obj.optString("base_url"));
		ad.setFileSize(obj.optInt("size"));
		ad.setAppType(obj.optString("app_type"));
		ad.setAdType(obj.optInt("ad_type", 1));
		ad.setDisplayType(obj.optInt("display_type"));
		ad.setWapUrl(obj.optString("wap_url"));
		ad.setClearIds(obj.optString("clear_ids"));
		ad.setServerTime(obj.optLong("server_time"));
		ad.setOpenTimes(obj.optInt("open_times"));
		ad.setReqTime(obj.optInt("req_time"));
		ad.setReqNum(obj.optInt("req_num"));
		ad.setAdCount(obj.optInt("ad_count"));
		return ad;
	}

	public static JSONObject adToJson(AppInfo ad) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("res_code", ad.getResCode());
			obj.put("app_id", ad.getAppId());
			obj.put("ad_sid", ad.getAdSid());
			obj.put("name", ad.getAppName());
			obj.put("title", ad.getAppTitle());
			obj.put("desc", ad.getDescription());
			obj.put("icon", ad.getAppIcon());
			obj.put("images", ad.getImageIds());
			obj.put("version", ad.getVersion());
			obj.put("pg", ad.getAppPackage());
			obj.put("apk", ad.getApkFileId());
			obj.put("base_url", ad.getBaseUrl());
			obj.put("size", ad.getFileSize());
			obj.put("app_type", ad.getAppType());
			obj.put("ad_type", ad.getAdType());
			obj.put("display_type", ad.getDisplayType());
			obj.put("wap_url", ad.getWapUrl());
			obj.put("clear_ids", ad.getClearIds());
			obj.put("server_time", ad.getServerTime());
			obj.put("open_times", ad.getOpenTimes());
			obj.put("req_time", ad.getReqTime());
			obj.put("req_num", ad.getReqNum());
			obj.put("ad_count", ad.getAdCount());
		} catch (JSONException e) {
		}
		return obj;
	}

	/**
	 * Keeps the settings of the detail screens that a reply carries: its theme colour and test
	 * mode, in AdConfig.
	 */
	public static void saveDetailConfig(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			if (obj.has("theme_color")) AdConfig.setThemeColor(obj.optInt("theme_color"));
			if (obj.has("test_mode")) AdConfig.setTestMode(obj.optInt("test_mode") == 1);
		} catch (JSONException e) {
		}
	}
}
