/*
 * Caches PackageManager lookups of installed apps by package name, and package added and removed
 * events keep the cache in step. Misses are not cached, so a missing app is looked up again on
 * each call.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 已安装应用的信息 (缓存)
 */
public class AppPackageManager {

	private static AppPackageManager instance;
	private final Map<String, PackageInfo> installedApps = new HashMap<String, PackageInfo>();

	private AppPackageManager() {}

	public static synchronized AppPackageManager getInstance() {
		if (instance == null)
			instance = new AppPackageManager();
		return instance;
	}

	public synchronized PackageInfo findInstalledApp(Context context, String packageName) {
		PackageInfo info = installedApps.get(packageName);
		if (info == null) {
			try {
				// Flags 0 asks only for basic PackageInfo; NameNotFoundException leaves the result
				// null.
				info = context.getPackageManager().getPackageInfo(packageName, 0);
				installedApps.put(packageName, info);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return info;
	}

	public synchronized void onPackageAdded(Context context, String packageName) {
		// Drops any old entry and reloads, so an update or reinstall replaces the cached info.
		installedApps.remove(packageName);
		findInstalledApp(context, packageName);
	}

	public synchronized void onPackageRemoved(Context context, String packageName) {
		installedApps.remove(packageName);
	}
}
