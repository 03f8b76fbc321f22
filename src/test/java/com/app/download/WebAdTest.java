/*
 * Checks the path from a tapped web-ad notification into WebActivity. setUp builds the content
 * notification for push ad 2 and keeps the intent its PendingIntent would deliver, and each test
 * launches the activity with that intent. One test follows the loaded page, the service starts it
 * queues, and the click and shown reports that reach PushServer. The other turns the network off
 * first and expects a toast and an activity that is already finishing.
 */
package com.app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.p201601.PushTestBase;
import com.p201601.app.AppInfo;
import com.p201601.util.NotiUtil;
import kb.sj.config.AdConfig;
import stub.server.PushServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WebAdTest extends PushTestBase {
	private AppInfo ad;
	private Intent tapped;

	@Before
	public void setUp() throws Exception {
		AdConfig.setAppId(7501);
		ad = pushAd(2);
		// The intent is read back through the PendingIntent's shadow, so it is exactly what a tap
		// would send; the next line pins its target to WebActivity.
		tapped = shadowOf(NotiUtil.createContentNotification(app, ad, null, true).contentIntent).getSavedIntent();
		assertEquals(WebActivity.class.getName(), tapped.getComponent().getClassName());
	}

	@Test
	public void aTappedWebAdLoadsItsPageAndReportsClickThenShownOnce() throws Exception {
		WebActivity w = Robolectric.buildActivity(WebActivity.class, tapped).setup().get();
		// The activity's content root holds one layout whose child 0 is the WebView and child 1 is
		// hidden once the page has finished.
		ViewGroup page = (ViewGroup) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
		WebView web = (WebView) page.getChildAt(0);
		assertEquals("http://files.push.example:7880/files/page.html", shadowOf(web).getLastLoadedUrl());
		// Runs the service start queued on launch; one notification is expected after it.
		start(shadowOf(app).getNextStartedService());
		assertEquals(1, notifications().size());

		// onPageFinished is called twice on purpose: after both calls only one more service start
		// may be queued, so a repeated page finish must not report a second time.
		shadowOf(web).getWebViewClient().onPageFinished(web, ad.getWapUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, ad.getWapUrl());
		assertEquals(View.GONE, page.getChildAt(1).getVisibility());
		start(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedService());
		waitFor(() -> PushServer.reports().contains("report action=3 ad=9003 ads=33 uid=7501")
				&& PushServer.reports().contains("report action=6 ad=9003 ads=33 uid=7501"));
	}

	@Test
	public void withoutNetworkItSaysSoAndCloses() {
		setNetwork(false);
		WebActivity w = Robolectric.buildActivity(WebActivity.class, tapped).setup().get();
		assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
		assertTrue(w.isFinishing());
	}
}
