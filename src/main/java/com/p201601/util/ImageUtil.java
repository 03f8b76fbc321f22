package com.p201601.util;

import android.graphics.Bitmap;

import com.p201601.download.DownloadManager;
import com.p201601.listener.DetailListener;
import com.p201601.prefs.DownloadDao;
import kb.sj.callback.ResourceCallback;
import kb.sj.config.AdConfig;

import java.io.File;

/**
 * The SDK's one image cache: icons and screenshots that DownloadManager fetched, one file per app
 * id and file name (DownloadManager.buildFilePath), usable once its download has finished.
 */
public class ImageUtil {

	/**
	 * Null until the image has fully downloaded.
	 */
	public static Bitmap loadBitmap(int appId, String urlOrName) {
		String path = getRecord(appId, urlOrName);
		return path == null ? null : BitmapUtil.decodeBitmapFile(path, null);
	}

	/**
	 * The image when it is there; else, with fetch, starts its download (listener told when done).
	 */
	public static Bitmap loadBitmapOrFetch(int appId, String baseUrl, String name, boolean fetch,
			DetailListener listener) {
		Bitmap bitmap = loadBitmap(appId, name);
		if (bitmap == null && fetch && !StringUtil.isEmpty(name)) {
			DownloadManager.startIfNotRunning(appId, baseUrl, name, listener);
		}
		return bitmap;
	}

	/**
	 * The image's file path once it has downloaded, else null.
	 */
	public static String getRecord(int adId, String url) {
		if (StringUtil.isEmpty(url) || AdConfig.getContext() == null) {
			return null;
		}
		String name = StringUtil.getFileName(url);
		String path = DownloadManager.buildFilePath(adId, name);
		if (new File(path).exists() && DownloadDao.getInstance(AdConfig.getContext()).hasFinishDownload(name)) {
			return path;
		}
		return null;
	}

	/**
	 * Downloads an ad's image given by its full URL; cb gets the ad id and tag when it is there.
	 */
	public static void downloadIcon(final int adId, final String tag, String url, final ResourceCallback cb) {
		DownloadManager.setContext(AdConfig.getContext());
		DownloadManager.startIfNotRunning(adId, StringUtil.getParentPath(url), StringUtil.getFileName(url),
				new DetailListener() {
					public void onSucceed(int appId, String u) {
						if (cb != null) {
							cb.onSuccess(adId, tag);
						}
					}

					public void onFailed(int appId, String u) {
					}
				});
	}
}
