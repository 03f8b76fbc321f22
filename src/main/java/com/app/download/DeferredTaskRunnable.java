package com.app.download;

import android.content.Intent;

import kb.sj.ads.Logger;

/**
 * Test mode only (ActivityDetailHelper.startTimerTask): once the user has acted on the ad, the
 * service is asked to check for the next ad right away (a = 8, as AdManager.startCheckService).
 */
public class DeferredTaskRunnable implements Runnable {
	private final ActivityDetailHelper helper;

	public DeferredTaskRunnable(ActivityDetailHelper helper) {
		this.helper = helper;
	}

	public void run() {
		Logger.logInfo("ActvityDetailHelp", "test mode: check for the next ad");
		Intent intent = new Intent(helper.activity, ClassNameTable.serviceClass);
		intent.putExtra("a", 8);
		helper.activity.startService(intent);
	}
}
