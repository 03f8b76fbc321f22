/*
 * Stand-in for the QQ ad service's small (cover) ad manager: it logs which ad it was asked to
 * show and for which app id, and keeps the last request.
 */
package com.qq.api;

import android.content.Context;
import android.util.Log;

public class QqAIManager {
	private static QqAIManager instance;
	private String appId;
	private String lastRequest;

	public static synchronized QqAIManager getInstance() {
		if (instance == null) instance = new QqAIManager();
		return instance;
	}

	public void init(Context context, String appId) {
		this.appId = appId;
	}

	public void show(Context context) {
		lastRequest = "small ad for app id " + appId;
		Log.i("QqAIManager", "show " + lastRequest);
	}

	public String getLastRequest() {
		return lastRequest;
	}
}
