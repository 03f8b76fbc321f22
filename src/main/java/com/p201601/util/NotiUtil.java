/*
 * Builds, shows and cancels status-bar notifications for app promotions, downloads in progress and
 * finished downloads. On devices that isSpecialRom matches, notifications use a custom RemoteViews
 * layout. initResIds resolves that layout's ids once into static fields, and hasRequiredViews
 * checks it by view tags; elsewhere, or when the layout is unusable, the platform
 * setLatestEventInfo layout is filled instead. Notification ids and PendingIntent request codes
 * come from notificationId, so showing, replacing and cancelling for one app id and type share a
 * slot. Taps open the home or detail activity, start the download service, or launch the package
 * installer.
 */
package com.p201601.util;

import kb.sj.ads.ApkFileUtil;
import kb.sj.ads.Logger;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.app.download.ClassNameTable;
import com.p201601.app.AppInfo;
import kb.sj.config.AdConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.zip.Adler32;

public class NotiUtil {
	/**
	 * Resource ids of the custom layout and its four views, shared by every builder. Zero means
	 * not yet resolved; once found, they stay set for the life of the process.
	 */
	private static int layoutId = 0, iconId = 0, titleId = 0, timeId = 0,
			contentId = 0;

	private static int notificationId(final Context context, final int id,
			final int type) {
		// Hashes "<package>-<id>" with Adler32 and adds type*100, so ids differ per host package
		// and per kind. Type 1 serves content notifications and launch intents; type 2 serves
		// finished downloads and the download service. Adler32 values span all 32 unsigned bits,
		// so the int cast can go negative, hence the first abs; adding the offset can overflow,
		// hence the second.
		final String value = context.getPackageName() + "-" + id;
		final Adler32 adler = new Adler32();
		adler.update(value.getBytes());
		int newId = (int) adler.getValue();
		if (newId < 0) {
			newId = Math.abs(newId);
		}
		newId += (type * 100);
		if (newId < 0) {
			newId = Math.abs(newId);
		}
		return newId;
	}

	public static Notification buildCustomNotification(final Context context,
			final Notification noti, final PendingIntent contentIntent,
			final String appName, final String appDesc, final int iconResId) {
		try {
			// Ids are resolved lazily here. The custom layout is used only when its id is positive
			// and the inflated layout carries all four tagged views.
			initResIds(context);
			if (layoutId > 0) {
				if (hasRequiredViews(context)) {
					noti.contentIntent = contentIntent;
					RemoteViews customView = new RemoteViews(
							context.getPackageName(), layoutId);
					customView.setImageViewResource(iconId, iconResId);
					customView.setTextViewText(titleId, appName);
					// The description gets a fixed run of trailing spaces appended before it is
					// shown.
					customView.setTextViewText(contentId, appDesc
							+ "                      ");
					customView.setTextViewText(timeId, formatCurrentTime());
					noti.contentView = customView;
				} else {
					noti.setLatestEventInfo(context, appName, appDesc,
							contentIntent);
				}
			} else {
				noti.setLatestEventInfo(context, appName, appDesc,
						contentIntent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Exceptions are printed, and the partly filled notification is still returned.
		return noti;
	}

	public static Notification createDownloadingNotification(
			final Context context, final AppInfo appInfo) {
		Notification noti;
		// On matched devices the custom layout path is taken, and the system download icon is also
		// shown inside the layout.
		if (isSpecialRom()) {
			noti = createDownloadingNotificationWithIcon(context, appInfo,
					android.R.drawable.stat_sys_download);
		} else {
			noti = new Notification(android.R.drawable.stat_sys_download,
					"应用下载", System.currentTimeMillis());
			final PendingIntent pendingIntent = createServicePendingIntent(
					context, appInfo);
			noti.setLatestEventInfo(context, appInfo.getAppName(), "应用下载中…",
					pendingIntent);
		}
		return noti;
	}

	private static Notification createDownloadingNotificationWithIcon(
			final Context context, final AppInfo appInfo, final int resId) {
		// Makes the same layout choice as buildCustomNotification, but a tap starts the download
		// service instead of an activity.
		final Notification noti = new Notification(
				android.R.drawable.stat_sys_download, "应用下载",
				System.currentTimeMillis());
		final PendingIntent pendingIntent = createServicePendingIntent(context,
				appInfo);
		try {
			initResIds(context);
			if (layoutId > 0) {
				if (hasRequiredViews(context)) {
					noti.contentIntent = pendingIntent;
					RemoteViews customView = new RemoteViews(
							context.getPackageName(), layoutId);
					customView.setImageViewResource(iconId, resId);
					customView.setTextViewText(titleId, appInfo.getAppName());
					customView.setTextViewText(contentId, "应用下载中…                      ");
					customView.setTextViewText(timeId, formatCurrentTime());
					noti.contentView = customView;
				} else {
					noti.setLatestEventInfo(context, appInfo.getAppName(),
							"应用下载中…", pendingIntent);
				}
			} else {
				noti.setLatestEventInfo(context, appInfo.getAppName(), "应用下载中…",
						pendingIntent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return noti;
	}

	public static Notification createContentNotification(
			final Context context, final AppInfo adInfo, final Bitmap icon,
			final boolean showTitle) {
		if (isSpecialRom()) {
			return buildContentNotification(context, adInfo, icon, showTitle);
		}
		// Without showTitle the ticker text is empty, while the expanded title still shows the app
		// title.
		final String title = showTitle ? adInfo.getAppTitle() : "";
		final Notification noti = new Notification(
				android.R.drawable.sym_action_email, title,
				System.currentTimeMillis());
		final PendingIntent pendingIntent = createLaunchIntent(context, adInfo,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Display types 2 and 4 make the notification non-clearable. The assignment replaces the
		// whole flags value.
		if (adInfo.getDisplayType() == 2 || adInfo.getDisplayType() == 4) {
			noti.flags = Notification.FLAG_NO_CLEAR;
		}
		noti.setLatestEventInfo(context, adInfo.getAppTitle(),
				adInfo.getDescription(), pendingIntent);
		// Both helpers write into the contentView that setLatestEventInfo created. They put the ad
		// icon, or a stock email icon, into the first ImageView found in that layout.
		if (icon != null) {
			setNotificationBitmap(context, noti, icon);
		} else {
			setNotificationIcon(context, noti,
					android.R.drawable.ic_dialog_email);
		}
		return noti;
	}

	public static PendingIntent getInstallPendingIntent(final Context context,
			final String apkPath, final int id) {
		// The app id is the request code, so each app has its own install PendingIntent, and a
		// repeat call updates the existing one.
		return PendingIntent.getActivity(context,
				id, createInstallIntent(apkPath),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static Intent createInstallIntent(final String apkPath) {
		// NEW_TASK lets the intent start outside an activity, and the package-archive MIME type
		// routes it to the installer.
		final Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setDataAndType(Uri.fromFile(new File(apkPath)),
				"application/vnd.android.package-archive");
		return installIntent;
	}

	private static ImageView findImageView(final View parentView) {
		// Searches depth-first in child order. Returns the view itself if it is an ImageView,
		// otherwise the first ImageView found, or null if there is none.
		ImageView retImageView = null;
		if (parentView instanceof ImageView) {
			retImageView = (ImageView) parentView;
		} else if (parentView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) parentView).getChildCount(); i++) {
				View childView = ((ViewGroup) parentView).getChildAt(i);
				if (childView instanceof ImageView) {
					retImageView = (ImageView) childView;
					break;
				} else if (childView instanceof ViewGroup) {
					retImageView = findImageView(childView);
					if (retImageView != null) {
						break;
					}
				}
			}
		}
		return retImageView;
	}

	private static void notifyWithDefaults(final NotificationManager nm,
			final Notification noti, final boolean withSound,
			final boolean withVibrate, final int notificationId) {
		// When both flags are false, defaults is left unchanged; showNotification, the only
		// caller, always passes false for both.
		if (withSound && withVibrate) {
			noti.defaults = Notification.DEFAULT_SOUND
					| Notification.DEFAULT_VIBRATE;
		} else if (withSound) {
			noti.defaults = Notification.DEFAULT_SOUND;
		} else if (withVibrate) {
			noti.defaults = Notification.DEFAULT_VIBRATE;
		}
		nm.notify(notificationId, noti);
	}

	private static void initResIds(Context context) {
		try {
			// The name-based lookup through CustomRes runs only while layoutId is still 0.
			if (layoutId == 0) {
				String className = "R$layout";
				String[] resNames = new String[] { "f_custom_noti" };
				HashMap<String, Integer> layoutIds = CustomRes.getResIds(
						context, className, resNames);
				if (layoutIds.size() > 0) {
					layoutId = layoutIds.get("f_custom_noti");
				}
				className = "R$id";
				resNames = new String[] { "noti_title", "noti_icon",
						"noti_time", "noti_content" };
				HashMap<String, Integer> ids = CustomRes.getResIds(context,
						className, resNames);
				if (ids.size() > 0) {
					iconId = ids.get("noti_icon");
					titleId = ids.get("noti_title");
					timeId = ids.get("noti_time");
					contentId = ids.get("noti_content");
				}
			}
			// If the lookup found no layout, AdConfig may supply five semicolon-separated ids in
			// the order layout, icon, title, time, content. Any other count is ignored. A
			// non-numeric part throws and is logged, possibly after earlier fields were already
			// set.
			if (layoutId <= 0) {
				AdConfig.init(context);
				String customIds = AdConfig.getCustomResIds();
				if (!StringUtil.isEmpty(customIds)) {
					String[] ids = customIds.split(";");
					if (ids.length == 5) {
						layoutId = Integer.parseInt(ids[0]);
						iconId = Integer.parseInt(ids[1]);
						titleId = Integer.parseInt(ids[2]);
						timeId = Integer.parseInt(ids[3]);
						contentId = Integer.parseInt(ids[4]);
					}
				}
			}
		} catch (Exception ex) {
			Logger.logException("NotiUtil", ex.toString(), ex);
		}
	}

	public static void cancelNotification(final Context context, final int id) {
		if (context != null) {
			// Type 1 matches the id used by showDownloadNotification and by launch intents.
			getNotificationManager(context).cancel(
					notificationId(context, id, 1));
		}
	}

	private static void setNotificationIcon(final Context context,
			final Notification noti, final int iconId) {
		try {
			// Inflates the notification's own layout only to learn the id of its first ImageView,
			// then sets the icon on the RemoteViews under that id. A null contentView or a failed
			// inflate is silently ignored.
			View view = LayoutInflater.from(context).inflate(
					noti.contentView.getLayoutId(), null);
			if (view != null) {
				final ImageView imageView = findImageView(view);
				if (imageView != null) {
					noti.contentView.setImageViewResource(imageView.getId(),
							iconId);
				}
			}
		} catch (Exception ex) {
		}
	}

	public static void showNotification(final Context context,
			final Notification noti, final int appId, final int type) {
		final NotificationManager nm = getNotificationManager(context);
		// Only the id scheme is applied; sound and vibration are not requested.
		final int notificationId = notificationId(context, appId, type);
		notifyWithDefaults(nm, noti, false, false, notificationId);
	}

	private static void setNotificationBitmap(final Context context,
			final Notification noti, final Bitmap bitmap) {
		try {
			View view = LayoutInflater.from(context).inflate(
					noti.contentView.getLayoutId(), null);
			if (view != null) {
				final ImageView imageView = findImageView(view);
				if (imageView != null && bitmap != null) {
					noti.contentView.setImageViewBitmap(imageView.getId(),
							bitmap);
				}
			}
		} catch (Exception ex) {
			Logger.logException("NotiUtil", ex.toString(), ex);
		}
	}

	public static boolean isSpecialRom() {
		// Checks the manufacturer, then the model, device and display strings, and returns true on
		// the first match; blank fields are skipped. Model, device and display checks are
		// case-sensitive substring tests.
		String manufacturer = Build.MANUFACTURER;
		if (!StringUtil.isEmpty(manufacturer)) {
			if (manufacturer.equalsIgnoreCase("Xiaomi")
					|| manufacturer.equalsIgnoreCase("Meizu")) {
				return true;
			}
		}
		String modelName = Build.MODEL;
		if (!StringUtil.isEmpty(modelName)) {
			if (modelName.contains("MI") || modelName.contains("2013022")
					|| modelName.contains("M1") || modelName.contains("Flyme")
					|| modelName.contains("M9") || modelName.contains("MX")) {
				return true;
			}
		}
		String device = Build.DEVICE;
		if (!StringUtil.isEmpty(device)) {
			if (device.contains("mx")) {
				return true;
			}
		}
		String display = Build.DISPLAY;
		if (!StringUtil.isEmpty(display)) {
			if (display.contains("Flyme")) {
				return true;
			}
		}
		return false;
	}

	public static Notification createFinishedNotification(
			final Context context, final AppInfo appInfo) {
		Notification noti = new Notification(
				android.R.drawable.stat_sys_download_done, "下载完成",
				System.currentTimeMillis());
		// The install target is the APK path that ApkFileUtil derives from the app id and the file
		// id.
		final String apkPath = ApkFileUtil.getApkFilePath(appInfo.getAppId(),
				appInfo.getApkFileId());
		final PendingIntent installPi = getInstallPendingIntent(context,
				apkPath, appInfo.getAppId());
		// Unlike content notifications, finished downloads are also non-clearable for display type
		// 6.
		if (appInfo.getDisplayType() == 2 || appInfo.getDisplayType() == 4
				|| appInfo.getDisplayType() == 6) {
			noti.flags = Notification.FLAG_NO_CLEAR;
		}
		if (isSpecialRom()) {
			// The notification's own status icon, the download-done icon, also serves as the image
			// in the custom layout.
			return buildCustomNotification(context, noti, installPi,
					appInfo.getAppName(), "下载完成，请点击安装！", noti.icon);
		} else {
			noti.setLatestEventInfo(context, appInfo.getAppName(),
					"下载完成，请点击安装！", installPi);
			return noti;
		}
	}

	private static Notification buildContentNotification(Context context,
			final AppInfo adInfo, final Bitmap bitmap, final boolean showTitle) {
		final String title = showTitle ? adInfo.getAppTitle() : "";
		final Notification noti = new Notification(
				android.R.drawable.sym_action_email, title,
				System.currentTimeMillis());
		final PendingIntent contentIntent = createLaunchIntent(context, adInfo,
				PendingIntent.FLAG_UPDATE_CURRENT);
		if (adInfo.getDisplayType() == 2 || adInfo.getDisplayType() == 4) {
			noti.flags = Notification.FLAG_NO_CLEAR;
		}
		try {
			// Unlike the other builders, this one's fallback paths also put the ad bitmap or a
			// stock icon into the standard layout's image.
			initResIds(context);
			if (layoutId > 0) {
				if (hasRequiredViews(context)) {
					noti.contentIntent = contentIntent;
					RemoteViews customView = new RemoteViews(
							context.getPackageName(), layoutId);
					customView.setImageViewBitmap(iconId, bitmap);
					customView.setTextViewText(titleId, adInfo.getAppTitle());
					customView.setTextViewText(contentId,
							adInfo.getDescription());
					customView.setTextViewText(timeId, formatCurrentTime());
					noti.contentView = customView;
				} else {
					noti.setLatestEventInfo(context, adInfo.getAppTitle(),
							adInfo.getDescription(), contentIntent);
					if (bitmap != null) {
						setNotificationBitmap(context, noti, bitmap);
					} else {
						setNotificationIcon(context, noti,
								android.R.drawable.ic_dialog_email);
					}
				}
			} else {
				noti.setLatestEventInfo(context, adInfo.getAppTitle(),
						adInfo.getDescription(), contentIntent);
				if (bitmap != null) {
					setNotificationBitmap(context, noti, bitmap);
				} else {
					setNotificationIcon(context, noti,
							android.R.drawable.ic_dialog_email);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return noti;
	}

	private static PendingIntent createLaunchIntent(final Context context,
			final AppInfo appInfo, final int flag) {
		PendingIntent pendingIntent;
		// The request code is the type 1 id, so each app has one launch intent. With
		// FLAG_UPDATE_CURRENT it carries the newest app info JSON in the "appinfo" extra.
		if (appInfo.getAdType() == 2) {
			// ad type 2 opens the home activity, others the detail activity
			Intent intent2 = new Intent(context,
					ClassNameTable.homeActivity);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent2.putExtra("appinfo", AppInfoUtil.adToJson(appInfo)
					.toString());
			pendingIntent = PendingIntent.getActivity(context,
					notificationId(context, appInfo.getAppId(), 1), intent2,
					flag);
		} else {
			Intent intent = new Intent(context,
					ClassNameTable.detailActivity);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("appinfo", AppInfoUtil.adToJson(appInfo)
					.toString());
			pendingIntent = PendingIntent.getActivity(context,
					notificationId(context, appInfo.getAppId(), 1), intent,
					flag);
		}
		return pendingIntent;
	}

	private static String formatCurrentTime() {
		// Formats the current local time as 24-hour hours and minutes, for example 14:05.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
		return simpleDateFormat.format(System.currentTimeMillis());
	}

	public static void cancelFinishedNotification(final Context context,
			final int id) {
		if (context != null) {
			// Cancels only this app's type 2 id.
			getNotificationManager(context).cancel(
					notificationId(context, id, 2));
		}
	}

	private static boolean hasRequiredViews(final Context context) {
		// Inflates the resolved layout and requires all four tagged views. A tagged view of the
		// wrong class throws ClassCastException, which is caught and counts as missing.
		final View view = LayoutInflater.from(context).inflate(layoutId, null);
		if (view != null) {
			try {
				ImageView iconImage = (ImageView) view
						.findViewWithTag("noti_icon_tag");
				TextView titleTxt = (TextView) view
						.findViewWithTag("noti_title_tag");
				TextView contentTxt = (TextView) view
						.findViewWithTag("noti_content_tag");
				TextView timeTxt = (TextView) view
						.findViewWithTag("noti_time_tag");
				if (iconImage != null && titleTxt != null && timeTxt != null
						&& contentTxt != null) {
					return true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	private static NotificationManager getNotificationManager(Context c) {
		return (NotificationManager) c
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static PendingIntent createServicePendingIntent(
			final Context context, final AppInfo appInfo) {
		Intent startIntent = new Intent(context,
				ClassNameTable.serviceClass);
		// The service gets start_type 5 and the app info JSON. The request code is the type 2 id,
		// so each app has one service intent.
		startIntent.putExtra("start_type", 5);
		startIntent.putExtra("appinfo", AppInfoUtil.adToJson(appInfo)
				.toString());
		return PendingIntent.getService(context,
				notificationId(context, appInfo.getAppId(), 2), startIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static void cancelAllNotifications(Context context, int appId) {
		if (context != null) {
			NotificationManager nm = getNotificationManager(context);
			if (nm != null) {
				// Clears both id slots of the app, types 1 and 2.
				nm.cancel(notificationId(context, appId, 1));
				nm.cancel(notificationId(context, appId, 2));
			}
		}
	}

	public static void showDownloadNotification(Context context, AppInfo info) {
		if (info != null) {
			// FLAG_NO_CREATE returns null unless a matching launch intent already exists, and it
			// creates none itself. So nothing is shown for an app whose launch intent was never
			// built.
			PendingIntent pendingIntent = createLaunchIntent(context, info,
					PendingIntent.FLAG_NO_CREATE);
			if (pendingIntent != null) {
				Bitmap bitmap = ImageUtil.loadBitmap(info.getAppId(),
						info.getAppIcon());
				Notification noti = createContentNotification(context, info,
						bitmap, false);
				// For display type 2 this replaces the builder's NO_CLEAR flag with AUTO_CANCEL,
				// so tapping the notification dismisses it.
				if (info.getDisplayType() == 2) {
					noti.flags = Notification.FLAG_AUTO_CANCEL;
				}
				// Type 1 here matches cancelNotification and the request code of the launch
				// intent.
				showNotification(context, noti, info.getAppId(), 1);
			}
		}
	}
}
