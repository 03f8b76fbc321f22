/*
 * One analytics event as a JSON object holding its type code, optional ad token and creation time
 * in milliseconds; AdEventReporter adds keys before sending.
 */
package com.renlara.sdk.other;

import org.json.JSONException;
import org.json.JSONObject;

public class AdEvent {
	final JSONObject json = new JSONObject();

	public AdEvent(int type) {
		this(type, null);
	}

	public AdEvent(int type, String adToken) {
		put("type", Integer.valueOf(type));
		put("adToken", adToken);
		put("time", Long.valueOf(System.currentTimeMillis()));
	}

	public void put(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
		}
	}
}
