/*
 * Checks the two routes to PushServer's report endpoint. One is a direct startReportService call;
 * the other is scheduleActiveReports for an app that has finished downloading and is the top
 * activity. In both, the service start that the code queues is handed to PushService through the
 * base's start(), and the test then waits for the expected report line.
 */
package com.p201601.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;

import com.p201601.PushTestBase;
import com.p201601.download.DownloadBlock;
import kb.sj.config.AdConfig;
import stub.server.PushServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ReportTest extends PushTestBase {

	@Test
	public void aReportStartGoesToThePushServer() throws Exception {
		AdConfig.setAppId(7201);
		AndroidUtil.startReportService(app, 3, 9001, 31);
		start(shadowOf(app).getNextStartedService());
		waitFor(() -> PushServer.reports().contains("report action=3 ad=9001 ads=31 uid=7201"));
	}

	@Test
	public void aFinishedDownloadRunningInFrontIsActivatedAndReported() throws Exception {
		AdConfig.setAppId(7202);
		DownloadBlock done = new DownloadBlock(pushAd(0));
		dao.saveFinishDownload(done);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The one running task has the finished app's package as both its top and its base
		// activity, so the check sees that app in front.
		task.topActivity = task.baseActivity = new ComponentName(done.appPackage, done.appPackage + ".Main");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));

		// Threads alive before the call are recorded, so the list built after it keeps only new
		// threads whose names start with "Timer"; the last wait needs all of them to end.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		AndroidUtil.scheduleActiveReports(app, done.appPackage);
		List<Thread> timers = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
		timers.removeIf(t -> before.contains(t) || !t.getName().startsWith("Timer"));
		// Only waits for the queued start here; running it comes next.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);	// after 3 s
		start(shadowOf(app).getNextStartedService());
		waitFor(() -> PushServer.reports().contains("report action=6 ad=9001 ads=31 uid=7202"));
		DownloadBlock d = dao.queryFinishDownload(done.appPackage);
		// priority 1 is the activated mark read back from the saved finish record.
		assertEquals(1, d.priority);	// activated
		assertEquals(1, d.state);		// activation count, as the ad's open times ask
		waitFor(() -> timers.stream().noneMatch(Thread::isAlive));	// its timer ends after the five tries
	}
}
