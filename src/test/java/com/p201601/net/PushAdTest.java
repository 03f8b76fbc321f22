/*
 * Drives PushService with the check intent (extra "a" set to 8) and watches how the client reacts
 * to PushServer's answers. Ads become notifications, and a later start that gets code 3 clears
 * them. No request is sent while auto-register is off, one manufacturer gets the custom layout,
 * and code 1 brings a bounded retry schedule. Each test sets its own app id, which appears in the
 * request lines counted from PushServer.requests().
 */
package com.p201601.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import app.ads.ServiceHelper;
import com.p201601.PushTestBase;
import kb.sj.config.AdConfig;
import stub.server.PushServer;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class PushAdTest extends PushTestBase {
	private final Intent check = new Intent().putExtra("a", 8);

	@Test
	public void eachAdBecomesANotificationAndCodeThreeClearsThem() throws Exception {
		AdConfig.setAppId(7001);
		// Each start must add exactly one notification, so after i starts there are i.
		for (int i = 1; i <= 3; i++) {
			start(check);
			final int n = i;
			waitFor(() -> notifications().size() == n);
		}
		assertFalse(AdConfig.getAdInfo("9001").isEmpty());
		Notification first = notifications().get(0);
		assertEquals("天天天气：今天出门要带伞吗？", shadowOf(first).getContentTitle());

		start(check);	// all served: code 3 with clear ids 9001,9002,9003
		waitFor(() -> notifications().isEmpty());
	}

	@Test
	public void noAdIsRequestedWhileAutoRegisterIsOff() throws Exception {
		AdConfig.setAppId(7003);
		AdConfig.setAutoRegister(false);
		// The first start runs with auto-register off and the second with it on; only one "ad
		// uid=7003" request is allowed, so the first start must send none, and the 300 ms sleep
		// gives a late request time to arrive.
		start(check);
		AdConfig.setAutoRegister(true);
		start(check);
		waitFor(() -> notifications().size() == 1);
		Thread.sleep(300);
		assertEquals(1, Collections.frequency(PushServer.requests(), "ad uid=7003"));
	}

	@Test
	public void specialRomUsesTheCustomLayout() throws Exception {
		// The manufacturer is set before the service starts so the notification built afterwards
		// sees it.
		ShadowBuild.setManufacturer("Xiaomi");
		AdConfig.setAppId(7002);
		start(check);
		waitFor(() -> notifications().size() == 1);
		assertEquals(com.app.download.R.layout.f_custom_noti, notifications().get(0).contentView.getLayoutId());
	}

	@Test
	public void codeOneRetriesAfterEightSecondsAtMostTwice() throws Exception {
		// unregistered (app id 0): the server answers code 1
		final int before = Collections.frequency(PushServer.requests(), "ad uid=0");
		start(check);
		for (int i = 1; i <= 2; i++) {
			final int n = i;
			// Each round waits until receiveCount equals i and a delayed task sits on the main
			// looper, checks the request count, then advances 8 s so the retry runs; after two
			// retries there are 3 requests in all and the count is back to 0.
			waitFor(() -> ServiceHelper.receiveCount == n
					&& !Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()));
			assertEquals(before + i, Collections.frequency(PushServer.requests(), "ad uid=0"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		}
		waitFor(() -> Collections.frequency(PushServer.requests(), "ad uid=0") == before + 3
				&& ServiceHelper.receiveCount == 0);
		// A further 30 s of looper time must add no fourth request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Thread.sleep(300);
		assertEquals(before + 3, Collections.frequency(PushServer.requests(), "ad uid=0"));
	}
}
