package app.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import kb.sj.config.AdConfig;
import kb.sj.ads.Logger;

/**
 * Screen off: marks it, and sends the pending reports (ReportThread) unless they are being sent.
 */
class ScreenOffReceiver extends BroadcastReceiver
{
	final ServiceHelper service;

	ScreenOffReceiver(final ServiceHelper serviceHelper)
	{
		service = serviceHelper;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger.logInfo(ServiceHelper.TAG, "auto check Screen is off");
		AdConfig.setScreenOff(true);

		List items = service.adRecordStore.queryReportItems();
		if (items.size() > 0 && !AdConfig.isReporting())
		{
			AdConfig.setReporting(true);
			new ReportThread(this, items).start();
		}
	}
}
