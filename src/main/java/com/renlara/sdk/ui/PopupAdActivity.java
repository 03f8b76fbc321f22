/*
 * Shows an AdPopupView as its only content, centred and 300dp wide. Back closes the screen only
 * when the controller allows it, and the controller is told when the activity really finishes.
 */
package com.renlara.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.p201601.util.AndroidUtil;
import com.renlara.sdk.other.AdPopupView;
import com.renlara.sdk.other.PopupAdControllerImpl;

/**
 * 插屏广告界面，由 RenlaraPopupAd.open 打开
 */
public class PopupAdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// as wide as the ad views (300dp), in the middle of the screen
		setContentView(new AdPopupView(this, false), new FrameLayout.LayoutParams(
				AndroidUtil.dpToPx(this, 300), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	@Override
	public void onBackPressed() {
		if (PopupAdControllerImpl.isCloseableOnBackPressd()) {
			// Otherwise the back press is ignored and the popup stays.
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing is false when the system destroys the activity to recreate it, e.g. on
		// rotation, so only a real close notifies the controller.
		if (isFinishing()) {
			PopupAdControllerImpl.notifyClosed();
		}
	}
}
