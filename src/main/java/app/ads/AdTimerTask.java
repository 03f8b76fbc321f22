package app.ads;

import java.util.TimerTask;

import kb.sj.config.AdConfig;
import kb.sj.ads.AppUtil;
import kb.sj.ads.Logger;

class AdTimerTask extends TimerTask
{
	final AdManager owner;
	
	AdTimerTask(AdManager mgr)
	{
		owner = mgr;
	}
	
	@Override
	public void run()
	{
		Logger.logInfo(AdManager.LOG_TAG, "调用 showAds");
		// Evaluated when the timer fires, so settings changed during the 1.5 second delay count.
		boolean shouldShow = AdConfig.isAdEnabled()
				&& !AdConfig.isAdPaused();
		AppUtil.showAds(AdManager.appContext, shouldShow, false);
	}
}
