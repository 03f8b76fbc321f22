package com.app.download;

import com.p201601.app.AppInfo;
import com.p201601.prefs.DownloadDao;
import kb.sj.ads.ApkFileUtil;

/**
 * Clears a cached APK whose version is not the advertised one, with its download records, so
 * that the next click downloads the right version.
 */
public class CacheCleanThread extends Thread {
	private final ActivityDetailHelper helper;
	private final AppInfo appInfo;

	public CacheCleanThread(ActivityDetailHelper helper, AppInfo appInfo) {
		this.helper = helper;
		this.appInfo = appInfo;
	}

	@Override
	public void run() {
		ApkFileUtil.deleteFile(ApkFileUtil.getApkFilePath(appInfo.getAppId(),
				appInfo.getApkFileId()));
		DownloadDao dao = DownloadDao.getInstance(helper.activity);
		dao.deleteDownloadInfo(appInfo.getApkFileId());
		dao.deleteFinishDownload(appInfo.getApkFileId());
	}
}
