package app.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kb.sj.config.AdConfig;
import kb.sj.ads.Logger;

class ScreenOnReceiver extends BroadcastReceiver
{
	ScreenOnReceiver(final ServiceHelper serviceHelper)
	{
		owner = serviceHelper;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger.logInfo(ServiceHelper.TAG, "auto check Screen is on");

		// Only clears the screen-off flag; the intent's contents are not read.
		AdConfig.setScreenOff(false);
	}
	
	final ServiceHelper owner;
}
