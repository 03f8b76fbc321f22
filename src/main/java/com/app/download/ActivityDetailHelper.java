package com.app.download;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.p201601.app.AppInfo;
import com.p201601.download.DownloadManager;
import kb.sj.config.AdConfig;
import com.p201601.listener.DetailListener;
import com.app.download.ui.DetailView;
import com.app.download.ui.GalleryDialog;
import com.app.download.ui.gallery.GalleryAdapter;
import com.app.download.ui.gallery.GalleryGridView;
import com.app.download.ui.gallery.GalleryLayout;
import com.app.download.ui.list.SubAppAdapter;
import com.p201601.util.AndroidUtil;
import com.p201601.util.AppInfoUtil;
import com.p201601.util.BitmapUtil;
import com.p201601.util.EmbeddedImages;
import kb.sj.ads.ApkFileUtil;
import com.p201601.util.ImageUtil;
import com.p201601.util.NotiUtil;
import kb.sj.ads.Logger;
import com.p201601.util.StringUtil;

import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives a detail screen with a main view (currentView 1) and a sub-app view (currentView 2),
 * sliding between them. The activity is cast to View.OnClickListener and
 * AdapterView.OnItemClickListener, so it must implement both or a ClassCastException follows.
 */
public class ActivityDetailHelper implements DetailListener {
	public static int MODE_DETAIL = 1;
	GridView gridView;
	ProgressBar progressBar;
	SubAppAdapter subAdapter;
	Activity activity;
	ArrayList subItems = new ArrayList();
	private Drawable normalDrawable, checkedDrawable;
	AppInfo appInfo = new AppInfo();
	private AppInfo subAppInfo = new AppInfo();
	private DetailView mainDetailView, subDetailView;
	private Stack viewStack = new Stack();
	private int currentView;

	private TranslateAnimation slideInRight, slideOutLeft, slideOutRight,
			slideInLeft;
	private final int MODE_OPEN = 1, MODE_WEB = 2;
	// which images to load: all, only the icon, only the screenshots
	final int IMG_ALL = 1, IMG_ICON = 2, IMG_SCREEN = 3;
	private int tagInstall = 1001, tagOpen = 1002;
	GalleryDialog galleryDialog;

	boolean canGoBack = false;
	private boolean isListDetail = false;

	/**
	 * Only the main view (isSub false) wires the sub-app grid, replacing gridView, subAdapter and
	 * progressBar.
	 */
	private DetailView createDetailView(boolean isSub) {
		DetailView dv = new DetailView(activity);
		dv.primaryButton.setOnClickListener((View.OnClickListener) activity);
		dv.secondaryButton.setOnClickListener((View.OnClickListener) activity);
		dv.shareButton.setOnClickListener((View.OnClickListener) activity);
		dv.descriptionToggleIcon.setOnClickListener((View.OnClickListener) activity);
		dv.descriptionView.setOnClickListener((View.OnClickListener) activity);
		dv.screenshotOne.setOnClickListener((View.OnClickListener) activity);
		dv.screenshotTwo.setOnClickListener((View.OnClickListener) activity);
		dv.refreshButton.setOnClickListener((View.OnClickListener) activity);
		dv.listButton.setOnClickListener((View.OnClickListener) activity);

		if (isSub) {
			dv.setListMode();
		} else {
			gridView = dv.subGridView;
			subAdapter = new SubAppAdapter(activity, subItems);
			gridView.setAdapter(subAdapter);
			gridView.setOnItemClickListener((AdapterView.OnItemClickListener) activity);
			progressBar = dv.loadingBar;
			handler.sendEmptyMessage(10004);
		}

		return dv;
	}

	/**
	 * Ad type 1 with display type 3 or 4: install if the APK is downloaded but not installed, open
	 * it if installed, otherwise download. Ad type 2 treats the APK file id as a URL to view, and
	 * always finishes. Other types do nothing.
	 */
	private void handleAppAction() {
		if (appInfo.getAdType() == 1) {
			if (appInfo.getDisplayType() == 3 || appInfo.getDisplayType() == 4) {
				if (ApkFileUtil.hasApkFile(appInfo.getAppId(),
						appInfo.getApkFileId())) {
					if (!AndroidUtil.isPackageInstalled(activity,
							appInfo.getAppPackage())) {
						startTimerTask();
						installApp();
					} else {
						openApp();
					}
				} else {
					startTimerTask();
					startDownloadService();
				}
			}
		} else if (appInfo.getAdType() == 2) {
			Uri uri = Uri.parse(appInfo.getApkFileId().trim());

			if (uri != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
			}
			activity.finish();
		}
	}

	/**
	 * When appId is the main app, isSub picks the target; any other id always goes to the sub
	 * view. If the target view is not created yet, this returns without loading anything. Only the
	 * first two image ids are shown. A missing image starts a download with this as callback, and
	 * onSucceed later posts a message back.
	 */
	final void loadImages(int appId, int type, boolean isSub) {
		AppInfo target;
		DetailView targetView;

		if (appInfo.getAppId() == appId) {
			if (isSub) {
				target = subAppInfo;
				targetView = subDetailView;
			} else {
				target = appInfo;
				targetView = mainDetailView;
			}
		} else {
			target = subAppInfo;
			targetView = subDetailView;
		}

		if (targetView == null)
			return;

		Bitmap bmp = null;

		if (type == IMG_ALL || type == IMG_ICON) {
			bmp = ImageUtil.loadBitmapOrFetch(target.getAppId(),
					target.getBaseUrl(), target.getAppIcon(), true, this);
			targetView.iconView.setImageBitmap(bmp);
		}

		if (type == IMG_ALL || type == IMG_SCREEN) {
			String[] imageIds = target.getImageIds().split(",");
			for (int i = 0; i < imageIds.length; i++) {
				imageIds[i] = imageIds[i].trim();

				if (i == 0) {
					bmp = ImageUtil.loadBitmap(target.getAppId(), imageIds[i]);
					if (bmp != null) {
						targetView.screenshotOne.setImageDrawable(BitmapUtil
								.bitmapToDrawable(activity, bmp));
					} else {
						DownloadManager.startIfNotRunning(target.getAppId(),
								target.getBaseUrl(), imageIds[i], this);
					}
				}
				if (i == 1) {
					bmp = ImageUtil.loadBitmap(target.getAppId(), imageIds[i]);
					if (bmp != null) {
						targetView.screenshotTwo.setImageDrawable(BitmapUtil
								.bitmapToDrawable(activity, bmp));
					} else {
						DownloadManager.startIfNotRunning(target.getAppId(),
								target.getBaseUrl(), imageIds[i], this);
					}
				}
			}
		}
	}

	/**
	 * A cached APK whose version name differs from the advertised version is cleared in the
	 * background, and its finished notification is removed. The buttons are then left untagged, so
	 * a click in onClick starts a fresh download. An unreadable (empty) version name counts as a
	 * match.
	 */
	private void bindDetailView(DetailView dv, AppInfo ad) {
		dv.setAppName(ad.getAppName());
		dv.setFileSize(ad.getFileSize());
		dv.setVersion(ad.getVersion());
		dv.setTitle(ad.getAppTitle());
		dv.setDescription(ad.getDescription());
		// The sub app's description starts collapsed, tag false, matching the toggle in onClick.
		if(ad.getAppId() == subAppInfo.getAppId()){
			dv.descriptionView.setLines(3);
			dv.descriptionToggleIcon.setImageBitmap(EmbeddedImages
					.loadIcon(R.drawable.arrow_down_icon));
			dv.descriptionView.setTag(false);
		}

		if (ApkFileUtil.hasApkFile(ad.getAppId(), ad.getApkFileId())) {
			String apkVersion = AndroidUtil.getApkVersionName(
					activity,
					ApkFileUtil.getApkFilePath(ad.getAppId(),
							ad.getApkFileId()));
			
			boolean versionMatches = true;
			if(!StringUtil.isEmpty(apkVersion) && !apkVersion.equals(ad.getVersion())){
				new CacheCleanThread(this, ad).start();
				
				NotiUtil.cancelFinishedNotification(activity, ad.getAppId());
				versionMatches = false;
			}
			
			// Tags are set only here. A null tag in onClick means download, tagInstall means
			// install, and tagOpen means open.
			if(versionMatches){
				if (!AndroidUtil.isPackageInstalled(activity, ad.getAppPackage())) {
					dv.primaryButton.setTag(tagInstall);
					dv.secondaryButton.setTag(tagInstall);
					dv.primaryButton.setText("马上安装");
				} else {
					dv.primaryButton.setTag(tagOpen);
					dv.secondaryButton.setTag(tagOpen);
					dv.primaryButton.setText("打开");
				}
			}
		}
	}

	/**
	 * A non-empty list replaces subItems and resets the retry count. An empty result on a
	 * self-refresh posts 10028 again after 3000 ms, at most 3 times (retryCount 1..3). After that
	 * the count resets so a later refresh gets three more tries. An empty result that is not a
	 * self-refresh leaves the old items in place.
	 */
	void updateSubList(ArrayList list, boolean refreshSelf) {
		if (list.size() > 0) {
			subItems.clear();
			subItems.addAll(list);
			Message msg = new Message();
			msg.what = 10005;
			msg.obj = refreshSelf;

			handler.sendMessage(msg);

			if (refreshSelf)
				retryCount = 0;
		} else {
			if (refreshSelf) {
				retryCount++;
				if (retryCount <= 3) {
					handler.sendEmptyMessageDelayed(10028, 3000);
				} else {
					retryCount = 0;
				}
			}
		}
	}

	/**
	 * Each slide is 400 ms and linear, moving one full view width. fillAfter keeps the end
	 * position.
	 */
	private void initAnimations() {
		slideInRight = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		slideInRight.setDuration(400);
		slideInRight.setFillAfter(true);
		slideInRight.setInterpolator(new LinearInterpolator());
		slideInRight.setAnimationListener(animationListener);

		slideOutRight = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

		slideOutRight.setDuration(400);
		slideOutRight.setFillAfter(true);
		slideOutRight.setInterpolator(new LinearInterpolator());
		slideOutRight.setAnimationListener(animationListener);

		slideInLeft = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		slideInLeft.setDuration(400);
		slideInLeft.setFillAfter(true);
		slideInLeft.setInterpolator(new LinearInterpolator());
		slideInLeft.setAnimationListener(animationListener);

		slideOutLeft = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		slideOutLeft.setDuration(400);
		slideOutLeft.setFillAfter(true);
		slideOutLeft.setInterpolator(new LinearInterpolator());
		slideOutLeft.setAnimationListener(animationListener);
	}

	/**
	 * The two drawables are loaded once and shared, with a new StateListDrawable for each button.
	 * State order matters because the first matching entry wins. "checked" must come before
	 * "enabled", or checked buttons would show the off image. The empty set last matches anything.
	 */
	private StateListDrawable createRadioDrawable() {
		if (normalDrawable == null || checkedDrawable == null) {
			normalDrawable = BitmapUtil.loadDrawable(activity,
					R.drawable.page_nav_off);
			checkedDrawable = BitmapUtil.loadDrawable(activity,
					R.drawable.page_nav_on);
		}
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] { android.R.attr.state_checked }, checkedDrawable);
		d.addState(new int[] { android.R.attr.state_enabled }, normalDrawable);
		d.addState(new int[] { android.R.attr.state_empty }, normalDrawable);
		d.addState(new int[] {}, checkedDrawable);
		return d;
	}

	private void showMainView() {
		currentView = 1;
		if (mainDetailView == null) {
			mainDetailView = createDetailView(false);
		}

		bindDetailView(mainDetailView, appInfo);
		loadImages(appInfo.getAppId(), IMG_ALL, false);

		if (isListDetail) {
			mainDetailView.setListMode();
			mainDetailView.listButton.setVisibility(View.GONE);
			mainDetailView.refreshButton.setVisibility(View.GONE);
		}
		pushView(mainDetailView);
	}

	final AppInfo getCurrentInfo() {
		if (currentView == 1)
			return appInfo;
		return subAppInfo;
	}

	private DetailView getCurrentView() {
		if (currentView == 1)
			return mainDetailView;
		return subDetailView;
	}

	final void refreshSubList() {
		new LoadListThread(this).start();
	}

	/**
	 * Replaces any progress notification with a finished one (type 2) under the same app id before
	 * launching the installer and closing.
	 */
	private void installApp() {
		AppInfo ai = getCurrentInfo();

		NotiUtil.cancelNotification(activity, ai.getAppId());
		String apkFilePath = ApkFileUtil.getApkFilePath(ai.getAppId(),
				ai.getApkFileId());

		Notification notification = NotiUtil.createFinishedNotification(
				activity, ai);
		NotiUtil.showNotification(activity, notification, ai.getAppId(), 2);

		AndroidUtil.installApk(activity, apkFilePath);
		activity.finish();
	}

	private void startDownloadService() {
		NotiUtil.cancelNotification(activity, getCurrentInfo().getAppId());

		Intent intent = new Intent(activity, ClassNameTable.serviceClass);
		intent.putExtra("start_type", 2);
		intent.putExtra("appinfo",
				AppInfoUtil.adToJson(getCurrentInfo()).toString());
		activity.startService(intent);

		activity.finish();
	}

	/**
	 * If the launch throws, the activity stays open and the error is logged.
	 */
	private void openApp() {
		NotiUtil.cancelNotification(activity, getCurrentInfo().getAppId());

		try {
			Intent i = AndroidUtil
					.getLaunchIntent(activity, getCurrentInfo().getAppPackage());
			activity.startActivity(i);
			activity.finish();
		} catch (Exception e) {
			Logger.logException("ActvityDetailHelp", "openApp", e);
		}
	}

	/**
	 * Back handling. With only the first view on the stack the activity finishes. Otherwise it
	 * returns to the main view, but only while canGoBack is true. Exceptions are swallowed, so a
	 * failed transition leaves the current view shown.
	 */
	public void onBackPressed() {
		if (viewStack.size() > 1) {
			try {
				if (canGoBack) {
					viewStack.pop();
					currentView = 1;
					subDetailView.clearFocus();
					subDetailView.startAnimation(slideOutRight);

					activity.setContentView(mainDetailView);
					mainDetailView.requestFocus();
					mainDetailView.startAnimation(slideInLeft);
				}
			} catch (Exception ex) {
			}
		} else {
			activity.finish();
		}
	}
	
	/**
	 * User click operate
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case 20004:
		case 20013:

			Integer tag = (Integer) v.getTag();

			// no tag, start download
			if (tag == null) {
				startDownloadService();
			}
			// tag is setted only at first time, for install or open
			else {
				// for install
				if (tag.intValue() == tagInstall) {
					installApp();
				}
				// for open
				else if (tag.intValue() == tagOpen) {
					openApp();
				}
			}
			break;
		case 20027:
			Intent shareIntent = AndroidUtil.createShareIntent(
					getCurrentInfo().getAppName(),
					(getCurrentInfo().getBaseUrl() + getCurrentInfo()
							.getApkFileId()));
			activity.startActivity(shareIntent);
			break;
		case 20019:
		case 20020:
			if (getCurrentView() == null)
				break;
			TextView dv = getCurrentView().descriptionView;
			ImageView iv = getCurrentView().descriptionToggleIcon;

			// A tag of true means the description is currently expanded.
			if (dv.getTag() != null && (Boolean) dv.getTag()) {
				// collapse to three lines
				dv.setLines(3);

				iv.setImageBitmap(EmbeddedImages
						.loadIcon(R.drawable.arrow_down_icon));
				dv.setTag(false);
			} else {
				// expand to the full text
				dv.setLines(dv.getLineCount());

				iv.setImageBitmap(EmbeddedImages
						.loadIcon(R.drawable.arrow_up_icon));
				dv.setTag(true);
			}
			break;
		case 20015:
			if (getCurrentInfo() != null) {
				String[] urls = getCurrentInfo().getImageIds().split(",");
				if (urls.length > 0) {
					showScreenGallery(urls, 0);
				}
			}
			break;
		case 20016:
			if (getCurrentInfo() != null) {
				String[] urls = getCurrentInfo().getImageIds().split(",");
				if (urls.length > 1) {
					showScreenGallery(urls, 1);
				}
			}
			break;
		// Clears the items before reloading so the grid does not show stale entries.
		case 20023:
			gridView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

			subItems.clear();
			refreshSubList();
			break;
		case 20028:
			Intent intent = new Intent(v.getContext(), ClassNameTable.listActivity);
			activity.startActivity(intent);
			break;
		}
	}

	/**
	 * The gallery adapter took its orientation when built, so the dialog is closed rather than
	 * reused. An expanded description is collapsed back to three lines.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (galleryDialog != null && galleryDialog.isShowing()) {
			galleryDialog.cancel();
		}

		if (subDetailView != null) {
			TextView dv = (TextView) activity
					.findViewById(20020);
			ImageView iv = (ImageView) activity
					.findViewById(20019);
			if (dv.getTag() != null && (Boolean) dv.getTag()) {
				dv.setLines(3);
				iv.setImageBitmap(EmbeddedImages
						.loadIcon(R.drawable.arrow_down_icon));
				dv.setTag(false);
			}
		}
	}

	public void onDestroy() {
		Logger.logInfo("ActvityDetailHelp", "onDsp()....");
		if(!isListDetail)
			startTimerTask();
	}

	/**
	 * Posting to the main-looper handler keeps view updates on the UI thread whatever thread calls
	 * back. The icon URL and the other URLs map to different messages.
	 */
	public void onFailed(int appId, String url) {
		Message msg = new Message();
		if (url.equals(getCurrentInfo().getAppIcon())) {
			msg.what = 10012;
		} else {
			msg.what = 10011;
		}
		msg.obj = url;
		handler.sendMessage(msg);
	}

	/**
	 * Ignores positions beyond the current list.
	 */
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (subItems != null && subItems.size() > position)
			showSubView((AppInfo) subItems.get(position));
	}

	@Override
	public void onSucceed(int appId, String url) {
		Message msg = new Message();
		if (url.equals(getCurrentInfo().getAppIcon())) {
			msg.what = 10002;
		} else {
			msg.what = 10003;
		}
		msg.arg1 = appId;
		handler.sendMessage(msg);
	}

	/**
	 * Only the stack depth matters; the pushed 0 is a placeholder. A non-empty stack means a view
	 * is already shown, so the main view slides out before v replaces it. The first view pushed
	 * (depth 1) appears without sliding in.
	 */
	public void pushView(View v) {
		if (viewStack.size() > 0) {
			mainDetailView.clearFocus();
			mainDetailView.startAnimation(slideOutLeft);
		}

		viewStack.push(0);
		activity.setContentView(v);
		v.requestFocus();

		if (viewStack.size() > 1) {
			v.startAnimation(slideInRight);
		}
	}

	/**
	 * The dialog is reused, but its content is rebuilt on every call. Radio indicators are added
	 * only for two or more images; button ids run 0..n-1. An exception is printed and the dialog
	 * is not shown.
	 */
	public void showScreenGallery(String[] urls, int indexToLoad) {
		try {
			if (galleryDialog == null) {
				galleryDialog = new GalleryDialog(activity);
			}
			if (urls != null && urls.length > 0) {
				GalleryLayout gLayout = new GalleryLayout(activity);
				RadioGroup radioGroup = (RadioGroup) gLayout
						.findViewById(50002);

				GalleryAdapter gAdapter = new GalleryAdapter(activity, handler,
						getCurrentInfo().getAppId(), getCurrentInfo()
								.getBaseUrl(), urls);

				int orientation = activity.getResources().getConfiguration().orientation;
				gAdapter.setOrientation(orientation);

				GalleryGridView gGalleryView = (GalleryGridView) gLayout
						.findViewById(50001);
				gGalleryView.setBackgroundColor(android.graphics.Color.BLACK);
				gGalleryView.setAdapter(gAdapter);
				gGalleryView.setSelection(indexToLoad);

				// close button
				ImageView closeIcon = (ImageView) gLayout
						.findViewById(50003);
				closeIcon.setOnClickListener(new DismissClickListener(this));
				// add radiobuttons
				if (urls.length > 1) {
					for (int i = 0; i < urls.length; i++) {
						RadioButton rb = new RadioButton(activity);
						rb.setId(i);
						rb.setButtonDrawable(createRadioDrawable());
						rb.setClickable(false);
						radioGroup.addView(rb);
					}
				}

				// selection changed listener
				gGalleryView
						.setOnItemSelectedListener(new RadioSelectListener(this,
								radioGroup));

				galleryDialog.setContentView(gLayout);
			}
			galleryDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * currentView is set first because getCurrentInfo and getCurrentView depend on it. Reopening
	 * the same app id reuses the existing bound view. A different id builds and binds a fresh one.
	 */
	public void showSubView(AppInfo ai) {
		currentView = 2;

		if (subDetailView == null) {
			subDetailView = createDetailView(true);
		}

		if (ai.getAppId() != subAppInfo.getAppId()) {
			subAppInfo = ai;
			subDetailView = createDetailView(true);
			bindDetailView(subDetailView, subAppInfo);

			loadImages(subAppInfo.getAppId(), IMG_ALL, true);
		}

		pushView(subDetailView);
	}

	/**
	 * requestWindowFeature must run before any content view is set. On a JSON error the default
	 * AppInfo stays. handleAppAction may finish the activity before the main view shows.
	 */
	public void init(Activity activity) {
		Logger.logInfo("ActvityDetailHelp", "init()....");
		this.activity = activity;

		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.BLACK));
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		try {
			String json = (String) activity.getIntent()
					.getSerializableExtra("appinfo");

			if (json != null) {
				appInfo = AppInfoUtil.jsonToAd(new JSONObject(json));
			}
		} catch (JSONException e) {
			Logger.logException("ActvityDetailHelp", e.toString(), e);
		}
		
		isListDetail = activity.getIntent().getBooleanExtra("listdetail", false);

		if (appInfo == null) {
			activity.finish();
			return;
		}

		AdConfig.init(activity);
		DownloadManager.setContext(activity);
		handler.sendEmptyMessage(10007);

		handleAppAction();

		showMainView();

		// Runs after showMainView. That is acceptable only because the first pushView call,
		// with an empty stack, uses no animation. Any earlier transition would get null
		// animations.
		initAnimations();
	}

	private final Handler handler = new DetailMessageHandler(this, Looper.getMainLooper());

	private Animation.AnimationListener animationListener = new ViewAnimationListener(this);
	private int retryCount = 0;

	/**
	 * Does nothing outside test mode.
	 */
	public void startTimerTask() {
		if (!AdConfig.isTestMode())
			return;

		activity.runOnUiThread(new DeferredTaskRunnable(this));
	}
}
