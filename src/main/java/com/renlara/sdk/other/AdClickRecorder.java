/*
 * Reports an ad click and starts at most one background APK download per package name, also
 * filling the icon cache on the way. The worker thread posts its result to the main looper. There
 * the package leaves the in-flight set, and the ad moves to state 3 with its file path and goes to
 * AdDownloadManager, or falls back to state 0 on failure.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 记录并上报广告点击，下载广告的应用
 */
public class AdClickRecorder {

	private static AdClickRecorder instance;
	private final Set<String> downloading = new HashSet<String>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private AdClickRecorder() {}

	public static synchronized AdClickRecorder getInstance() {
		if (instance == null)
			instance = new AdClickRecorder();
		return instance;
	}

	public void record(Context context, final AdInfo ad) {
		final Context appContext = context.getApplicationContext();
		AdEvent event = new AdEvent(AdEventType.AD_CLICK.code, ad.adToken);
		AdEventReporter.report(appContext, event, ad.adBillingMode.intValue());

		// The click is reported every time, but a package already in the set returns here, so
		// repeated clicks start no second download.
		if (!downloading.add(ad.appPackageName)) {
			return;
		}
		ad.state = 1;
		File dir = appContext.getExternalFilesDir("renlara");
		// Falls back to internal storage when getExternalFilesDir returns null, such as when
		// external storage is unavailable.
		if (dir == null) dir = new File(appContext.getFilesDir(), "renlara");
		final File file = new File(dir, ad.appPackageName + ".apk");
		new Thread("renlara-download") {
			@Override
			public void run() {
				final boolean ok = ImageLoader.download(ad.downloadUrl, file);
				ImageLoader.getInstance().loadBitmap(ad.appIconUrl, true);
				// The download result is applied on the main thread, so AdDownloadManager is told
				// of the finished file there.
				handler.post(new Runnable() {
					@Override
					public void run() {
						downloading.remove(ad.appPackageName);
						if (ok) {
							ad.state = 3;
							ad.filePath = file.getPath();
							AdDownloadManager.getInstance().onDownloadFinished(appContext, ad);
						} else {
							ad.state = 0;
						}
					}
				});
			}
		}.start();
	}
}
