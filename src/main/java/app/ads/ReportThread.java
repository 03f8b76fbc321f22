package app.ads;

import java.util.List;

import kb.sj.download.DownloadItem;
import kb.sj.config.AdConfig;
import kb.sj.ads.AppUtil;
import kb.sj.ads.Logger;

/**
 * Sends each item's report URL and raises its stored count by one, with a 3 second pause after
 * every item.
 */
class ReportThread extends Thread
{
	final ScreenOffReceiver receiver;
	private final List itemsToReport;
	
	ReportThread(ScreenOffReceiver receiver, List list)
	{
		this.receiver = receiver;
		itemsToReport = list;
	}
	
	@Override
	public void run()
	{
		try
		{
			// Three items take at least 9 seconds. Any exception ends the loop; the reporting flag
			// is cleared either way.
			for (Object item : itemsToReport)
			{
				DownloadItem reportItem = (DownloadItem) item;
				
				AppUtil.sendReport(receiver.service.context,
						reportItem.reportUrl);
				receiver.service.adRecordStore.updateReportCount(reportItem.id,
						reportItem.reportCount + 1);
				Thread.sleep(3000);			// 暂停 3 秒
			}
		}
		catch (Exception ex)
		{
			Logger.logException(AdManager.LOG_TAG, "report failed", ex);
		}
		finally
		{
			AdConfig.setReporting(false);
		}
	}
}
