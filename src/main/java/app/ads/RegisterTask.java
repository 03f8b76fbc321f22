package app.ads;

import com.p201601.util.AndroidUtil;
import kb.sj.config.AdConfig;
import kb.sj.ads.AppUtil;
import com.p201601.util.StringUtil;
import com.p201601.net.CallRequest;

class RegisterTask implements Runnable
{
	final AdManager owner;
	
	boolean retry = false;
	
	public RegisterTask(final AdManager mgr,boolean retry)
	{
		owner = mgr;
		this.retry = retry;
	}
	
	@Override
	public void run()
	{
		doRegister();
	}
	
	/**
	 * Runs on a background thread; returns quietly before any init has set appContext.
	 */
	private void doRegister()
	{
		if (AdManager.appContext == null)
			return;
		
		if (AndroidUtil.checkManifest(AdManager.appContext,
				owner.handler))
		{
			// An already-stored key counts as success; only an empty key is loaded from meta-data.
			boolean beSucc = true;
			if (StringUtil.isEmpty(AdConfig.getAppKey()))
			{
				beSucc = owner.initAppKey();
			}
			
			if(StringUtil.isEmpty(AdConfig.getChannel()))
			{
				owner.initChannel();
			}
			
			if (beSucc)
			{
				if (AndroidUtil
						.isNetworkConnected(AdManager.appContext))
				{
					CallRequest.syncConfig(AdManager.appContext,
							new RegisterCallback(this));
				}
				else
				{
					// Offline retry after 10 seconds happens even when retry is false; MainHandler
					// caps the count.
					owner.handler.sendEmptyMessageDelayed(owner.registerWhat,
							10 * 1000);
				}
			}
		}
	}
}
