/*
 * Robolectric tests of the ad pool kept in AdConfig and of the download, install and report steps
 * around it. Each test starts from the device and servers that PushTestBase sets up. The tests
 * fill the pool with JSON through pool, drive AdManager, ApkFileUtil, AppUtil, Downloader and
 * DeviceUtil, and check the stored state and the reports PushServer received. await polls and
 * idles the main looper because much of this work finishes on other threads.
 */
package app.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.app.download.PushService;
import com.p201601.download.DownloadBlock;
import com.p201601.net.CallRequest;
import com.p201601.prefs.DownloadDao;
import kb.sj.ads.ApkFileUtil;
import kb.sj.ads.DeviceUtil;
import kb.sj.ads.Downloader;
import kb.sj.config.AdConfig;
import kb.sj.download.DownloadItem;
import kb.sj.model.AdInfo;
import stub.server.PushServer;
import stub.server.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class AdPoolTest extends PushTestBase
{
	/**
	 * The promoted app's APK, found in the directory named by the stub.files system property. The
	 * install tests copy it to where a finished download would leave it.
	 */
	static final File APK = new File(System.getProperty("stub.files"), "promoted.apk");

	@Test
	public void adPoolKeepsPicksAndPrunesAds() throws Exception
	{
		AdConfig.setAppId(78);
		// Ad 502 is given the package of an installed app. parseAdList therefore stores only 501,
		// but sends that package in a shown report for app id 78.
		String list = "{\"tag\":\"push\",\"ads\":[" + AD_501 + "," + AD_502.replace("com.example.promoted", "com.renlara.demo") + "]}";
		// The returned list holds both parsed ads, even though only one of them is stored.
		assertEquals(2, kb.sj.ads.AdManager.parseAdList(app, list, true).size());
		assertEquals("501,", kb.sj.ads.AdManager.getAdIdsString(app));		// the installed app's ad is not kept, but reported
		assertTrue(PushServer.reports().contains("shown uid=78 pgs=[\"com.renlara.demo\"]"));

		// The pool now also holds 502 and an entry with id 0, and a non-JSON value is added next.
		// loadLocalAds must skip the invalid entry and the unparsable one, leaving 501 and 502.
		pool(AD_502, "{\"ad_id\":0}");
		AdConfig.putValue("x", "not json");
		assertEquals(2, kb.sj.ads.AdManager.loadLocalAds().size());
		AdConfig.setAdShown("501");
		// 501 is already marked shown, so the pick must be 502.
		assertEquals(502, kb.sj.ads.AdManager.pickAdToShow().getAdId());	// an unshown ad first
		AdConfig.setAdShown("502");
		// Once every ad has been shown, pickAdToShow still returns an ad, but it empties the pool
		// and the shown marks, as the next asserts check.
		assertNotNull(kb.sj.ads.AdManager.pickAdToShow());				// all shown: pool cleared
		assertTrue(AdConfig.getAllAds().isEmpty());
		assertFalse(AdConfig.isAdShown("501"));

		pool(AD_501, AD_502);
		// A finished-download row for 501's APK URL makes 501 the only ad removeUninstalledAds
		// keeps.
		DownloadBlock done = new DownloadBlock();
		done.downloadUrl = kb.sj.ads.AdManager.parseAd(AD_501).getApkUrl();
		DownloadDao.getInstance(app).saveFinishDownload(done);
		kb.sj.ads.AdManager.removeUninstalledAds(app);
		// getAdIdsString writes each kept id followed by a comma, so one ad gives "501,".
		assertEquals("501,", kb.sj.ads.AdManager.getAdIdsString(app));
	}

	@Test
	public void preloadIconsLoadsTheFirstMissingIcon() throws Exception
	{
		pool(AD_501);
		final List<Integer> posted = new ArrayList<Integer>();
		// The handler records each message code it receives, and the test waits for code 10038 to
		// be posted.
		kb.sj.ads.AdManager.preloadIcons(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				posted.add(msg.what);
			}
		});
		await(() -> posted.contains(10038));
		assertTrue(AdConfig.isIconLoaded(501));
		// The icon is stored under the ad id and the file name taken from the image URL.
		assertNotNull(com.p201601.util.ImageUtil.loadBitmap(501, "banner1.png"));
	}

	@Test
	public void installAdIfNeededInstallsTheSameVersionElseDeletes() throws Exception
	{
		AdConfig.setAppId(79);
		pool(AD_501);
		AdInfo ad = kb.sj.ads.AdManager.parseAd(AD_501);
		// getApkFilePath maps an ad id and APK URL to the place a download would store the file.
		// The test APK is copied there so installAdIfNeeded finds it.
		File apk = new File(ApkFileUtil.getApkFilePath(501, ad.getApkUrl()));
		apk.getParentFile().mkdirs();
		Files.copy(APK.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The file's version matches the ad's version (1.3). The install intent for that file is
		// therefore started, and a report with action 2 reaches the server for app id 79.
		assertTrue(ApkFileUtil.installAdIfNeeded(app, ad));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk.getPath(), install.getData().getPath());
		await(() -> PushServer.reports().contains("report action=2 ad=501 ads=0 uid=79"));

		// On a version mismatch, installAdIfNeeded deletes the file and the ad's pool entry, and
		// returns false.
		ad.setVersion("2.0");								// another version
		assertFalse(ApkFileUtil.installAdIfNeeded(app, ad));
		assertFalse(apk.exists());
		assertEquals("", AdConfig.getValue("501", ""));

		pool(AD_502);										// not an APK
		ad = kb.sj.ads.AdManager.parseAd(AD_502);
		apk = new File(ApkFileUtil.getApkFilePath(502, ad.getApkUrl()));
		// A file that is not an APK is handled the same way: it is deleted, the ad is dropped from
		// the pool, and the call returns false.
		Files.write(apk.toPath(), "junk".getBytes());
		assertFalse(ApkFileUtil.installAdIfNeeded(app, ad));
		assertFalse(apk.exists());
		assertEquals("", AdConfig.getValue("502", ""));
	}

	@Test
	public void clickOnTheAdDownloadsInstallsAndReportsIt() throws Exception
	{
		AdConfig.setAppId(80);
		pool(AD_501);
		// showAds starts InterstitialActivity, and the test builds the activity from that started
		// intent.
		kb.sj.ads.AppUtil.showAds(app, true, false);
		InterstitialActivity a = Robolectric.buildActivity(InterstitialActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).performClick();	// the AdView
		// The click sets the flag and finishes the screen. The download that follows leads to the
		// action-2 report and to an ACTION_VIEW install intent.
		assertTrue(InterstitialAdHelper.adClicked);
		assertTrue(a.isFinishing());
		await(() -> PushServer.reports().contains("report action=2 ad=501 ads=0 uid=80"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void screenOffSendsPendingReportsAndScreenOnClearsTheFlag() throws Exception
	{
		// Creating PushService sets up its screen broadcast handling, and startSession queues one
		// report item in DownloadDao.
		Robolectric.buildService(PushService.class).create();
		DownloadDao dao = DownloadDao.getInstance(app);
		CallRequest.startSession(app);
		await(() -> dao.queryReportItems().size() == 1);
		// Screen-off sets the flag and sends the pending report. This raises the report count to 1
		// and produces a GET /report request. Screen-on clears the flag again.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling runs the broadcast on the main looper before the assert reads the flag.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AdConfig.isScreenOff());
		await(() -> ((DownloadItem) dao.queryReportItems().get(0)).reportCount == 1);
		assertTrue(StubHttpServer.requests().stream().anyMatch(r -> r.startsWith("GET /report?ad=501&event=shown")));

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AdConfig.isScreenOff());
	}

	@Test
	public void downloaderFetchesAFileAndDeviceUtilReadsTheDevice() throws Exception
	{
		// Three downloads share one target file. The first uses a good URL. The second uses a
		// missing file. The third uses the good URL but passes the target's folder as the path.
		// Both failures call back with a null path.
		File out = new File(app.getCacheDir(), "d/banner1.png");
		final String[] done = new String[2];
		Downloader.downloadAsync("banner", "http://files.push.example:7880/files/banner1.png", out.getPath(),
				(name, path) -> { done[0] = name; done[1] = path; });
		await(() -> done[1] != null);
		assertEquals("banner", done[0]);
		assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stub.root"), "www/files/banner1.png").toPath()),
				Files.readAllBytes(out.toPath()));
		final List<String> failed = new ArrayList<String>();	// a missing file; a folder in the way: no path
		Downloader.downloadAsync("missing", "http://files.push.example:7880/files/missing.png", out.getPath(),
				(name, path) -> failed.add(name + " " + path));
		Downloader.downloadAsync("folder", "http://files.push.example:7880/files/banner1.png", out.getParent(),
				(name, path) -> failed.add(name + " " + path));
		await(() -> failed.size() == 2);
		assertTrue(failed.contains("missing null") && failed.contains("folder null"));

		// The Robolectric device here reports SDK 35, no IMSI and portrait orientation.
		assertEquals(35, DeviceUtil.getSdkVersion());
		assertEquals("", DeviceUtil.getImsi(app));
		assertFalse(DeviceUtil.isLandscape(app));
		PackageInfo p = new PackageInfo();
		p.packageName = "com.example.other";
		p.versionName = "2.1";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = p.packageName;
		// Registering a package with the shadow package manager lets getInstalledVersionName read
		// its versionName.
		shadowOf(app.getPackageManager()).installPackage(p);
		assertEquals("2.1", DeviceUtil.getInstalledVersionName(app, "com.example.other"));
	}
}
