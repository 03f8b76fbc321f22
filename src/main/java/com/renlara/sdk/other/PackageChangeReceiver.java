/*
 * Handles package broadcasts plus two SDK actions by stripping the package scheme from the intent
 * data and dispatching to the package, download and install managers. Install and replace both
 * notify the package manager and record the package; install marks the download as installed,
 * while replace restores a pending ad. Removal holds the ad as pending. The state-change action
 * installs or launches only when this app sent it, and removes only when another app did; the
 * clear-notice action shows the ready notification again.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class PackageChangeReceiver implements IntentHandler {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Data strings look like package:com.example.app, and dropping the 8-character scheme
            // leaves com.example.app.
            String pkgName = intent.getDataString().substring("package:".length());
            // The install manager is initialized lazily so it has its state before any branch
            // below adds or removes a package.
            if (!AppInstallManager.getInstance().isInitialized()) {
                AppInstallManager.getInstance().init(context);
            }

            // An empty package name skips every branch.
            if (!TextUtils.isEmpty(pkgName)) {
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    AppPackageManager.getInstance().onPackageAdded(context, pkgName);
                    AdDownloadManager.getInstance().markAsInstalled(context, pkgName);
                    AppInstallManager.getInstance().addPackage(context, pkgName);
                }
                else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    AppPackageManager.getInstance().onPackageAdded(context, pkgName);
                    AdDownloadManager.getInstance().restorePendingAd(context, pkgName);
                    AppInstallManager.getInstance().addPackage(context, pkgName);
                }
                else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    AdDownloadManager.getInstance().holdAsPendingAd(context, pkgName);
                    AppPackageManager.getInstance().onPackageRemoved(context, pkgName);
                }
                else if ("com.renlara.sdk.action.STATE_CHANGE".equals(action)) {
                    String type = intent.getStringExtra("com.renlara.extra.receive.action.type");
                    String senderPackageName = intent.getStringExtra("com.renlara.extra.sender.packagename");
                    if ("com.renlara.extra.install.app".equals(type)) {
                        // Only a broadcast whose sender extra matches this app's own package
                        // triggers install or launch.
                        if (context.getPackageName().equals(senderPackageName)) {
                            AdDownloadManager.getInstance().installOrLaunchApp(context, pkgName);
                        }
                    }
                    else if ("com.renlara.extra.remove.app".equals(type)) {
                        // only removals announced by another app
                        if (!context.getPackageName().equals(senderPackageName)) {
                            // A missing sender extra counts as another app, because equals against
                            // null is false.
                            AppInstallManager.getInstance().removePackage(context, pkgName);
                        }
                    }
                }
                else if ("com.renlara.sdk.action.CLEAR_NOTICE".equals(action)) {
                    AdDownloadManager.getInstance().showReadyNotificationByPackage(context, pkgName);
                }
            }
        }
    }
}
