/*
 * Saves and loads lists of AdInfo as one JSON array string per key in the private
 * "com.renlara.popup" preferences.
 */
package com.renlara.sdk.other;

import android.content.Context;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class HistoryStore {

	public void save(Context context, String key, List<AdInfo> ads) {
		JSONArray array = new JSONArray();
		for (AdInfo ad : ads) {
			array.put(ad.toJson());
		}
		context.getSharedPreferences("com.renlara.popup", Context.MODE_PRIVATE).edit()
			.putString(key, array.toString()).commit();
	}

	public List<AdInfo> load(Context context, String key) {
		List<AdInfo> ads = new ArrayList<AdInfo>();
		try {
			JSONArray array = new JSONArray(context.getSharedPreferences("com.renlara.popup", Context.MODE_PRIVATE)
				.getString(key, "[]"));
			for (int i = 0; i < array.length(); i++) {
				ads.add(AdInfo.fromJson(array.getJSONObject(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ads;
	}
}
