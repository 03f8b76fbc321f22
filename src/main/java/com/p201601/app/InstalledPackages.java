/*
 * Collects installed packages other than this app into two semicolon-joined strings, with names in
 * element 0 and version names in element 1, dropping system apps unless showsystem is true.
 */
package com.p201601.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Lists the installed packages in this device
 * 
 */
public class InstalledPackages {
	public static String[] listInstalledPackages(Context context, boolean showsystem) {
		String[] packagesBuf = new String[2];
		StringBuffer packages = new StringBuffer();
		StringBuffer versions = new StringBuffer();
		PackageManager pm = context.getPackageManager();
		List packageList = pm.getInstalledPackages(0);
		for (int i = 0; i < packageList.size(); i++) {
			PackageInfo pi = (PackageInfo) packageList.get(i);
			if (showsystem || (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				if(!pi.packageName.equals(context.getPackageName())){
					// Both buffers get a separator before each entry except the first, keeping
					// positions aligned: two packages give a;b and 1.0;2.0.
					if (packages.length() > 0) {
						packages.append(";");
						versions.append(";");
					}
					packages.append(pi.packageName);
					versions.append(pi.versionName);
				}

			}
		}
		packagesBuf[0] = packages.toString();
		packagesBuf[1] = versions.toString();
		return packagesBuf;
	}
}
