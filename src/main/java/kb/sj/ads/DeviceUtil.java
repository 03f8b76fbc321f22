/*
 * Reads device and app facts: platform level, subscriber ID, the version of an installed
 * non-system package and screen orientation. Each method is a standalone static query on the given
 * Context.
 */
package kb.sj.ads;

import com.p201601.util.StringUtil;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.List;

public class DeviceUtil {
	private final static String TAG = DeviceUtil.class.getName();

	public static int getSdkVersion() {
		int version = 0;
		try {
			// Build.VERSION.SDK is a string, and an unparsable value yields 0.
			version = Integer.valueOf(Build.VERSION.SDK).intValue();
		} catch (NumberFormatException e) {
		}
		return version;
	}
	
	public static final String getImsi(Context context) {
		String imsi;
		imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		// A null subscriber ID, returned when it is unavailable, is normalized to an empty string
		// before logging.
		if (imsi == null) imsi = "";
		Logger.logInfo(TAG, "imsi ==> "+imsi);
		return imsi;
	}
	
	/**
	 * 获取已安装的APP版本.
	 */
	public static String getInstalledVersionName(Context context, String packageName) {
		String version = "";
		try {
			PackageManager pm = context.getPackageManager();

			List<PackageInfo> packages = pm.getInstalledPackages(0);
			for (int i = 0; i < packages.size(); i++) {
				PackageInfo packageInfo = packages.get(i);
				int flags = packageInfo.applicationInfo.flags;// 取得应用的标志位
				// Only non-system packages match, so a system app with the same name yields the
				// empty default. versionName itself may be null.
				if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0 && StringUtil.isEqual(packageName, packageInfo.packageName)){
					return packageInfo.versionName;
				}
			}

		} catch (Exception e) {
			
		}

		// Any failure during the scan also returns the empty string.
		return version;
	}
	
	/**
	 * 是否横屏.
	 */
	public static boolean isLandscape(Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
