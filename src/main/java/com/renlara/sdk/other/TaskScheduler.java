/*
 * Runs the popup's ad rotation. A "com.renlara.popup.task" run for an index loads that ad and its
 * image on a background thread. Back on the main thread it trims the view's ad list, shows the ad
 * and restarts the view's timer. A run for the index already shown moves on to the next index,
 * wrapping round. The loading flag drops runs while a load is in flight, and shownIndex, -1 while
 * nothing is shown, tells a new ad from a repeat.
 */
package com.renlara.sdk.other;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.List;

/**
 * 插屏的任务 "com.renlara.popup.task" (参数: 广告位置)：取得该位置的广告及其图片 (后台)，
 * 视图在屏幕上时显示它并开始计时；计时到了再执行时换到下一个广告。
 */
public class TaskScheduler {

	static final String POPUP_TASK = "com.renlara.popup.task";

	private final AdPopupView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int shownIndex = -1;
	private boolean loading;

	public TaskScheduler(final AdPopupView view) {
		this.view = view;
		// ads are shown only while the view is on screen: start when it gets there
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				// Starts only when nothing is shown yet, so reattaching with an ad on screen keeps
				// that ad.
				if (shownIndex < 0) run(POPUP_TASK, new Object[] { Integer.valueOf(view.currentIndex) });
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
			}
		});
	}

	public void post(String key, Object[] args) {
		run(key, args);
	}

	public void postDelayed(int delay, final String key, final Object[] args) {
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				TaskScheduler.this.run(key, args);
			}
		}, key.intern(), SystemClock.uptimeMillis() + delay);
	}

	public void cancel(String[] keys) {
		for (String key : keys) {
			handler.removeCallbacksAndMessages(key.intern());
		}
	}

	private void run(String key, Object[] args) {
		// Any other key is ignored, and a run that arrives during a load is dropped rather than
		// queued.
		if (!POPUP_TASK.equals(key) || loading) return;
		final int index = ((Integer) args[0]).intValue();
		if (index == shownIndex) {
			showNext(index);
			return;
		}
		loading = true;
		new Thread("renlara-popup-task") {
			@Override
			public void run() {
				List<AdInfo> list = AdConfigManager.getInstance().getAds();
				// count is the shorter of the two lists, so the trim in show never grows the
				// view's list; with 5 configured ads and 3 slots, count is 3 and index 3 gets no
				// ad.
				final int count = list == null ? 0 : Math.min(list.size(), view.ads.size());
				final AdInfo ad = index < count ? list.get(index) : null;
				if (ad != null) {
					// The image is fetched here on the background thread, before the main thread
					// shows the ad.
					ImageLoader.getInstance().loadBitmap(ad.imageUrl, true);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Cleared before show, so the next run is accepted even when show returns
						// early.
						loading = false;
						show(index, ad, count);
					}
				});
			}
		}.start();
	}

	private void show(int index, AdInfo ad, int count) {
		if (!view.isAttachedToWindow()) return; // loaded ahead: shown once the view is on screen
		if (ad == null) {
			// nothing to show yet: the loading view stays, the timer tries again
			view.restartTimer();
			return;
		}
		// Cuts the view's list down to count entries, e.g. from 4 to 3, dropping slots the config
		// no longer fills.
		while (view.ads.size() > count) {
			view.ads.remove(view.ads.size() - 1);
		}
		// A slot that already holds an ad keeps it; only an empty slot takes the freshly loaded
		// one.
		if (view.ads.get(index) == null) {
			view.ads.set(index, ad);
		}
		view.currentIndex = index;
		shownIndex = index;
		view.setDisplayDuration(AdConfigManager.getInstance().getPopupConfig().displayDuration);
		view.showAdAt(index);
		view.restartTimer();
	}

	private void showNext(int index) {
		if (view.scheduled) {
			// after a click: show the current ad again
			view.scheduled = false;
			view.refreshViews();
			view.restartTimer();
			return;
		}
		AdInfo ad = view.ads.get(index);
		if (ad != null) {
			// Adds the time since display started plus the earlier displayedMillis; an ad started
			// 4000 ms ago with 2000 ms from before gains 6000 ms.
			ad.displayDuration += System.currentTimeMillis() - view.displayStartMillis + view.displayedMillis;
		}
		shownIndex = -1;
		// Resetting shownIndex makes run load the next index instead of repeating; with 3 ads,
		// index 2 wraps to 0.
		run(POPUP_TASK, new Object[] { Integer.valueOf((index + 1) % view.ads.size()) });
	}
}
