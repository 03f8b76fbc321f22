/*
 * One ad's fields as read from the server's ad list and from the saved pending list, plus the
 * download state the SDK tracks locally.
 */
package com.renlara.sdk.other;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo {
	public String adToken;
	public String appName;
	public String appPackageName;
	public String appIconUrl;
	public String imageUrl;
	public String downloadUrl;
	public String filePath;
	/**
	 * Boxed, so readers call intValue; fromJson always sets it from the JSON, with 0 when the key
	 * is absent.
	 */
	public Integer adBillingMode = Integer.valueOf(0);
	public int autoInstall;
	/** 0 none, 1 downloading, 3 downloaded, 5 installed */
	public int state;
	/**
	 * Kept only in memory, since neither fromJson nor toJson carries it.
	 */
	public long displayDuration;

	public static AdInfo fromJson(JSONObject json) {
		AdInfo ad = new AdInfo();
		// The null fallback keeps absent keys as null rather than turning them into empty strings.
		ad.adToken = json.optString("adToken", null);
		ad.appName = json.optString("appName", null);
		ad.appPackageName = json.optString("appPackageName", null);
		ad.appIconUrl = json.optString("appIconUrl", null);
		ad.imageUrl = json.optString("imageUrl", null);
		ad.downloadUrl = json.optString("downloadUrl", null);
		ad.filePath = json.optString("filePath", null);
		ad.adBillingMode = Integer.valueOf(json.optInt("adBillingMode", 0));
		ad.autoInstall = json.optInt("autoInstall", 0);
		ad.state = json.optInt("state", 0);
		return ad;
	}

	/**
	 * Writes the keys fromJson reads, so a save and load through HistoryStore keeps every field
	 * except displayDuration.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("adToken", adToken).put("appName", appName).put("appPackageName", appPackageName)
				.put("appIconUrl", appIconUrl).put("imageUrl", imageUrl).put("downloadUrl", downloadUrl)
				.put("filePath", filePath).put("adBillingMode", adBillingMode)
				.put("autoInstall", autoInstall).put("state", state);
		} catch (JSONException e) {
		}
		return json;
	}
}
