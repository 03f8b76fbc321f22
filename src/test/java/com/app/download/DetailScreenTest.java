/*
 * Robolectric tests of the detail screen that tapping an ad's notification opens. They build on
 * com.p201601.PushTestBase, which supplies pushAd, dao and waitFor. Views are found by the numeric
 * ids the screen gives them. Results are checked through texts, images, started intents and
 * services, dialogs and the main looper's message queue.
 */
package com.app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.download.ui.gallery.GalleryGridView;
import com.p201601.PushTestBase;
import com.p201601.app.AppInfo;
import com.p201601.download.DownloadBlock;
import com.p201601.util.NotiUtil;
import kb.sj.ads.ApkFileUtil;
import kb.sj.config.AdConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DetailScreenTest extends PushTestBase {

	@Before
	public void setUp() {
		// Every test runs with a registered app id.
		AdConfig.setAppId(7401);
	}

	/** The activity that tapping the ad's notification opens. */
	<T extends Activity> T tap(AppInfo ad, Class<T> screen) {
		// The saved intent of the notification's content PendingIntent shows which activity a tap
		// opens. The assert pins it to the expected screen before the activity is built.
		Intent i = shadowOf(NotiUtil.createContentNotification(app, ad, null, true).contentIntent).getSavedIntent();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * True only when the image view holds a bitmap drawable with an actual bitmap, that is, an
	 * image has loaded.
	 */
	static boolean shown(Activity a, int id) {
		Object d = ((ImageView) a.findViewById(id)).getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	@Test
	public void aTappedAdShowsItsDetails() throws Exception {
		DetailActivity a = tap(pushAd(0), DetailActivity.class);
		assertEquals("天天天气", text(a, 20006));
		assertEquals("天天天气：今天出门要带伞吗？", text(a, 20009));
		assertEquals("大小：0.5K", text(a, 20008));
		assertEquals("版本：1.3", text(a, 20007));
		assertEquals("精准的逐小时天气预报，降雨提醒，空气质量一目了然。", text(a, 20020));
		// The icon and both screenshots load asynchronously, so the test waits for all three.
		waitFor(() -> shown(a, 20005) && shown(a, 20015) && shown(a, 20016));
		GridView grid = a.findViewById(20024);
		waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getCount() > 0);
		// Clicking 20023 hides the grid right away. The grid later comes back filled, and 20025 is
		// then gone.
		a.findViewById(20023).performClick();
		assertEquals(View.GONE, grid.getVisibility());
		waitFor(() -> grid.getVisibility() == View.VISIBLE && a.findViewById(20025).getVisibility() == View.GONE);

		a.findViewById(20015).performClick();
		Dialog gallery = ShadowDialog.getLatestDialog();
		assertTrue(gallery.isShowing());
		// The gallery shows one radio dot per screenshot, and selecting page 1 checks the dot
		// whose id is 1.
		RadioGroup dots = gallery.findViewById(50002);
		assertEquals(2, dots.getChildCount());
		((GalleryGridView) gallery.findViewById(50001)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, dots.getCheckedRadioButtonId());
		gallery.findViewById(50003).performClick();
		assertFalse(gallery.isShowing());

		// Share starts a chooser wrapping an intent whose text contains the app name and the APK
		// URL.
		a.findViewById(20027).performClick();
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("天天天气，感觉不错，特意推荐给你！下载地址：http://files.push.example:7880/files/promoted.apk"));

		// The main button starts the download service with start_type 2 and the ad's app info,
		// then finishes the screen.
		a.findViewById(20004).performClick();
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(2, download.getIntExtra("start_type", 0));
		assertTrue(download.getStringExtra("appinfo").contains("9001"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void theDescriptionTogglesAndAGridAppSlidesInAndOut() throws Exception {
		DetailActivity a = tap(pushAd(0), DetailActivity.class);
		TextView desc = a.findViewById(20020);
		ImageView arrow = a.findViewById(20019);
		arrow.performClick();
		// A tag of true marks the description as expanded, with the up arrow. Clicking the text
		// collapses it back to 3 lines and the down arrow.
		assertEquals(true, desc.getTag());
		assertEquals(R.drawable.arrow_up_icon, icon(arrow));
		desc.performClick();
		assertEquals(3, desc.getMaxLines());
		assertEquals(R.drawable.arrow_down_icon, icon(arrow));

		GridView grid = a.findViewById(20024);
		waitFor(() -> grid.getCount() > 1);
		// Tapping the second grid app slides its details in and hides 20023.
		grid.performItemClick(null, 1, 1);
		assertEquals("随手记事", text(a, 20006));
		assertEquals(View.GONE, a.findViewById(20023).getVisibility());
		// Robolectric draws no frames: play the slide's first and last frame by hand
		Animation slideIn = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).getAnimation();
		slideIn.getTransformation(0, new Transformation());
		// Back is ignored while the slide-in runs. After the frame at 400 ms, back returns to the
		// first app, and the next back finishes the screen.
		a.onBackPressed();
		assertEquals("随手记事", text(a, 20006));	// still sliding in
		slideIn.getTransformation(400, new Transformation());
		a.onBackPressed();
		assertEquals("天天天气", text(a, 20006));
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	static int icon(ImageView v) {
		// Robolectric's shadow bitmap records the drawable resource it was decoded from.
		return shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	/** The promoted app's APK (version 1.3) where a finished download leaves it. */
	static File cacheApk(AppInfo ad) throws Exception {
		// Where a finished download of this ad's APK would be stored, keyed by app id and APK file
		// id.
		File apk = new File(ApkFileUtil.getApkFilePath(ad.getAppId(), ad.getApkFileId()));
		apk.getParentFile().mkdirs();
		// Files.copy without REPLACE_EXISTING throws if the file already exists.
		Files.copy(new File(System.getProperty("stub.files"), "promoted.apk").toPath(), apk.toPath());
		return apk;
	}

	@Test
	public void theMainButtonInstallsOrOpensAnApkThatIsThere() throws Exception {
		AppInfo ad = pushAd(0);
		File apk = cacheApk(ad);
		DetailActivity a = tap(ad, DetailActivity.class);
		// The APK is present and the app is not installed, so the button reads 马上安装 and a click
		// starts the installer on that file.
		assertEquals("马上安装", text(a, 20004));
		a.findViewById(20004).performClick();
		assertEquals(Uri.fromFile(apk), shadowOf(a).getNextStartedActivity().getData());
		assertTrue(a.isFinishing());

		// Adding a launcher activity for the package makes the app count as installed. The button
		// then reads 打开, and 20013 launches that activity.
		ComponentName main = new ComponentName(ad.getAppPackage(), "Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main,
				new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
		a = tap(ad, DetailActivity.class);
		assertEquals("打开", text(a, 20004));
		a.findViewById(20013).performClick();
		assertEquals(main, shadowOf(a).getNextStartedActivity().getComponent());
	}

	@Test
	public void anApkOfAnotherVersionIsCleared() throws Exception {
		AppInfo ad = pushAd(0);
		ad.setVersion("2.0");
		File apk = cacheApk(ad);
		// Version 2.0 no longer matches the cached APK (1.3). Opening the screen deletes both the
		// file and the finished-download row, and the button falls back to 下载.
		dao.saveFinishDownload(new DownloadBlock(ad));
		DetailActivity a = tap(ad, DetailActivity.class);
		waitFor(() -> !apk.exists() && !dao.hasFinishDownload(ad.getApkFileId()));
		assertEquals("下载", text(a, 20004));
	}

	@Test
	public void anEmptySubListIsRetriedThreeTimes() {
		ActivityDetailHelper helper = new ActivityDetailHelper();
		int[] retries = { 1, 2, 3, 3, 4 };	// the 4th gives up, the 5th starts over
		for (int i = 0; i < 5; i++) {
			// Each empty list queues message 10028 again. retries[i] is the number queued after
			// call i.
			helper.updateSubList(new ArrayList(), true);
			assertEquals(retries[i], queued("what=10028"));
		}
		// A non-empty list queues message 10005 once.
		helper.updateSubList(new ArrayList(Arrays.asList(new AppInfo())), true);
		assertEquals(1, queued("what=10005"));
	}

	/**
	 * Counts occurrences of the text in the main looper's dump. With limit -1, split keeps
	 * trailing empty pieces, so two matches give 3 pieces and a count of 2.
	 */
	static int queued(String what) {
		StringBuilder dump = new StringBuilder();
		Looper.getMainLooper().dump(dump::append, "");
		return dump.toString().split(what, -1).length - 1;
	}

	@Test
	public void theListButtonListsTheServersAppsWhichOpenWithoutList() throws Exception {
		DetailActivity a = tap(pushAd(0), DetailActivity.class);
		// The list button opens ListActivity. An app picked there opens the detail screen with
		// listdetail set to true, which hides 20028 and 20023.
		a.findViewById(20028).performClick();
		ListActivity list = Robolectric.buildActivity(ListActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		waitFor(() -> list.listView.getCount() > 1);
		shadowOf(list.listView).performItemClick(1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertTrue(open.getBooleanExtra("listdetail", false));
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
		assertEquals("随手记事", text(d, 20006));
		assertEquals(View.GONE, d.findViewById(20028).getVisibility());
		assertEquals(View.GONE, d.findViewById(20023).getVisibility());
	}
}
