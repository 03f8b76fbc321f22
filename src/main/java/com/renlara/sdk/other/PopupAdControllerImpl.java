/*
 * Opens the popup ad as its own activity and closes it with a broadcast limited to this app. The
 * back-press setting and the close listener live in static fields, which the popup screen reads
 * through the static accessors. init only starts the config fetch.
 */
package com.renlara.sdk.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renlara.sdk.RenlaraPopupAdListener;
import com.renlara.sdk.ui.PopupAdActivity;

public class PopupAdControllerImpl implements PopupAdController {

	private static boolean closeableOnBackPressd = false;
	private static RenlaraPopupAdListener closeListener;

	@Override
	public void init(Context context) {
		AdConfigManager.getInstance().init(context);
	}

	@Override
	public void open(Context context, RenlaraPopupAdListener listener) {
		// A null listener keeps the one set earlier instead of clearing it.
		if (listener != null) {
			closeListener = listener;
		}
		Intent intent = new Intent(context, PopupAdActivity.class);
		// Starting an activity from a non-activity context needs NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	public void setCloseableOnBackPressd(boolean enabled) {
		closeableOnBackPressd = enabled;
	}

	@Override
	public void setOnCloseListener(RenlaraPopupAdListener listener) {
		closeListener = listener;
	}

	@Override
	public void destroy(Context context) {
		close(context);
		// sendBroadcast returns before delivery, so the listener is already cleared by the time
		// the screen handles the close.
		closeListener = null;
	}

	@Override
	public void close(Context context) {
		// the popup screen's ScreenStateReceiver closes it
		Intent intent = new Intent("com.renlara.popup.action.close");
		// setPackage limits delivery to receivers in this app.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static boolean isCloseableOnBackPressd() {
		return closeableOnBackPressd;
	}

	public static void notifyClosed() {
		// Does nothing when no listener is set.
		if (closeListener != null) {
			closeListener.onClose();
		}
	}
}
