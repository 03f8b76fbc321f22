/*
 * Tests the popup ad flow end to end under Robolectric, with StubHttpServer serving config, ads,
 * files and the event endpoint. openPopup sets a platform id, inits, and registers a close
 * listener that counts into closed. It opens the popup, builds PopupAdActivity from the started
 * intent, and waits until the switcher with id 110 shows child 1. Events are read back from the
 * recorded "POST /popup/event" lines by taking each body's "type" number. Other tests drive
 * AdClickRecorder, AdDownloadManager and AppInstallManager directly and feed the state receiver
 * hand-built intents.
 */
package com.renlara.sdk.other;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.renlara.sdk.RenlaraPopupAd;
import com.renlara.sdk.receiver.RenlaraStateReceiver;
import com.renlara.sdk.ui.PopupAdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stub.server.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class PopupAdTest {
	Application app;
	/**
	 * JUnit makes a new instance for each test, so the count starts at 0 every time.
	 */
	int closed;

	@Before
	public void setUp() throws Exception {
		StubHttpServer.start();
		StubHttpServer.clearRequests();
		app = RuntimeEnvironment.getApplication();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 250 rounds of 20 ms; the looper is idled after each sleep so callbacks posted
		// from background threads run, and the final assert turns a timeout into a failure.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static List<Integer> events() {
		return StubHttpServer.requests().stream().filter(r -> r.startsWith("POST /popup/event "))
			.map(r -> Integer.valueOf(r.replaceAll(".*\"type\":(\\d+).*", "$1"))).collect(Collectors.toList());
	}

	private ActivityController<PopupAdActivity> openPopup() throws InterruptedException {
		RenlaraPopupAd.setPlatformId("YOUR_RENLARA_PLATFORM_ID");
		RenlaraPopupAd.init(app);
		RenlaraPopupAd.setOnCloseListener(() -> closed++);
		RenlaraPopupAd.open(app, null);
		ActivityController<PopupAdActivity> controller = Robolectric.buildActivity(PopupAdActivity.class,
			shadowOf(app).getNextStartedActivity()).setup();
		AdPopupView view = popupView(controller);
		await(() -> ((ViewSwitcher) view.findViewById(110)).getDisplayedChild() == 1);
		return controller;
	}

	static AdPopupView popupView(ActivityController<PopupAdActivity> controller) {
		// Child 0 of the content root is the AdPopupView the activity set as its content.
		return (AdPopupView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void popupShowsServerAdsInTurnAndReportsEvents() throws Exception {
		ActivityController<PopupAdActivity> controller = openPopup();
		AdPopupView view = popupView(controller);
		// The served list has two ads, and the view starts on the first token.
		assertEquals(2, view.ads.size());
		assertEquals("tk-promoted-01", view.ads.get(view.currentIndex).adToken);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000)); // the config's display time
		// The switch can land after a posted callback, so the test polls instead of asserting at
		// once.
		await(() -> view.currentIndex == 1);
		assertEquals("tk-puzzle-02", view.ads.get(1).adToken);

		// View 113 must finish the activity; destroy then calls the close listener once, and the
		// closed event is posted after that.
		view.findViewById(113).performClick();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		assertEquals(1, closed);
		await(() -> events().contains(AdEventType.AD_SCREEN_CLOSED.code));
		// Exactly one open event, plus a start and an end event for each of the two ads shown.
		assertEquals(1, events().stream().filter(t -> t == AdEventType.AD_SCREEN_OPEN.code).count());
		assertEquals(2, events().stream().filter(t -> t == AdEventType.AD_DISPLAY_START.code).count());
		assertEquals(2, events().stream().filter(t -> t == AdEventType.AD_DISPLAY_END.code).count());
	}

	@Test
	public void backClosesOnlyWhenCloseable() throws Exception {
		ActivityController<PopupAdActivity> controller = openPopup();
		// The flag is read at the moment back is pressed, since changing it between the two
		// presses changes the outcome.
		RenlaraPopupAd.setCloseableOnBackPressd(false);
		controller.get().onBackPressed();
		assertFalse(controller.get().isFinishing());
		RenlaraPopupAd.setCloseableOnBackPressd(true);
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void clickDownloadsApkAndInstallsIt() throws Exception {
		ActivityController<PopupAdActivity> controller = openPopup();
		// View 111 starts the click path: a download, a notification with a finished ticker, an
		// install intent with the APK MIME type, and the file saved in external files named after
		// the package.
		popupView(controller).findViewById(111).performClick();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		assertEquals("Promoted下载完成！", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(new File(app.getExternalFilesDir("renlara"), "com.example.promoted.apk").length(),
			new File(System.getProperty("stub.files"), "promoted.apk").length());
		// The ad stays findable by package while its install is pending; the click,
		// download-completed and install-open events must all be posted.
		assertNotNull(AppInstallManager.getInstance().findAdByPackage("com.example.promoted"));
		await(() -> events().contains(AdEventType.APP_INSTALL_OPEN.code));
		assertTrue(events().containsAll(List.of(AdEventType.AD_CLICK.code, AdEventType.APP_DOWNLOAD_COMPLETED.code)));
	}

	@Test
	public void clickOnAnAdWhoseApkTheHostLacksInstallsNothing() throws Exception {
		AdInfo ad = new AdInfo();
		ad.appName = "Missing";
		ad.appPackageName = "com.example.missing";
		ad.downloadUrl = "http://files.push.example:7880/files/nothing.apk";
		// autoInstall is 1, but the URL answers 404; the ad's state must return to 0, with no
		// notification and no install activity.
		ad.autoInstall = 1;
		AdClickRecorder.getInstance().record(app, ad);
		await(() -> ad.state == 0 && StubHttpServer.requests().contains("GET /files/nothing.apk 404"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void packageChangesUpdateInstallState() throws Exception {
		AdInfo ad = new AdInfo();
		ad.appName = "Puzzle";
		ad.appPackageName = "com.example.puzzle";
		ad.filePath = File.createTempFile("puzzle", ".apk").getPath();
		AdDownloadManager.getInstance().onDownloadFinished(app, ad); // autoInstall 0: kept pending
		assertNull(shadowOf(app).getNextStartedActivity());
		assertSame(ad, AppInstallManager.getInstance().findAdByPackage("com.example.puzzle"));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		// After cancelAll, the clear-notice broadcast posts the ready notification for the pending
		// ad again.
		broadcast("com.renlara.sdk.action.CLEAR_NOTICE", null, null);
		assertEquals("[Puzzle]已经准备好了。", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
		// An install-type STATE_CHANGE sent from the host's own package starts the view intent for
		// the saved file.
		broadcast("com.renlara.sdk.action.STATE_CHANGE", "com.renlara.extra.install.app", app.getPackageName());
		assertEquals(Uri.fromFile(new File(ad.filePath)), shadowOf(app).getNextStartedActivity().getData());
		// A remove-type STATE_CHANGE drops the pending entry, even though it is sent from another
		// package.
		broadcast("com.renlara.sdk.action.STATE_CHANGE", "com.renlara.extra.remove.app", "com.other.app");
		assertNull(AppInstallManager.getInstance().findAdByPackage("com.example.puzzle"));

		// After markPending, a real install through the shadow package manager plus PACKAGE_ADDED
		// moves the ad from the pending ads to the installed packages.
		AppInstallManager.getInstance().markPending(app, ad);
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.puzzle";
		shadowOf(app.getPackageManager()).installPackage(info);
		broadcast(Intent.ACTION_PACKAGE_ADDED, null, null);
		assertNull(AppInstallManager.getInstance().findAdByPackage("com.example.puzzle"));
		assertNotNull(AppInstallManager.getInstance().findPackage("com.example.puzzle"));
		assertNotNull(AppPackageManager.getInstance().findInstalledApp(app, "com.example.puzzle"));
		shadowOf(app.getPackageManager()).deletePackage("com.example.puzzle");
		// After the package is deleted, PACKAGE_REMOVED clears it from findInstalledApp.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, null, null);
		assertNull(AppPackageManager.getInstance().findInstalledApp(app, "com.example.puzzle"));
	}

	private void broadcast(String action, String type, String sender) {
		// The package comes from the data URI, while the extras carry the type and the sender,
		// which are null when not given.
		Intent intent = new Intent(action, Uri.parse("package:com.example.puzzle"));
		intent.putExtra("com.renlara.extra.receive.action.type", type);
		intent.putExtra("com.renlara.extra.sender.packagename", sender);
		new RenlaraStateReceiver().onReceive(app, intent); // Robolectric leaves package: intents off manifest receivers
	}
}
