package app.ads;

import com.p201601.util.AndroidUtil;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import kb.sj.config.AdConfig;
import kb.sj.ads.AppUtil;
import kb.sj.ads.Logger;

class MainHandler extends Handler
{
	final AdManager owner;
	
	MainHandler(AdManager mgr)
	{		
		owner = mgr;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);

		// 1001 schedules a register retry; at most 7 retries run before the count resets to 0 and
		// a later failure starts a new cycle.
		if (msg.what == owner.registerWhat)
		{
			owner.retryCount++;

			if (owner.retryCount < 8)
			{
				owner.retryRegister(true);
			}
			else
			{
				owner.retryCount = 0;
			}
		}
		else if (msg.what == owner.checkInstallWhat)
		{
			// Before the config has loaded this message does nothing.
			if (AdConfig.isConfigLoaded())
			{
				AdConfig.setConfigChecked(true);
				if (AdConfig.isAdEnabled()
						&& !AdConfig.isAdPaused())
				{
					AppUtil.prepareAds(AdManager.appContext,
							false, true);
				}
				else
				{
					AppUtil.prepareAds(AdManager.appContext,
							false, false);
				}
			}
		}
		else if (msg.what == 10046 || msg.what == 10037)	// 10037: AndroidUtil.checkManifest's message
		{
			Logger.logInfo(AdManager.LOG_TAG, "FsId.WHAT_SHOW_TOAST....");
			// A null msg.obj is shown as the text "null".
			AndroidUtil.showToast(AdManager.appContext, String.valueOf(msg.obj), Toast.LENGTH_SHORT);
		}
	}
}
