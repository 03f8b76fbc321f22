package kb.sj.ads;

import android.content.Context;

import com.p201601.net.CallRequest;
import com.p201601.prefs.DownloadDao;

import kb.sj.config.AdConfig;
import kb.sj.model.AdInfo;

/**
 * What is done to one ad of the local pool: delete, report, open.
 */
public class AdActions {
	private static final String TAG = AdActions.class.getName();

	/**
	 * Removes the ad from the local pool, and the finished-download record of its APK.
	 */
	public static void deleteAd(Context ctx, int adId) {
		String id = String.valueOf(adId);
		AdInfo ad = AdManager.parseAd(AdConfig.getValue(id, ""));
		AdConfig.removeAd(id);
		if (ad != null && ctx != null && DownloadDao.getInstance(ctx).hasFinishDownload(ad.getApkUrl())) {
			DownloadDao.getInstance(ctx).deleteFinishDownload(ad.getApkUrl());
		}
	}

	/**
	 * The ad as the report's parameters (its JSON).
	 */
	public static String getAdParams(Context ctx, AdInfo ad) {
		return AdManager.adToJson(ad).toString();
	}

	/**
	 * Reports the ad's event (actionId: the push server's action id) on a thread of its own.
	 */
	public static void reportEvent(final Context ctx, final String params, final int adId, final int actionId) {
		Logger.logInfo(TAG, "report event " + actionId + " of ad " + adId + ": " + params);
		new Thread() {
			@Override
			public void run() {
				CallRequest.report(ctx, actionId, adId, 0);
			}
		}.start();
	}

	/**
	 * Opens a clicked ad: installs its APK when it is there, else downloads it and then installs.
	 */
	public static void openAd(final Context ctx, final AdInfo ad) {
		if (ad == null || !ad.isValid()) return;
		if (ApkFileUtil.installAdIfNeeded(ctx, ad)) return;

		final String apkPath = ApkFileUtil.getApkFilePath(ad.getAdId(), ad.getApkUrl());
		Downloader.downloadAsync(ad.getName(), ad.getApkUrl(),
				ApkFileUtil.getTempFilePath(ad.getAdId(), ad.getApkUrl()), new DownloadCallback() {
			@Override
			public void onComplete(String name, String path) {
				if (path != null && ApkFileUtil.renameFile(path, apkPath)) {
					ApkFileUtil.installAdIfNeeded(ctx, ad);
				}
			}
		});
	}
}
