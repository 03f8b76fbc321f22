/*
 * Tracks ads whose APK has finished downloading and now waits for install, saved through
 * HistoryStore under one key. It also keeps an in-memory set of packages installed from such ads.
 * Every method holds the instance lock, and each change to the pending list writes the whole list
 * back. Only markPending loads the saved list on demand; the other lookups see it only after init.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 下载完成待安装的广告应用，和经广告安装了的应用
 */
public class AppInstallManager {

	private static final String KEY_PENDING = "com.renlara.popup.key.ads.pending";

	private static AppInstallManager instance;
	private final HistoryStore store = new HistoryStore();
	/**
	 * init replaces this with the saved list; markPending keeps at most one ad per package.
	 */
	private List<AdInfo> pendingAds = new ArrayList<AdInfo>();
	/**
	 * Not saved, so it starts empty in each process.
	 */
	private final Set<String> installedPackages = new HashSet<String>();
	private boolean initialized;

	private AppInstallManager() {}

	public static synchronized AppInstallManager getInstance() {
		if (instance == null)
			instance = new AppInstallManager();
		return instance;
	}

	public synchronized boolean isInitialized() {
		return initialized;
	}

	public synchronized void init(Context context) {
		pendingAds = store.load(context, KEY_PENDING);
		initialized = true;
	}

	/** 经广告安装了的应用，没有时返回 null */
	public synchronized String findPackage(String packageName) {
		// Returns the argument itself when present, so a non-null result only means the package
		// was recorded.
		return installedPackages.contains(packageName) ? packageName : null;
	}

	/** 待安装的广告 */
	public synchronized AdInfo findAdByPackage(String packageName) {
		for (AdInfo ad : pendingAds) {
			if (TextUtils.equals(ad.appPackageName, packageName)) {
				return ad;
			}
		}
		return null;
	}

	public synchronized void markPending(Context context, AdInfo ad) {
		if (!isInitialized()) init(context);
		// Removing null, when no earlier entry exists, changes nothing; otherwise the old ad for
		// this package is replaced rather than duplicated.
		pendingAds.remove(findAdByPackage(ad.appPackageName));
		pendingAds.add(ad);
		store.save(context, KEY_PENDING, pendingAds);
	}

	public synchronized void removeByPackage(Context context, String packageName) {
		AdInfo ad = findAdByPackage(packageName);
		if (ad != null) {
			pendingAds.remove(ad);
			store.save(context, KEY_PENDING, pendingAds);
		}
	}

	/** 应用已安装：不再待安装 */
	public synchronized void addPackage(Context context, String packageName) {
		// Only packages that had a pending ad are recorded as installed; all others are ignored.
		if (findAdByPackage(packageName) != null) {
			installedPackages.add(packageName);
			removeByPackage(context, packageName);
		}
	}

	/** 别的应用宣布了要安装它：这里不再提示 */
	public synchronized void removePackage(Context context, String packageName) {
		// Forgets the package in both places, whether it was pending or not.
		installedPackages.remove(packageName);
		removeByPackage(context, packageName);
	}
}
