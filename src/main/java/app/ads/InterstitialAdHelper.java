package app.ads;

import android.app.Activity;
import android.os.Build.VERSION_CODES;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import kb.sj.model.AdInfo;
import kb.sj.config.AdConfig;
import kb.sj.ads.DeviceUtil;
import kb.sj.ads.Logger;
import kb.sj.view.AdView;
import kb.sj.view.AdViewListener;
import kb.sj.view.AppListView;
import kb.sj.view.HomeWatcher;

/**
 * AdView展示
 */
public class InterstitialAdHelper implements AdViewListener
{
	/**
	 * Log tag is the fully qualified class name.
	 */
	private final static String LOG_TAG = InterstitialAdHelper.class.getName();
	private HomeWatcher homeWatcher;
	/**
	 * Static, so the value outlives this helper and is shared by every instance; onDestroy reads
	 * it to decide whether to restart the service.
	 */
	private static boolean adShown = false;							// 广告是否成功显示了
	public static boolean adClicked = false;						// 广告是否被点击
	
	Activity activity;
	AdInfo config;													// 广告配置
	private int sdkLevel = 0;
	
	private void showAdView()
	{
		boolean hasStatusBar = AdConfig.isWindowMode();
		boolean isFullScreen = hasStatusBar && config.getFull() == 1;

		if (isFullScreen)
		{
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
			activity.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		AdView adView = new AdView(activity, LayoutParams.WRAP_CONTENT,
				isFullScreen, hasStatusBar, config);

		activity.setContentView(adView);
	}
	
	/**
	 * With a null or empty app list no content view is set at all.
	 */
	private void showAppList()
	{
		List appNames = AdManager.installedApps;
		if (appNames == null || appNames.size() < 1) return;
		
		AppListView appListView = new AppListView(activity, appNames);
		activity.setContentView(appListView);
	}
	
	/**
	 * Runs after one second through a Handler created on the calling thread, which needs a Looper.
	 */
	private void startDelayedService()
	{
		if (AdConfig.isWindowMode())
		{
			new ServiceStartHandler(this).sendEmptyMessageDelayed(0, 1000);
		}
	}
	
	public void startHomeWatch()
	{
		homeWatcher = new HomeWatcher(activity);
		homeWatcher.setListener(this);
		homeWatcher.startWatch();
	}
	
	/**
	 * Extra "j" defaults to 1, so an intent without it shows the ad rather than the app list.
	 */
	public void onCreate(Activity parentActivity)
	{
		Logger.logInfo(LOG_TAG, "activity is isFinishing ="
				+ parentActivity.isFinishing());

		activity = parentActivity;

		// 全屏
		if (AdConfig.isFullScreen())
		{
			activity.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		int type = activity.getIntent().getIntExtra("j", 1);
		if (type == 1)
		{
			// 显示广告
			config = AdManager.currentAd;
			showAdView();
			adShown = true;
			adClicked = false;
		}
		else
		{
			// 显示应用列表
			showAppList();
			adShown = false;
			adClicked = false;
		}
		
		sdkLevel = DeviceUtil.getSdkVersion();
		// setFinishOnTouchOutside exists only from Honeycomb (API 11) on.
		if (sdkLevel >= VERSION_CODES.HONEYCOMB) 
		{
			activity.setFinishOnTouchOutside(false);
		}
	}
	
	/**
	 * Detaches the listener before stopping so no home callback arrives afterwards; nulling makes
	 * repeat calls no-ops.
	 */
	public void onPause()
	{
		Logger.logInfo(LOG_TAG, "onPause()");
		
		if (homeWatcher != null) 
		{
			homeWatcher.setListener(null);
			homeWatcher.stopWatch();
			homeWatcher = null;
		}
	}
	
	public void onDestroy()
	{
		Logger.logInfo(LOG_TAG, "onDestroy() Activity销毁了  isShowAd=="
				+ adShown + "#isAdClick=" + adClicked);

		
		// The service is restarted only when an ad was shown and not clicked.
		if (adShown)
		{
			if(!adClicked)
			{
			    startDelayedService();
			}
		}
	}

	@Override
	public void onAdDismissed()
	{
	}

	@Override
	public void onHomePressed()
	{
		Logger.logInfo(LOG_TAG, "onHomePressed");
		// Guards against finishing twice or before onCreate has set the activity.
		if (activity != null && !activity.isFinishing())
		{
			activity.finish();
		}
	}
}
