package app.ads;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import com.p201601.app.AppInfo;
import com.p201601.download.DownloadManager;
import com.p201601.download.FileDownloader;
import com.p201601.listener.DetailListener;
import com.p201601.net.AdRequestRunnable;
import com.p201601.net.CallRequest;
import com.p201601.prefs.DownloadDao;
import com.p201601.util.AndroidUtil;
import com.p201601.util.AppInfoUtil;
import com.p201601.util.ImageUtil;
import com.p201601.util.NotiUtil;
import com.p201601.util.StringUtil;
import kb.sj.ads.ApkFileUtil;
import kb.sj.ads.Logger;
import kb.sj.config.AdConfig;

/**
 * The work of the SDK's one service (ClassNameTable.serviceClass). Start extras: "a" 8 or 12
 * requests a push ad unless setAutoRegister(false); "start_type" 2 downloads the app in "appinfo",
 * 5 (a tapped download notification) installs it when its APK is there or else starts or resumes
 * its download, 7 sends a report (actionid, adid, adsid). The messages of AdRequestRunnable and
 * FileDownloader come to a main-looper handler.
 */
public class ServiceHelper
{
	/** Consecutive code-1 answers of the ad requests (AdRequestRunnable). */
	public static int receiveCount = 0;
	static final String TAG = "ServiceHelper";

	Context context;
	DownloadDao adRecordStore;
	private Handler handler;
	private ScreenOnReceiver screenOnReceiver;
	private ScreenOffReceiver screenOffReceiver;
	/** The running app downloads by app id; touched on the main thread only. */
	private final Map downloaders = new HashMap();

	public ServiceHelper(Context context)
	{
		this.context = context;
	}

	public void onCreate()
	{
		AdConfig.init(context);
		DownloadManager.setContext(context);
		adRecordStore = DownloadDao.getInstance(context);
		handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				onMessage(msg);
			}
		};
		screenOnReceiver = new ScreenOnReceiver(this);
		screenOffReceiver = new ScreenOffReceiver(this);
		context.registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		context.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null)
			return Service.START_STICKY;

		int adType = intent.getIntExtra("a", 0);
		int startType = intent.getIntExtra("start_type", 0);
		if (adType == 8 || adType == 12)
		{
			requestAd(adType);
		}
		else if (startType == 2 || startType == 5)
		{
			AppInfo info = AppInfoUtil.parseAd(intent.getStringExtra("appinfo"));
			if (info == null)
				return Service.START_STICKY;
			if (startType == 5 && ApkFileUtil.hasApkFile(info.getAppId(), info.getApkFileId()))
			{
				AndroidUtil.installApk(context,
						ApkFileUtil.getApkFilePath(info.getAppId(), info.getApkFileId()));
			}
			else
			{
				startDownload(info);
			}
		}
		else if (startType == 7)
		{
			final int actionId = intent.getIntExtra("actionid", 0);
			final int adId = intent.getIntExtra("adid", 0);
			final int adsId = intent.getIntExtra("adsid", 0);
			new Thread()
			{
				@Override
				public void run()
				{
					CallRequest.report(context, actionId, adId, adsId);
				}
			}.start();
		}
		return Service.START_STICKY;
	}

	public void onDestroy()
	{
		context.unregisterReceiver(screenOnReceiver);
		context.unregisterReceiver(screenOffReceiver);
	}

	private void requestAd(int adType)
	{
		if (!AdConfig.isAutoRegister())
			return;
		new Thread(new AdRequestRunnable(context, handler, adType)).start();
	}

	private void onMessage(Message msg)
	{
		switch (msg.what)
		{
			case 100026:		// an ad came: its notification, once its icon is there
				showAd((AppInfo) msg.obj);
				break;
			case 10027:			// code 1: ask again (the sender waited already)
				requestAd(msg.arg1);
				break;
			case 10034:			// withdrawn apps: "id,id,..."
				for (String id : String.valueOf(msg.obj).split(","))
				{
					if (!StringUtil.isEmpty(id))
						NotiUtil.cancelAllNotifications(context, Integer.parseInt(id.trim()));
				}
				break;
			case 10017:
				onProgress((AppInfo) msg.obj, msg.arg1);
				break;
			case 10013:			// network lost: stop, keep the records; a tap resumes
			{
				AppInfo info = (AppInfo) msg.obj;
				stopDownload(info);
				if (ApkFileUtil.hasTempFile(info.getAppId(), info.getApkFileId()))
					showDownloading(info, -1);
			}
				break;
			case 10024:			// 416: the records do not fit the file; drop them
			{
				AppInfo info = (AppInfo) msg.obj;
				stopDownload(info);
				adRecordStore.deleteDownloadInfo(info.getApkFileId());
				ApkFileUtil.deleteFile(ApkFileUtil.getTempFilePath(info.getAppId(), info.getApkFileId()));
				NotiUtil.cancelFinishedNotification(context, info.getAppId());
			}
				break;
			case 10035:			// deleted by the downloader
				stopDownload((AppInfo) msg.obj);
				break;
			default:
				break;
		}
	}

	private void showAd(final AppInfo info)
	{
		if (StringUtil.isEmpty(info.getAppIcon()))
		{
			postAd(info, null);
			return;
		}
		Bitmap icon = ImageUtil.loadBitmapOrFetch(info.getAppId(), info.getBaseUrl(),
				info.getAppIcon(), true, new DetailListener()
				{
					public void onSucceed(final int appId, final String url)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								postAd(info, ImageUtil.loadBitmap(appId, url));
							}
						});
					}

					public void onFailed(int appId, String url)
					{
					}
				});
		if (icon != null)
			postAd(info, icon);
	}

	private void postAd(AppInfo info, Bitmap icon)
	{
		Logger.logInfo(TAG, "show ad " + info.getAppId());
		Notification noti = NotiUtil.createContentNotification(context, info, icon, true);
		NotiUtil.showNotification(context, noti, info.getAppId(), 1);
	}

	private void startDownload(final AppInfo info)
	{
		final Integer id = Integer.valueOf(info.getAppId());
		if (downloaders.containsKey(id))
			return;
		final FileDownloader downloader = new FileDownloader(context, handler, info);
		downloaders.put(id, downloader);
		showDownloading(info, 0);
		new Thread()
		{
			@Override
			public void run()
			{
				if (downloader.initDownload())
					downloader.startDownloadThreads();
				handler.post(new Runnable()
				{
					public void run()
					{
						if (downloaders.get(id) == downloader)
							downloaders.remove(id);
					}
				});
			}
		}.start();
	}

	private void stopDownload(AppInfo info)
	{
		FileDownloader downloader = (FileDownloader) downloaders.remove(Integer.valueOf(info.getAppId()));
		if (downloader != null)
			downloader.stopThreads();
	}

	/**
	 * At 100 the finished file becomes the APK, the finished notification replaces the downloading
	 * one and the installer is asked; a progress that comes after that is dropped.
	 */
	private void onProgress(AppInfo info, int progress)
	{
		int id = info.getAppId();
		String tempPath = ApkFileUtil.getTempFilePath(id, info.getApkFileId());
		if (progress < 100)
		{
			if (ApkFileUtil.hasPath(tempPath))
				showDownloading(info, progress);
			return;
		}
		String apkPath = ApkFileUtil.getApkFilePath(id, info.getApkFileId());
		if (ApkFileUtil.renameFile(tempPath, apkPath))
		{
			NotiUtil.showNotification(context, NotiUtil.createFinishedNotification(context, info), id, 2);
			AndroidUtil.installApk(context, apkPath);
			AndroidUtil.scheduleActiveReports(context, info.getAppPackage());
		}
	}

	/**
	 * The downloading notification (type 2, as the finished one); progress -1 shows none.
	 */
	private void showDownloading(AppInfo info, int progress)
	{
		Notification noti = NotiUtil.createDownloadingNotification(context, info);
		if (progress >= 0)
		{
			noti.extras.putInt(Notification.EXTRA_PROGRESS_MAX, 100);
			noti.extras.putInt(Notification.EXTRA_PROGRESS, progress);
		}
		NotiUtil.showNotification(context, noti, info.getAppId(), 2);
	}
}
