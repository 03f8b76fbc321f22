/*
 * Tracks downloaded ad apps in a history list and handles what follows a download: reporting
 * events, installing or queuing the APK, and posting notifications. A single shared instance holds
 * the list, and HistoryStore saves it under a fixed key after adds, removals and markAsInstalled.
 * onDownloadFinished is the entry point after a download, and it shares installAd with
 * installOrLaunchApp. holdAsPendingAd takes one ad out of the history, and restorePendingAd puts
 * it back with state 5. AppInstallManager keeps a separate list that several lookups use instead
 * of the history.
 */
package com.renlara.sdk.other;

import com.p201601.util.AndroidUtil;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.renlara.sdk.receiver.RenlaraStateReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdDownloadManager
{
  private static AdDownloadManager instance;
  private List<AdInfo> downloadingAds = new ArrayList();
  private AdInfo pendingAd;
  /**
   * findAdByPackage searches only this list. Adds and removals go through addToHistory or
   * removeFromHistory, which lock on it.
   */
  private List<AdInfo> adHistory = new ArrayList();
  private HistoryStore history = new HistoryStore();

  private AdDownloadManager() {}

  public static synchronized AdDownloadManager getInstance() {
    if (instance == null)
      instance = new AdDownloadManager();
    return instance;
  }

  /**
   * Re-adds the ad that holdAsPendingAd last stored, with state 5, the same value markAsInstalled
   * sets. Nothing happens if no ad was held.
   */
  public void restorePendingAd(Context context, String packageName)
  {
    if (this.pendingAd != null) {
      this.pendingAd.state = 5;
      addToHistory(context, this.pendingAd);
    }
  }

  /**
   * Only ads already in the history can be held; the ad gets state 0 and leaves the list until
   * restorePendingAd adds it back.
   */
  public void holdAsPendingAd(Context context, String packageName) {
    AdInfo ad = findAdByPackage(packageName);
    if (ad != null) {
      ad.state = 0;
      this.pendingAd = ad;
      removeFromHistory(context, ad);
    }
  }

  /**
   * AppInstallManager's record wins and leads to installAd. Otherwise the app is launched if the
   * package lookup finds it, else a toast is shown.
   */
  public void installOrLaunchApp(Context context, String packageName)
  {
    AdInfo ad = AppInstallManager.getInstance().findAdByPackage(packageName);
    if (ad != null) {
      installAd(context, ad);
    } else if (AppPackageManager.getInstance().findInstalledApp(context, packageName) != null) {
      try {
        DeviceUtils.launchApp(context, packageName);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      DeviceUtils.showToast(context, "找不到已安装的应用程序。");
    }
  }

  /**
   * Changes the state in place and saves the list; a package that is not in the history is
   * ignored.
   */
  public void markAsInstalled(Context context, String packageName)
  {
    AdInfo ad = findAdByPackage(packageName);
    if (ad != null) {
      ad.state = 5;
      saveHistory(context);
    }
  }

  public void showReadyNotificationByPackage(Context context, String packageName) {
    AdInfo ad = AppInstallManager.getInstance().findAdByPackage(packageName);
    if (ad != null)
      showReadyNotification(context, ad);
  }

  void showDownloadCompleteNotification(Context context, AdInfo ad)
  {
    try {
      // The notification id is appPackageName.hashCode(), so a null package name ends here without
      // a notice.
      if ((ad == null) || (ad.appPackageName == null))
        return;
      String appName = ad.appName;

      String tickerText = appName + "下载完成！";
      String contentText = "下载完成，点击即可安装！";

      Notification n = new Notification();
      n.icon = android.R.drawable.stat_sys_download_done;
      n.defaults = Notification.DEFAULT_SOUND;
      n.flags = Notification.FLAG_AUTO_CANCEL;
      n.tickerText = tickerText;
      // Tapping the notice broadcasts STATE_CHANGE with the install type for this package.
      // Dismissing it sends CLEAR_NOTICE to RenlaraStateReceiver.
      n.setLatestEventInfo(context, appName, contentText, createInstallPendingIntent(context, ad.appPackageName));
      Bitmap b = ImageLoader.getInstance().loadBitmap(ad.appIconUrl, false);
      if (b != null) {
        n.contentView.setImageViewBitmap(android.R.id.icon, b);
      }
      n.deleteIntent = createClearNoticeIntent(context, ad.appPackageName);

      NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Each package has one id, so this replaces any earlier notice for the same package,
      // including the ready notice.
      nm.cancel(ad.appPackageName.hashCode());
      nm.notify(ad.appPackageName.hashCode(), n);
    } catch (Exception e) {
      Log.w("notify:", "warn:", e);
    }
  }

  private void showReadyNotification(Context context, AdInfo ad)
  {
    try {
      String appName = ad.appName;

      String tickerText = "[" + appName + "]已经准备好了。";

      String contentText = "下载多辛苦，不装好可惜!";

      Notification n = new Notification();
      n.icon = android.R.drawable.stat_sys_download_done;
      n.tickerText = tickerText;
      n.setLatestEventInfo(context, appName, contentText, createInstallPendingIntent(context, ad.appPackageName));

      Bitmap b = ImageLoader.getInstance().loadBitmap(ad.appIconUrl, false);
      if (b != null) {
        n.contentView.setImageViewBitmap(android.R.id.icon, b);
      }

      NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      // This uses the same id as the completion notice, so it replaces that notice. Unlike it,
      // this one has no sound, auto-cancel or delete intent.
      nm.notify(ad.appPackageName.hashCode(), n);
    } catch (Exception e) {
      Log.w("notify:", "warn:", e);
    }
  }

  private void reportDownloadCompleted(Context context, AdInfo ad) {
    if (ad != null) {
      AdEvent event = new AdEvent(AdEventType.APP_DOWNLOAD_COMPLETED.code, ad.adToken);

      // The event is built from the event code and the ad token; the billing mode goes to report
      // as a separate int.
      AdEventReporter.report(context, event, ad.adBillingMode.intValue());
    }
  }

  private void reportInstallOpen(Context context, AdInfo ad) {
    if (ad != null) {
      AdEvent event = new AdEvent(AdEventType.APP_INSTALL_OPEN.code, ad.adToken);

      AdEventReporter.report(context, event, ad.adBillingMode.intValue());
    }
  }

  private PendingIntent createClearNoticeIntent(Context context, String packageName) {
    Intent intent = new Intent(context, RenlaraStateReceiver.class);
    intent.setAction("com.renlara.sdk.action.CLEAR_NOTICE");
    intent.setData(Uri.parse("package:" + packageName));

    // Each package gets its own PendingIntent despite request code 0, because intents that differ
    // in their data Uri do not match as equal.
    return PendingIntent.getBroadcast(context, 0, intent, 1);
  }

  private PendingIntent createInstallPendingIntent(Context context, String packageName) {
    Intent intent = new Intent("com.renlara.sdk.action.STATE_CHANGE");
    intent.setData(Uri.parse("package:" + packageName));
    intent.putExtra("com.renlara.extra.receive.action.type", "com.renlara.extra.install.app");
    intent.putExtra("com.renlara.extra.sender.packagename", context.getPackageName());

    return PendingIntent.getBroadcast(context, 0, intent, 1);
  }

  private void addToHistory(Context context, AdInfo ad) {
    synchronized (this.adHistory) {
      this.adHistory.add(ad);
      saveHistory(context);
    }
  }

  private void removeFromHistory(Context context, AdInfo ad) {
    synchronized (this.adHistory) {
      if (this.adHistory.remove(ad))
        saveHistory(context);
    }
  }

  private void saveHistory(Context context) {
    this.history.save(context, "com.renlara.popup.key.ads.history", this.adHistory);
  }

  /**
   * Does a linear scan and returns the first match. TextUtils.equals treats two nulls as equal, so
   * a null name matches an ad with a null package name.
   */
  private AdInfo findAdByPackage(String packageName) {
    if (this.adHistory != null) {
      Iterator<AdInfo> i = this.adHistory.iterator();

      while (i.hasNext()) {
        AdInfo ad = i.next();

        if (TextUtils.equals(ad.appPackageName, packageName)) {
          return ad;
        }
      }
    }

    return null;
  }

  private boolean hasLocalFile(AdInfo ad) {
    boolean hasFile = false;
    boolean wasDownloadSucceed = !TextUtils.isEmpty(ad.filePath);

    if (wasDownloadSucceed) {
      hasFile = new File(ad.filePath).exists();
    }

    // An empty or null filePath counts as never downloaded; otherwise the result is whether the
    // file still exists.
    return wasDownloadSucceed ? hasFile : false;
  }

  private void installAd(Context context, AdInfo ad) {
    if (hasLocalFile(ad)) {
      reportInstallOpen(context, ad);

      AndroidUtil.installApk(context, ad.filePath);

      // After the install starts, the ad is recorded as pending in AppInstallManager and a
      // remove-app STATE_CHANGE broadcast goes out for its package.
      AppInstallManager.getInstance().markPending(context, ad);

      Intent intent = new Intent("com.renlara.sdk.action.STATE_CHANGE");
      intent.setData(Uri.parse("package:" + ad.appPackageName));
      intent.putExtra("com.renlara.extra.receive.action.type", "com.renlara.extra.remove.app");
      intent.putExtra("com.renlara.extra.sender.packagename", context.getPackageName());

      context.sendBroadcast(intent);
    } else {
      // When the file is gone, the ad leaves both AppInstallManager and the history, and its state
      // returns to 0.
      DeviceUtils.showToast(context, "找不到本地安装文件，请重新下载吧");
      AppInstallManager.getInstance().removeByPackage(context, ad.appPackageName);
      removeFromHistory(context, ad);
      ad.state = 0;
    }
  }

  void onDownloadFinished(Context context, AdInfo ad) {
    if (ad != null) {
      reportDownloadCompleted(context, ad);

      // An autoInstall value of 1 installs at once; any other value only queues the ad as pending.
      // The completion notice follows in both cases, even when installAd found no file.
      if (ad.autoInstall == 1) {
        installAd(context, ad);
      } else {
        AppInstallManager.getInstance().markPending(context, ad);
      }
      showDownloadCompleteNotification(context, ad);
    }
  }
}
