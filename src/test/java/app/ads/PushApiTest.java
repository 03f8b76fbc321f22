/*
 * Robolectric tests of the AdManager entry points in app.ads: configuration, registration through
 * start2 with its retries, the interstitial screen and the promotion dialog. Each test starts from
 * PushTestBase's connected device. Results are read from AdConfig, started intents and services,
 * shown toasts and dialogs, and PushServer's logs. texts walks a view tree so asserts can look for
 * shown strings without knowing view ids.
 */
package app.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.app.download.PushService;
import com.p201601.util.AndroidUtil;
import com.p201601.util.ImageUtil;
import kb.sj.ads.AppUtil;
import kb.sj.config.AdConfig;
import kb.sj.view.PromotionDialog;
import stub.server.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushApiTest extends PushTestBase
{
	/**
	 * A 32-character hex key. The shorter "short" is rejected below.
	 */
	static final String KEY = "0123456789abcdef0123456789abcdef";

	/**
	 * Depth-first walk: a TextView's own text comes before its children's texts. Button extends
	 * TextView, so button labels are collected too.
	 */
	static List<String> texts(View v)
	{
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return out;
	}

	@Test
	public void configureStoresKeyChannelAndMode()
	{
		AdManager mgr = new AdManager();
		// Mode 4 sets ad_only in the kb_sj_config preferences, and the later call with mode 2
		// clears it.
		mgr.initialize(app, KEY, "market", 4);
		mgr.setAutoRegister(false);
		assertEquals(KEY, AdConfig.getAppKey());
		assertEquals("market", AdConfig.getChannel());
		assertFalse(AdConfig.isAutoRegister());
		assertTrue(app.getSharedPreferences("kb_sj_config", 0).getBoolean("ad_only", false));

		mgr.initialize(app, "short", "", 2);			// bad key ignored, empty channel keeps the stored one
		assertEquals(KEY, AdConfig.getAppKey());
		assertEquals("market", AdConfig.getChannel());
		assertFalse(app.getSharedPreferences("kb_sj_config", 0).getBoolean("ad_only", true));

		AdConfig.setAppId(9);								// registered: a new key is ignored
		mgr.setAppKey(app, KEY.replace('0', '1'));
		assertEquals(KEY, AdConfig.getAppKey());
	}

	@Test
	public void start2RegistersFetchesAdsAndPreparesThem() throws Exception
	{
		// start2 first starts PushService with the extra a set to 8.
		new AdManager().start2(app);
		assertEquals(8, shadowOf(app).getNextStartedService().getIntExtra("a", 0));

		// With no key configured, registration takes the key and channel from the manifest
		// meta-data, then fetches two ads.
		await(() -> AndroidUtil.isInitialized() && AdConfig.getAllAds().size() == 2);
		assertEquals("3f35cc5d8cb7263e3eb67d41ed8160db", AdConfig.getAppKey());		// the manifest's meta-data
		assertEquals("demo", AdConfig.getChannel());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));		// 1002: prepareAds
		String installed = "installed uid=" + AdConfig.getAppId() + " ";
		await(() -> PushServer.reports().stream().anyMatch(r -> r.startsWith(installed)));
		await(() -> AdConfig.isIconLoaded(501) && AdConfig.isIconLoaded(502));
	}

	@Test
	public void registrationWithoutTheServiceShowsTheManifestMessage() throws Exception
	{
		// With the service removed, start2 shows a toast naming the missing service and stays
		// uninitialized.
		shadowOf(app.getPackageManager()).removeService(new ComponentName(app, PushService.class));
		new AdManager().start2(app);
		await(() -> !shadowOf(app).getShownToasts().isEmpty());
		assertEquals(Arrays.asList("Manifest.xml 未配置service: com.app.download.PushService"),
				texts(shadowOf(app).getShownToasts().get(0).getView()));
		assertFalse(AndroidUtil.isInitialized());
	}

	@Test
	public void offlineRegistrationRetriesEvery10sAtMost7Times() throws Exception
	{
		// With no active network, registration is queued again as message 1001, and the retry
		// counter is 1 ten seconds later.
		shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		AdManager mgr = new AdManager();
		mgr.start2(app);
		await(() -> mgr.handler.hasMessages(1001));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, mgr.retryCount);

		// At 7 tries, handling message 1001 resets the counter to 0 instead of counting an eighth
		// try.
		mgr.retryCount = 7;
		mgr.handler.sendEmptyMessage(1001);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, mgr.retryCount);
	}

	@Test
	public void registeredStart2ShowsTheInterstitialAd() throws Exception
	{
		// A registered app skips registration and requests the ad list for uid 77. It then starts
		// the interstitial for the pooled ad and marks that ad shown.
		AdConfig.setAppId(77);
		pool(AD_501);
		new AdManager().start2(app);
		await(() -> PushServer.requests().contains("ad_list uid=77"));
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(InterstitialActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(AdConfig.isAdShown(String.valueOf(AdManager.currentAd.getAdId())));
	}

	@Test
	public void interstitialShowsAdClosesOnHomeAndRestartsService() throws Exception
	{
		// With the server config window set to 1 and ad 502 (full 1) in the pool, the intent
		// carries j=1 and the screen has FLAG_FULLSCREEN.
		AdConfig.saveServerConfig(new org.json.JSONObject("{\"window\":1}"));
		pool(AD_502);
		AppUtil.showAds(app, true, false);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("j", 0));
		assertEquals(502, AdManager.currentAd.getAdId());

		ActivityController<InterstitialActivity> c = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
		assertTrue(texts(c.get().getWindow().getDecorView()).contains("天天天气2"));
		assertTrue((c.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// The homekey broadcast reaches the screen's HomeWatcher, and the screen finishes.
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());

		// About a second after the screen is destroyed, PushService is started with the extra a
		// set to 12.
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(12, shadowOf(app).getNextStartedService().getIntExtra("a", 0));
	}

	@Test
	public void appListScreenListsInstalledApps()
	{
		// j=2 selects the app-list screen, which lists the names in AdManager.installedApps.
		AdManager.installedApps = Arrays.asList("甲", "乙");
		Intent intent = new Intent(app, InterstitialActivity.class).putExtra("j", 2);
		Activity a = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
		assertTrue(texts(a.getWindow().getDecorView()).containsAll(Arrays.asList("甲", "乙")));
	}

	@Test
	public void promotionShowsAnAdWithItsImageAndPassesClicks() throws Exception
	{
		AdConfig.setAppId(77);
		pool(AD_501, AD_502);
		// Only 502's image is downloaded. The dialog ends up showing 502's name, and 501 is marked
		// shown as well.
		ImageUtil.downloadIcon(502, "push", "http://files.push.example:7880/files/banner2.png", null);
		await(() -> ImageUtil.loadBitmap(502, "banner2.png") != null);

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		List<Integer> clicks = new ArrayList<Integer>();
		AdManager mgr = new AdManager();
		mgr.showPromotion(host, v -> clicks.add(v.getId()));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertTrue(texts(d.getWindow().getDecorView()).contains("天天天气2"));
		assertTrue(AdConfig.isAdShown("501"));

		// The cancel click reaches the host listener by id. Closing is left to dismissDialog.
		d.findViewById(PromotionDialog.ID_CANCEL).performClick();
		assertEquals(Arrays.asList(PromotionDialog.ID_CANCEL), clicks);
		mgr.dismissDialog();
		assertFalse(d.isShowing());
	}

	@Test
	public void promotionWithoutAdShowsTheDialogAlone()
	{
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// With an empty pool and a null listener, the dialog still shows, but without an ad box.
		new AdManager().showPromotion(host, null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertNull(d.findViewById(PromotionDialog.ID_AD));
	}
}
