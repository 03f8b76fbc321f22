package com.app.download;

import android.view.animation.Animation;

/**
 * Back is ignored while a view slides, and allowed again when the slide ends.
 */
public class ViewAnimationListener implements Animation.AnimationListener {
	private final ActivityDetailHelper helper;

	public ViewAnimationListener(ActivityDetailHelper helper) {
		this.helper = helper;
	}

	public void onAnimationStart(Animation animation) {
		helper.canGoBack = false;
	}

	public void onAnimationEnd(Animation animation) {
		helper.canGoBack = true;
	}

	public void onAnimationRepeat(Animation animation) {
	}
}
