/*
 * The SDK's only service. Its create, start-command and destroy callbacks are handed to one
 * ServiceHelper, and binding is refused because onBind returns null.
 */
package com.app.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.ads.ServiceHelper;

/**
 * The SDK's one service (ClassNameTable.serviceClass): hands its life to ServiceHelper.
 */
public class PushService extends Service {
	private ServiceHelper helper;

	@Override
	public void onCreate() {
		super.onCreate();
		helper = new ServiceHelper(this);
		helper.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The helper's return value decides how the system restarts the service.
		return helper.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		helper.onDestroy();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
