/*
 * Stand-in for the QQ ad service's full-screen ad manager: it logs which ad it was asked to show
 * and for which app id, and keeps the last request.
 */
package com.qq.api;

import android.content.Context;
import android.util.Log;

public class QqAFSManager {
	private static QqAFSManager instance;
	private String appId;
	private String lastRequest;

	public static synchronized QqAFSManager getInstance() {
		if (instance == null) instance = new QqAFSManager();
		return instance;
	}

	public void init(Context context, String appId) {
		this.appId = appId;
	}

	public void showFullScreenAd(Context context, Object listener) {
		lastRequest = "full-screen ad for app id " + appId;
		Log.i("QqAFSManager", "show " + lastRequest);
	}

	public String getLastRequest() {
		return lastRequest;
	}
}
