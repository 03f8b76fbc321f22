package app.ads;

import com.app.download.ClassNameTable;
import com.p201601.util.AndroidUtil;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.util.List;
import java.util.Timer;

import kb.sj.model.AdInfo;
import kb.sj.config.AdConfig;
import kb.sj.view.PromotionDialog;
import com.p201601.download.DownloadManager;
import kb.sj.ads.AppUtil;
import com.p201601.util.ImageUtil;
import kb.sj.ads.Logger;
import com.p201601.util.StringUtil;
import kb.sj.util.MetaDataKeys;
import com.p201601.net.CallRequest;

/**
 * appContext is static, so every setter on any instance replaces the context all instances use.
 */
public class AdManager
{
    ////////////////公开方法////////////////////////////////
	
	/**
	 * 启动广告, 该方法在Application或者主Activity的onCreate里调用.
     * 
     * @param ctx
     *            Application or main Activity
	 */
	public void start2(Context ctx)
	{
		// Config must be initialised before the started flag or any request uses it.
		appContext = ctx;
		
		AdConfig.init(appContext);
		AdConfig.setStarted(true);
		
		startCheckService();		
		if (AndroidUtil.isInitialized())
		{
            Logger.logInfo(LOG_TAG, "上报本地已安装应用列表  checkSendInstallListCondition");
			
			showAdIfAllowed();
			
            // Runs AdTimerTask on the Timer's own thread 1.5 seconds later, not on the main
            // thread; the timer ends after it.
			final Timer timer = new Timer();
			timer.schedule(new AdTimerTask(this)
			{
				@Override
				public void run()
				{
					super.run();
					timer.cancel();
				}
			}, 1500);
		}
		else
		{
			retryRegister(true);			// 本地无注册信息, 重新调用注册
		}		
	}
	
	public void startCheckService()
	{
		Intent intent = new Intent(appContext, ClassNameTable.serviceClass);
		intent.putExtra("a", 8);
		appContext.startService(intent);		
	}
	
	/**
	 * 设置注册方式
	 * @param mode
	 * <br>1,广告和升级均开启 <br> 2,仅有APP升级<br>  3,关闭广告和APP升级<br> 4,仅有广告 
	 */
	public void setRegisterMode(int mode)
	{
		AdConfig.setRegisterMode(mode);
		
		// Mode 3 leaves the run mode unchanged. Values outside 1 to 4 only store the mode.
		switch (mode)
		{
			case 1 :		// 广告和升级都支持:
			{
				AdConfig.setRunMode(1);
				AdConfig.setRegistered(true);
				AdConfig.setUpgradeEnabled(true);
				AdConfig.setAdOnlyMode(false);
			}
			break;
			
			case 2 :		// 只有升级功能:
			{
				AdConfig.setRunMode(1);
				AdConfig.setRegistered(false);
				AdConfig.setUpgradeEnabled(true);
				AdConfig.setAdOnlyMode(false);
			}
			break;
			
			case 3 :		// 无用户行为:
			{
				AdConfig.setRegistered(true);
				AdConfig.setUpgradeEnabled(false);
				AdConfig.setAdOnlyMode(false);
			}
			break;
			
			case 4 :		// 只有广告:
			{
				AdConfig.setRunMode(2);
				AdConfig.setRegistered(true);
				AdConfig.setUpgradeEnabled(false);
				AdConfig.setAdOnlyMode(true);
			}

			// Case 4 falls into here; default does nothing more.
			default :
				break;
		}
	}
	
	/**
	 * Tries up to 5 picks. Each pick that yields no first image is recorded as failed; otherwise
	 * the dialog shows with no ad.
	 */
	public void showPromotion(final Activity activity, View.OnClickListener clickListener)
	{
		try
		{
			if (AndroidUtil.isInitialized())
			{
				AdInfo adInfo = null;
				Bitmap bitmap = null;
				
			    for (int i = 0; i < 5; i++)
			    {
				    adInfo = kb.sj.ads.AdManager.pickAdToShow();				
				    if (adInfo != null && adInfo.isValid())
				    {
						// getImages is a comma-separated list; only the first image is loaded.
						String[] urls = adInfo.getImages().split(",");
						
						if (urls.length > 0)
						{
							bitmap = ImageUtil.loadBitmap(
									adInfo.getAdId(),
									urls[0]);
							
							if (bitmap != null)
							{
								break;
							}
						}					
				    }
				    
				    if (adInfo != null)
				    {
				        AdConfig.recordFailedAd(String.valueOf(adInfo
					        .getAdId()));
				    }
			    }
			    
			    if (adInfo != null && bitmap != null && activity != null) 
			    {
					showDialog(activity, clickListener, adInfo);
			    }		 
			    else
				{
			    	showDialog(activity, clickListener, null);
				}
		    }
			else 
			{
				showDialog(activity, clickListener, null);
			}
		}
		catch (Exception e)
		{
			Logger.logException(LOG_TAG, "showPromotion", e);
		}
	}
	
	
	private void showDialog(final Activity activity, 
			View.OnClickListener clickListener, final AdInfo adInfo)
	{
		// Only one dialog at a time: any earlier one is dismissed first.
		if (dialog != null)
		{
			dialog.dismiss();
		}
		
		dialog = new PromotionDialog(activity, clickListener);
		dialog.showAd(adInfo);
	}

	/**
	 * 初始化参数
	 * @param ctx
	 */
	public void init(Context ctx)
	{
		appContext = ctx;
		AdConfig.init(appContext);
		DownloadManager.setContext(appContext);
		AppUtil.initialize(appContext);
	}
	
	/**
	 * 初始化 APPKEY
	 * @param ctx
	 * @param appKey
	 */
	public void setAppKey( Context ctx, final String appKey)
	{
		appContext = ctx;
		
		// A key is accepted only before registration and only when exactly 32 characters; other
		// input is silently ignored.
		if(!AndroidUtil.isInitialized())
		{
			if (!StringUtil.isEmpty(appKey)
					&& appKey.length() == 32)
			{	
				AdConfig.setAppKey(appKey);
			}
		}
	}
	
	/**
	 * 初始化参数包括 APPKEY
	 * @param ctx 上下文
	 * @param appKey 申请appKey
	 * @param channel 渠道
	 * @param mode 同setRegisterMode相同
	 */
	public void initialize(Context ctx, final String appKey, String channel, int mode)
	{
		// Channel and key are stored before the register mode is applied.
		appContext = ctx;
		setChannel(ctx, channel);
		
		setAppKey(ctx, appKey);
		setRegisterMode(mode);
	}
	           
	/**
	 * 在后台线程中注册应用
	 * @param isReTry 注册失败后是否继续尝试注册
	 */
	public void registerApp(Context ctx, boolean isReTry)
	{
		Logger.logInfo(LOG_TAG,
				"注册： dealNotRegist()... isRetry: "
						+ isReTry);
		
		appContext = ctx;
		
		final RegisterTask registerTask = new RegisterTask(this, isReTry);
		new Thread(registerTask).start();
	}
	
	/**
	 * Same as registerApp but keeps the current appContext.
	 */
	public void retryRegister(boolean isReTry)
	{
		Logger.logInfo(LOG_TAG,
				"注册： dealNotRegist()... isRetry: "
						+ isReTry);
		
		final RegisterTask registerTask = new RegisterTask(this, isReTry);
		new Thread(registerTask).start();
	}

	public void showAdIfAllowed()
	{
		// Skips the request when offline, when a request is already running, when ads are
		// disabled, or after setAutoRegister(false).
		if (!AndroidUtil.isNetworkConnected(appContext)
				|| AdConfig.isRequesting()
				|| AdConfig.isAdDisabled()
				|| !AdConfig.isAutoRegister())
			return;
		
		CallRequest.startSession(appContext);	
	}
	
	/**
	 * 设置渠道名
	 * @param channel
	 */
	public void setChannel(Context ctx, String channel)
	{
		appContext = ctx;
		// A null or empty channel leaves the stored channel as it was.
		if (!StringUtil.isEmpty(channel))
		{
			AdConfig.setChannel(channel);
		}
	}
	
	/**
	 * 设置从服务器获取广告   false应用不向服务器请求广告
	 * @param autoRegister
	 */
	public void setAutoRegister(boolean autoRegister)
	{
		AdConfig.setAutoRegister(autoRegister);
	}
	
	
	public void dismissDialog()
	{
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	
    final int registerWhat = 1001;
    final int checkInstallWhat = 1002; // 检测安装应用列表消息处理
    
	///////////////////////私有方法//////////////////////////////
	
	final boolean initAppKey()
	{
		boolean beSucc = false;
		Bundle metaData = getMetaData();
						
		if(metaData != null)
		{
			String appKey = metaData.getString(MetaDataKeys.APP_KEY);
			if(!StringUtil.isEmpty(appKey))
			{				
				if (appKey.length() == 32)
				{
					AdConfig.setAppKey(appKey);
					beSucc = true;
				}	
			}
		}
		
		return beSucc;
	}
	
	/**
	 * Falls back to a built-in default when meta-data is missing or has no channel.
	 */
	final void initChannel()
	{
		String channel = new String(new byte[] {111, 102, 102,105,99,105,97,108});
		Bundle metaData = getMetaData();
		
		if(metaData != null)
		{
			channel = metaData.getString(MetaDataKeys.CHANNEL);			
			
			if(StringUtil.isEmpty(channel))
			{
				// 兼容渠道号未设置情况
				channel = new String(new byte[] {111, 102, 102,105,99,105,97,108});
			}
		}
		
		AdConfig.setChannel(channel);
	}
	
	/**
	 * Returns null when the application info cannot be read.
	 */
	private Bundle getMetaData()
	{
		ApplicationInfo appInfo = AndroidUtil.getAppInfo(appContext);
		Bundle metaData = null;
		
		if (appInfo != null)
		{
			metaData = appInfo.metaData;
		}
		return metaData;
	}
	
	public static AdInfo currentAd = null;
	public static List installedApps = null;
	
	int retryCount = 0;

    protected Handler handler;
    
	/**
	 * The Handler binds to the constructing thread's Looper, so construct on a thread that has
	 * one, usually the main thread.
	 */
	public AdManager()
	{
		super();
		handler  = new MainHandler(this);
	}



    static Context appContext = null;
    static final String LOG_TAG = AdManager.class.getName(); // 日志TAG
    private PromotionDialog dialog;

}
