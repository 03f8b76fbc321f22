/*
 * Runs the demo activity Bbq and CustomPopupActivity under Robolectric, with StubHttpServer
 * started before each test. Results are read from the ad managers' last requests, from the number
 * of INFO log entries per tag, and from started activities, toasts and dialogs. Delayed ads are
 * checked by advancing the main looper's clock with idleFor, not by sleeping. The popup test
 * switches between two platform ids and polls AdConfigManager until the fetched popupViewEnabled
 * flag matches.
 */
package com.renlara.demo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import com.melvono.esg.KeepMove;
import com.qq.api.QqAFSManager;
import com.qq.api.QqAIManager;
import com.renlara.sdk.RenlaraPopupAd;
import com.renlara.sdk.other.AdConfigManager;
import com.renlara.sdk.ui.PopupAdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stub.server.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class DemoAppTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		StubHttpServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	private static long logCount(String tag) {
		// Counts only INFO entries whose tag matches exactly; each one is taken as one ad shown.
		return ShadowLog.getLogs().stream().filter(l -> l.tag.equals(tag) && l.type == Log.INFO).count();
	}

	@Test
	public void startTakesBmobSwitchesShowsFullScreenAdAndOpensPopup() {
		Robolectric.buildActivity(Bbq.class).setup();
		// Running the posted start-up work makes the full-screen request and the popup start
		// happen before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("full-screen ad for app id 1105233420", QqAFSManager.getInstance().getLastRequest());
		assertEquals(PopupAdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "xiaomi show".equals(l.msg)));
	}

	@Test
	public void buttonsAndDelayedAds() {
		Bbq bbq = Robolectric.buildActivity(Bbq.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Drops the activities started during setup, so the later getNextStartedActivity returns
		// only the custom button's start.
		shadowOf(app).clearNextStartedActivities();
		long shown = logCount("QqAFSManager");
		bbq.findViewById(R.id.open).performClick();
		// 9 s adds no entry and one more second adds one, which places the open button's delayed
		// ad between 9 and 10 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(shown, logCount("QqAFSManager"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(shown + 1, logCount("QqAFSManager"));

		bbq.findViewById(R.id.close).performClick();
		// The close button's toast is expected to end in null.
		assertEquals("电话号码是：null", ShadowToast.getTextOfLatestToast());
		bbq.findViewById(R.id.custom).performClick();
		assertEquals(CustomPopupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		KeepMove.showSmall(bbq);
		assertEquals("small ad for app id 1105233420", QqAIManager.getInstance().getLastRequest());
		KeepMove.showSmallDelay(bbq);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The direct small ad and the delayed one give 2 INFO entries under that tag after 10 s.
		assertEquals(2, logCount("QqAIManager"));
	}

	private void awaitPopupView(int enabled) throws InterruptedException {
		// At most 250 rounds of 20 ms, about 5 s; the config arrives from a background fetch, so
		// this loop polls without running the looper.
		for (int i = 0; i < 250 && AdConfigManager.getInstance().getPopupConfig().popupViewEnabled.intValue() != enabled; i++) {
			Thread.sleep(20);
		}
		assertEquals(enabled, AdConfigManager.getInstance().getPopupConfig().popupViewEnabled.intValue());
	}

	@Test
	public void customPopupDialogAndServerSwitch() throws Exception {
		RenlaraPopupAd.setPlatformId("YOUR_RENLARA_PLATFORM_ID");
		RenlaraPopupAd.init(app);
		awaitPopupView(1);
		CustomPopupActivity custom = Robolectric.buildActivity(CustomPopupActivity.class).setup().get();
		custom.findViewById(R.id.custom_open).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确认关闭？", shadowOf(dialog).getTitle().toString());
		// The negative button must leave the activity open, while the positive one below finishes
		// it; idle runs any work posted by the dismissal.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(custom.isFinishing());
		custom.findViewById(R.id.custom_open).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(custom.isFinishing());

		// the server's config for this platform turns the popup view off
		RenlaraPopupAd.setPlatformId("NO_POPUP_VIEW_PLATFORM");
		// A second init with the other platform id loads that config, and awaitPopupView(0) waits
		// for it before a fresh activity is built.
		RenlaraPopupAd.init(app);
		awaitPopupView(0);
		custom = Robolectric.buildActivity(CustomPopupActivity.class).setup().get();
		custom.findViewById(R.id.custom_open).performClick();
		assertEquals("在服务端应用配置里关闭广告了？", ShadowToast.getTextOfLatestToast());
	}
}
