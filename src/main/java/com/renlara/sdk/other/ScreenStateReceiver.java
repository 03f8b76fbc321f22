/*
 * Sends three broadcasts to one popup view: the close action finishes the popup's activity, screen
 * off pauses its timer and the user unlocking the device resumes it.
 */
package com.renlara.sdk.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlara.sdk.ui.PopupAdActivity;

public class ScreenStateReceiver extends BroadcastReceiver {

	private final AdPopupView popupView;

	public ScreenStateReceiver(AdPopupView popupView) {
		this.popupView = popupView;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.renlara.popup.action.close".equals(action)) {
			// RenlaraPopupAd.close: only the popup screen closes, not a host of the popup view
			if (popupView.activity instanceof PopupAdActivity) {
				popupView.activity.finish();
			}
		}
		else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			popupView.pauseTimer();
		}
		else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			// Resumes on ACTION_USER_PRESENT rather than on screen on, so the timer stays paused
			// while the lock screen is showing.
			popupView.resumeTimer();
		}
	}
}
