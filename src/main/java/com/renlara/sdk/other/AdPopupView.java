/*
 * Builds a self-timed popup ad panel. A primary or secondary ad view, chosen by whether a home app
 * is detected, sits in a centered content layout, and a close button is added only when the panel
 * is not full screen. A TaskScheduler posts POPUP_TASK with currentIndex at construction and again
 * after each delay, while the visibility callbacks pause and resume that timer, keeping elapsed
 * time in displayedMillis. Attaching registers a screen-state receiver and reports a screen-open
 * event; detaching cancels the task, unregisters the receiver and reports display-end and
 * screen-closed durations.
 */
package com.renlara.sdk.other;

import com.p201601.util.AndroidUtil;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.renlara.sdk.ui.AdAnimations;

import java.util.ArrayList;

public class AdPopupView extends RelativeLayout implements View.OnClickListener {

	private ImageView closeButton;
	RelativeLayout contentLayout;
	
	/**
	 * Set by scheduleTask after a click. While it is true, resumeTimer uses a fixed one-second
	 * delay instead of the remaining display time.
	 */
	boolean scheduled = false;
	int currentIndex = 0;
	/**
	 * Milliseconds each ad stays up before the next POPUP_TASK; setDisplayDuration restores this
	 * 15 s default for negative input.
	 */
	private int displayDuration = 15 * 1000;
	
	private PrimaryAdView primaryAdView;
	private SecondaryAdView secondaryAdView;
	
	private BroadcastReceiver screenReceiver;
	
	Activity activity;

	/**
	 * Last value from onWindowVisibilityChanged. The int default 0 equals View.VISIBLE, so before
	 * the first callback the window counts as visible.
	 */
	private int windowVisibility;

	/**
	 * One slot per ad position, indexed by currentIndex. A null slot means there is no ad there,
	 * and click and event reporting skip it.
	 */
	ArrayList<AdInfo> ads = new ArrayList<AdInfo>();
	
	TaskScheduler taskScheduler;
	
	/**
	 * displayStartMillis marks when the current timing segment began, and displayedMillis holds
	 * the time from earlier segments; together they give the ad's visible time.
	 */
	long displayStartMillis;
	int displayedMillis;
	private long attachTimeMillis;
	
	boolean fullScreen = false;
	
	public AdPopupView(Activity activity, boolean fullScreen) {
		super(activity);
		this.activity = activity;
		this.fullScreen  = fullScreen;
		
		taskScheduler = new TaskScheduler(this);
		
		// initViews must run before updateViewVisibility, which dereferences both ad views, and
		// initAdList must run before the first task so ads.get(currentIndex) stays in range.
		initViews();
		updateViewVisibility();
		initAdList();

		// The first task is posted immediately, before the view is attached or visibility is
		// known.
		taskScheduler.post(TaskScheduler.POPUP_TASK, new Object[] { currentIndex });
	}
	
	
	private View selectSwitcherView(ViewSwitcher switcher, String key) {
		// Only the switcher's next, hidden view is replaced, so the view on screen is untouched; a
		// matching tag keeps the existing view.
		View view = switcher.getNextView();
		if (!view.getTag().toString().equals(key)) {
			switcher.removeView(view);
			if ("tag_server_ad".equals(key)) {
				view = createServerAdView();
			}
			else if ("tag_loaded_ad".equals(key)) {
				view = createLoadedView();
			}
			else if ("tag_loading_ad".equals(key)) {
				view = createLoadingView();
			}
			switcher.addView(view);
		}
		return view;
	}
	
	private LayoutParams createLayoutParams(int widthInDp, int heightInDp) {
		int width = AndroidUtil.dpToPx(getContext(), widthInDp);
		int height = AndroidUtil.dpToPx(getContext(), heightInDp);
		return new RelativeLayout.LayoutParams(width, height);
	}

	/**
	 * Unlike scheduleAdvance, this posts regardless of visibility and sets scheduled.
	 */
	private void scheduleTask(int delay) {
		scheduled = true; // mark as scheduled
		taskScheduler.cancel(new String[] { TaskScheduler.POPUP_TASK });
		taskScheduler.postDelayed(delay, TaskScheduler.POPUP_TASK, new Object[] { currentIndex });
	}

	private void recordAdClick(AdInfo adInfo) {
		AdClickRecorder.getInstance().record(getContext(), adInfo);

		scheduleTask(1000);
	}

	private boolean isAdInstalled(AdInfo adInfo) {
		return AppInstallManager.getInstance().findPackage(
				adInfo.appPackageName) != null;
	}

	private void scheduleAdvance(int delay) {
		taskScheduler.cancel(new String[] { TaskScheduler.POPUP_TASK });	
		// Both the window and this view must be visible. Otherwise the task stays cancelled until
		// a visibility callback calls resumeTimer.
		if (windowVisibility == View.VISIBLE && getVisibility() == View.VISIBLE) {
			taskScheduler.postDelayed(delay, TaskScheduler.POPUP_TASK, new Object[] { currentIndex });
		}
	}
	
	final void showAdAt(int pos) {
		// pos must be between 0 and 2 given the three slots from initAdList, or get throws. A null
		// slot skips the display-start event but still binds both views.
		AdInfo adItem = ads.get(pos);
		if (adItem != null) {
			AdEvent event = new AdEvent(AdEventType.AD_DISPLAY_START.code, adItem.adToken);
			AdEventReporter.report(getContext(), event,adItem.adBillingMode);
		}
		
		displayStartMillis = System.currentTimeMillis();
		displayedMillis = 0;
		
		primaryAdView.bind(pos);
		secondaryAdView.bind(pos);
	}
	
	private void registerScreenReceiver() {
		try {
			screenReceiver = new ScreenStateReceiver(this);
			// Screen-off, user-present and the close action all go to one receiver. A registration
			// failure is only logged, and unregisterScreenReceiver tolerates it.
			IntentFilter filter = new IntentFilter("com.renlara.popup.action.close");
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			
			getContext().registerReceiver(screenReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	final void setDisplayDuration(int duration) {
		// Zero is kept, which makes the next advance immediate; only negative values fall back to
		// 15 000 ms.
		displayDuration = duration < 0 ? 15 * 1000 : duration;
	}
	
	private void unregisterScreenReceiver() {
		try {
			if (screenReceiver != null)
				getContext().unregisterReceiver(screenReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateViewVisibility() {
		// Exactly one of the two ad views is visible at a time; refreshViews reruns this after
		// configuration changes.
		boolean hasInstalledHome = DeviceUtils.hasInstalledHome(getContext());
		if (hasInstalledHome) {
			secondaryAdView.setVisibility(View.GONE);
			primaryAdView.setVisibility(View.VISIBLE);
		}
		else {
			primaryAdView.setVisibility(View.GONE);
			secondaryAdView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startEntryAnimation() {
		startAnimation(AdAnimations.createEntryAnimation());
	}
	
	final void restartTimer() {
		scheduleAdvance(displayDuration);
	}
	
	private void initViews() {
		contentLayout = new RelativeLayout(getContext());
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
		contentLayout.setGravity(Gravity.CENTER);
		contentLayout.setLayoutParams(layoutParams);
		addView(contentLayout);

		primaryAdView = new PrimaryAdView(this, getContext());
		if (fullScreen == true) {
			int screenWidth = DeviceUtils.getScreenWidth(getContext());
			// The primary view is a square 310/320 of the screen width. For 1080 px that is
			// 1080*310/320 = 1046 px by integer division, leaving 17 px on each side.
			primaryAdView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth * 310 / 320, screenWidth * 310 / 320));
		}
		
		contentLayout.addView(primaryAdView);
		
		secondaryAdView = new SecondaryAdView(this, getContext());
		contentLayout.addView(secondaryAdView);
		
		// In full screen, closeButton stays null and no close control is added here.
		if (!fullScreen) {
			closeButton = createCloseButton();
			contentLayout.addView(closeButton);
		}
	}
	
	private void initAdList() {
		// Three null placeholders keep ads.get(currentIndex) in range for positions 0 to 2 before
		// any ad is stored.
		ads.add(null);
		ads.add(null);
		ads.add(null);
	}
	
	private ImageView createCloseButton() {
		final ImageView ivClose = new ImageView(getContext());
		// onClick matches id 113 to finish the host activity.
		ivClose.setId(113);
		ivClose.setScaleType(ScaleType.FIT_XY);
		ivClose.setImageDrawable(StateDrawables.create(getContext(), "renlara_close_pressed.png", "renlara_close_normal.png"));
		int buttonSize = AndroidUtil.dpToPx(getContext(), 24);
		int margin = AndroidUtil.dpToPx(getContext(), 10);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.rightMargin = margin;
		layoutParams.topMargin = margin;
		ivClose.setLayoutParams(layoutParams);
		ivClose.setOnClickListener(this);
		
		return ivClose;
	}
	
	final RelativeLayout.LayoutParams createContentParams() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Full-screen content fills its parent with no margin; otherwise it gets a 10 dp margin on
		// every side.
		if (!fullScreen) {
			int margin = AndroidUtil.dpToPx(getContext(), 10);
			layoutParams.leftMargin = margin;
			layoutParams.rightMargin = margin;
			layoutParams.topMargin = margin;
			layoutParams.bottomMargin = margin;
		}
		return layoutParams;
	}
	
	final ViewSwitcher createSwitcher() {
		ViewSwitcher switcher = new ViewSwitcher(getContext());
		switcher.setInAnimation(AdAnimations.createInAnimation(getContext()));
		switcher.setOutAnimation(AdAnimations.createOutAnimation(getContext()));
		
		// The loading view is added first, so the switcher displays it initially; the server ad
		// view waits as the next view for selectSwitcherView.
		switcher.addView(createLoadingView());
		switcher.addView(createServerAdView());
		
		return switcher;
	}

	private View createServerAdView() {
		ImageView imageView = new ImageView(getContext());
		imageView.setScaleType(ScaleType.FIT_XY);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(layoutParams);
		imageView.setTag("tag_server_ad");
		return imageView;
	}

	private View createLoadingView() {
		RelativeLayout rl = new RelativeLayout(getContext());
		rl.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rl.setLayoutParams(layoutParams);
		
		// Makes one full turn around the view's own center every 1.5 s, repeated forever.
		Animation rotation = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(1500);
		rotation.setRepeatCount(Animation.INFINITE);
		
		ImageView progressView = new ImageView(getContext());
		progressView.setId(115);
		progressView.setImageDrawable(AssetDrawables.load(getContext(), "renlara_loading.png"));
		rl.addView(progressView);
		
		progressView.startAnimation(rotation);
		
	    rl.setTag("tag_loading_ad");
	    
        return rl;
    }

	private View createLoadedView() {
		RelativeLayout rl = new RelativeLayout(getContext());
		rl.setBackgroundColor(Color.BLACK);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rl.setLayoutParams(layoutParams);

		ImageView reminding = new ImageView(getContext());
		reminding.setImageDrawable(AssetDrawables.load(getContext(), "renlara_reminding.png"));
		LayoutParams remindingLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		remindingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		remindingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		reminding.setLayoutParams(remindingLayoutParams);
		rl.addView(reminding);
		
		// loaded information panel
		RelativeLayout loadedInfoPanel = new RelativeLayout(getContext());
		LayoutParams infoLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		infoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadedInfoPanel.setLayoutParams(infoLayoutParams);
		
		ImageView imgIcon = new ImageView(getContext());
		// Ids 116 and 117 are the anchors for the RIGHT_OF and BELOW rules of the two text views
		// below.
		imgIcon.setId(116);
		LayoutParams iconParams = createLayoutParams(80, 80);
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iconParams.rightMargin = AndroidUtil.dpToPx(getContext(), 8);
		imgIcon.setLayoutParams(iconParams);
		loadedInfoPanel.addView(imgIcon);
		
		TextView tvKnocking = new TextView(getContext());
		tvKnocking.setId(117);
		tvKnocking.setText("你已下载");
		tvKnocking.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
		tvKnocking.setTextColor(Color.WHITE);
		LayoutParams knockingParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		knockingParams.addRule(RelativeLayout.RIGHT_OF, 116);
		tvKnocking.setLayoutParams(knockingParams);		
		loadedInfoPanel.addView(tvKnocking);
		
		TextView tvPrompting = new TextView(getContext());
		tvPrompting.setId(118);
		tvPrompting.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
		tvPrompting.setTextColor(0xFFFF7400);
		LayoutParams promptingParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		promptingParams.addRule(RelativeLayout.RIGHT_OF, 116);
		promptingParams.addRule(RelativeLayout.BELOW, 117);
		tvPrompting.setLayoutParams(promptingParams);		
		loadedInfoPanel.addView(tvPrompting);

		rl.addView(loadedInfoPanel);
		rl.setTag("tag_loaded_ad");
		
		return rl;
	}

	public void pauseTimer() {
		// Adds the time since the last start to the total and restarts the segment, so a later
		// pause adds only the new gap. For example, starting at 10 000 ms and pausing at 14 000 ms
		// adds 4 000.
		displayedMillis += (int)(System.currentTimeMillis() - displayStartMillis);
		displayStartMillis = System.currentTimeMillis();
		taskScheduler.cancel(new String[] { TaskScheduler.POPUP_TASK });
	}

	public void resumeTimer() {
		// While scheduled is set, resuming waits a fixed second. Otherwise it waits the remaining
		// time, for example 15 000 − 4 000 = 11 000 ms, clamped to 0 once the duration is already
		// used up.
		if (scheduled) {
			scheduleAdvance(1000);
		}
		else {
			displayStartMillis = System.currentTimeMillis(); // reset display time.
			int delay = displayDuration - displayedMillis;
			if (delay <= 0) delay = 0;
			scheduleAdvance(delay);
		}
	}
	
	public void refreshViews() {
		updateViewVisibility();
		secondaryAdView.bind(currentIndex);
		primaryAdView.bind(currentIndex);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		registerScreenReceiver();
		
		AdEvent event = new AdEvent(AdEventType.AD_SCREEN_OPEN.code);
		// Screen-level events pass 0 as the billing mode, while per-ad events pass the ad's own
		// mode.
		AdEventReporter.report(getContext(), event,0);
		attachTimeMillis = System.currentTimeMillis();
		
		startEntryAnimation();
	}
	
	@Override
	public void onClick(View v) {
		// A null current slot makes an ad-id click do nothing.
		AdInfo adInfo = ads.get(currentIndex);
		switch (v.getId()) {
		// These ids record a click for the current ad and move the next task one second out.
		case 107:
		case 108:
		case 110:
		case 111:
			if (adInfo != null) recordAdClick(adInfo);
			break;
		case 113:
			if (activity != null) activity.finish();
			break;
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		refreshViews();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The task is cancelled first so it cannot fire against a detached view.
		taskScheduler.cancel(new String[] { TaskScheduler.POPUP_TASK });
		unregisterScreenReceiver();
		// report display end of the current ad
		AdInfo adInfo = ads.get(currentIndex);
		if (adInfo != null) {
			// The current ad's time is the open segment plus earlier segments, for example 3 000 +
			// 4 000 = 7 000 ms. displayedMillis is then reset, and a negative result is reported
			// as 0.
			long duration = System.currentTimeMillis() - displayStartMillis + displayedMillis;
			displayedMillis = 0;
			AdEvent displayEnd = new AdEvent(AdEventType.AD_DISPLAY_END.code, adInfo.adToken);
			displayEnd.put("duration", Long.valueOf(duration < 0 ? 0 : duration));			
			AdEventReporter.report(getContext(), displayEnd,adInfo.adBillingMode);
		}
		
		// report display end of the other ads
		int adCount = ads.size();
		for (int i = 0; i < adCount; i++) {
			AdInfo ad = ads.get(i);
			// Ads in the other slots report their own stored displayDuration instead of live
			// timing.
			if (ad != null && i != currentIndex)  {
				AdEvent event = new AdEvent(AdEventType.AD_DISPLAY_END.code, ad.adToken);
				event.put("duration", ad.displayDuration < 0 ? 0 : ad.displayDuration);
				AdEventReporter.report(getContext(), event,ad.adBillingMode);
			}
		}
		
		// Send display duration event.
		int duration = (int)(System.currentTimeMillis() - attachTimeMillis);
		AdEvent event = new AdEvent(AdEventType.AD_SCREEN_CLOSED.code);
		event.put("duration", duration < 0 ? 0 : duration);
		AdEventReporter.report(getContext(), event,0);
		
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Ancestor visibility changes also arrive here and are ignored; only changes to this view
		// itself move the timer.
		if (changedView == this) {
			if (visibility == View.VISIBLE) {
				resumeTimer();
			}
			else {
				pauseTimer();
			}
		}

	}
	
	@Override
	public void onWindowVisibilityChanged(int visibility) {
		// The timer pauses only on a change away from VISIBLE. A repeated non-visible callback
		// would otherwise add time spent hidden to displayedMillis.
		int oldVisibility = windowVisibility;
		windowVisibility = visibility;
		if (visibility == View.VISIBLE) {
			resumeTimer();
		}
		else if (oldVisibility == View.VISIBLE){
			pauseTimer();
		}
	}
	
}
