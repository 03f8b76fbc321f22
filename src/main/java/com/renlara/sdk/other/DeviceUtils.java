/*
 * Small device helpers: launching an app, short toasts, checking for a home screen app and reading
 * the screen width.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

public class DeviceUtils {

	public static void launchApp(Context context, String packageName) {
		// Precondition: the package must be installed with a launcher activity, as
		// getLaunchIntentForPackage returns null otherwise.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// NEW_TASK lets a non-activity context start the activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** 是否装有桌面 (HOME) 应用 */
	public static boolean hasInstalledHome(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/** 屏幕宽度 (px) */
	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		// The width follows the current orientation, so it changes when the device rotates.
		return dm.widthPixels;
	}
}
