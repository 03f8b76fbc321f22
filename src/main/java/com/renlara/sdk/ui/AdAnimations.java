/*
 * Supplies the popup's animations: a 300 ms scale from 80% to full size, and the platform's
 * fade-in and fade-out.
 */
package com.renlara.sdk.ui;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;

public class AdAnimations {

	public static Animation createEntryAnimation() {
		// Pivots of 0.5 relative to the view itself make the scale grow from the view's centre.
		ScaleAnimation animation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(300);
		return animation;
	}

	public static Animation createInAnimation(Context context) {
		return AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
	}

	public static Animation createOutAnimation(Context context) {
		return AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
	}
}
