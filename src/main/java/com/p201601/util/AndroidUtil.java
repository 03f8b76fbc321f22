package com.p201601.util;

import kb.sj.ads.Logger;
import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.app.download.ClassNameTable;
import kb.sj.config.AdConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidUtil {

    /**
     * 定义一个 有序列表
     */
    private static final ArrayList requiredPermissions =
            new ArrayList();

    /**
     * 有序列表初始化
     */
    static {
        // 初始化要检查的 permission 列表
        requiredPermissions.add(Manifest.permission.INTERNET);
        requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        requiredPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
        requiredPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
    }

    /**
     * dp 转 px，结果直接截断取整
     *
     * @param context
     * @param dip
     * @return
     */
    public static  int dpToPx(Context context, float dip) {
        return (int) (context.getResources().getDisplayMetrics().density * dip);

    }

    /**
     * imsi == itentiySerialNumber  sim卡上的标识号
     * 判断 运营商的类型
     *
     * @param imsi
     * @return
     */
    public static int getOperatorType(final String imsi) {

        int ut = 0;

        if (imsi != null) {
            if (imsi.startsWith("46000") || imsi.startsWith("46002")
                    || imsi.startsWith("46007")) {
                ut = 1;
            } else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
                ut = 2;
            } else if (imsi.startsWith("46003") || imsi.startsWith("46004")
                    || imsi.startsWith("46005") || imsi.startsWith("46099")
                    || imsi.startsWith("46011")) {
                ut = 3;
            }
        }

        return ut;
    }

    /**
     * 创建 分享内容的 intent
     * @param appName
     * @param url
     * @return
     */
    public static Intent createShareIntent(final String appName, final String url) {
        final String shareText = String
                .format(
                        "HI，我刚下载安装了%s，感觉不错，特意推荐给你！下载地址：%s",
                        appName,
                        url);

        final Intent shareIntent = new Intent(
                Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                shareText);
        shareIntent
                .putExtra(Intent.EXTRA_SUBJECT,
                        "Mobile Solution");
        return Intent
                .createChooser(
                        shareIntent,
                        "分享给朋友");
    }

    /**
     * 传入 context 上下文 得到 当前 context的 应用 context的信息 applicationInfo
     *
     * @param context
     * @return
     */
    public static ApplicationInfo getAppInfo(final Context context) {
        ApplicationInfo applicationInfo = null;
        try {
            // 获取 包管理器   packageName 包名
            final PackageManager packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return applicationInfo;
    }

    /**
     * 判断 当前 手机 网络类型
     *
     * @param networkType
     * @return
     */
    public static String getNetworkTypeName(final int networkType) {
        String type = "Unknown";
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                type = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                type = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                type = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                type = "EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                type = "EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                type = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                type = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                type = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                type = "UMTS";
                break;

        }
        return type;
    }

    /**
     * 获取packageName 的 versionName
     *
     * @param context
     * @param packageName
     * @return
     */
    public static String getVersionName(final Context context, final String packageName) {
        String versionName = "1.0.0";
        PackageInfo packageInfo;
        // 获取 packageManager 包的管理器
        final PackageManager packageManager = context.getPackageManager();
        //getPackageInfo（） 获得packageInfo  name
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            return versionName;
        }
        return versionName;
    }


    public static void startReportService(final Context context, int actionId, int adId, int adsId) {


        final Intent it = new Intent(context, ClassNameTable.serviceClass);

        it.putExtra("start_type", 7);

        it.putExtra("actionid", actionId);
        it.putExtra("adid", adId);
        it.putExtra("adsid", adsId);
        context.startService(it);
    }

    public static void showToast(Context context, String message,
                                 int y) {
        if (StringUtil.isEmpty(message)) {
            return;
        }
        final Toast toast = Toast
                .makeText(
                        context,
                        message,
                        Toast.LENGTH_SHORT);

        final TextView tv = new TextView(
                context);
        tv.setBackgroundDrawable(new ColorDrawable(BitmapUtil.getThemeColor()));
        tv.getBackground().setAlpha(200);
        tv.setText(message);
        tv.setTextSize(14);
        tv.setTextColor(Color.WHITE);
        tv.setPadding(6, 6, 6, 6);
        tv.setGravity(Gravity.CENTER);
        final LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.topMargin = 2;
        params.bottomMargin = 2;
        params.leftMargin = 2;
        params.rightMargin = 2;

        tv.setLayoutParams(params);

        // 白色外框
        final LinearLayout layout = new LinearLayout(
                context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.WHITE);
        final LayoutParams lParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lParams.leftMargin = dpToPx(context, 8);
        lParams.rightMargin = dpToPx(context, 8);
        layout.setLayoutParams(lParams);
        layout.addView(tv);
        toast.setGravity(Gravity.CENTER, 0, y);
        toast.setView(layout);
        toast.show();

    }

    public static void launchApp(Context context, String packageName, String className) {
        if (StringUtil.isEmpty(packageName) || StringUtil.isEmpty(className)) {
            Logger.logInfo(
                    "AndroidUtil", "packageName or className is null, so return...");
            return;
        }

        Logger.logInfo("AndroidUtil", "packageName: " + packageName + "   <==>  className: " + className);

        try {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(packageName, className));
            context.startActivity(intent);

        } catch (Exception e) {
            Logger.logException("AndroidUtil", e.toString(), e);
        }
    }

    public static boolean isInitialized() {
        return AdConfig.getAppId() > 0;
    }

    public static boolean checkManifest(final Context context, final Handler handler) {

        // check service
        if (!isServiceDeclared(context, ClassNameTable.serviceClass.getCanonicalName())) {
            String message = "Manifest.xml 未配置service: " + ClassNameTable.serviceClass.getCanonicalName();
            Logger.logInfo("AndroidUtil", message);

            if (handler != null) {
                final Message msg = handler.obtainMessage();
                msg.what = 10037;
                msg.obj = message;
                msg.sendToTarget();
            }

            return false;

        }   // check detail activity
        else if (!isActivityDeclared(context, ClassNameTable.detailActivity.getCanonicalName())) {
            String message = "Manifest.xml 未配置activity: " + ClassNameTable.detailActivity.getCanonicalName();
            Logger.logInfo("AndroidUtil", message);

            if (handler != null) {
                final Message msg = handler.obtainMessage();
                msg.what = 10037;
                msg.obj = message;
                msg.sendToTarget();
            }
            return false;

        }   // check list activity
        else if (!isActivityDeclared(context, ClassNameTable.listActivity.getCanonicalName())) {

            String message = "Manifest.xml 未配置activity: " + ClassNameTable.listActivity.getCanonicalName();
            Logger.logInfo("AndroidUtil", message);

            if (handler != null) {

                final Message msg = handler.obtainMessage();
                msg.what = 10037;
                msg.obj = message;
                msg.sendToTarget();

            }
            return false;

        } else if (!isActivityDeclared(context, ClassNameTable.homeActivity.getCanonicalName())) {
            String message = "Manifest.xml 未配置activity: " + ClassNameTable.homeActivity.getCanonicalName();

            Logger.logInfo("AndroidUtil", message);

            if (handler != null) {

                final Message msg = handler.obtainMessage();
                msg.what = 10037;
                msg.obj = message;
                msg.sendToTarget();

            }
            return false;
        } else {
            for (Object aRequiredPermissions : requiredPermissions) {
                // 新 做 一个 检查的 字符串 变量
                final String permission = (String) aRequiredPermissions;
                if (!hasPermission(context.getApplicationContext(), permission)) {

                    String message = "未配置 permissoin: " + permission;
                    // 打印 该信息
                    Logger.logInfo("AndroidUtil", message);

                    if (handler != null) {
                        final Message msg = handler.obtainMessage();
                        msg.what = 10037;
                        msg.obj = message;
                        msg.sendToTarget();

                    }

                    return false;
                }
            }
            return true;
        }



    }

    public static long getAvailableStorage(String path) {
        final File fp = new File(path);

        if (!fp.exists()) {
            return -1;
        }
        final StatFs statFs = new StatFs(fp.getPath());
        final long bSize = statFs.getBlockSize();
        final long blockNums = statFs.getAvailableBlocks();

        return blockNums * bSize;
    }

    public static String getAppInfoJson(final Context context) {

        //init preference
        AdConfig.init(context);

        JSONObject json = null;
        try {
            json = buildDeviceInfo(context);
            final String packageName = context.getPackageName();

            json.put("ak", AdConfig.getAppKey());
            json.put("channel", AdConfig.getChannel());
            json.put("pg", packageName);
            json.put("sv", "1.4.7");
            json.put(
                    "av",
                    context.getPackageManager()
                            .getPackageInfo(packageName, 0).versionName);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Logger.logException("AndroidUtil", e.toString(), e);
        }
        return json == null ? "" : json.toString();

    }

    public static void installApk(final Context context, final String filePath) {
        final Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public static JSONObject buildDeviceInfo(Context context) throws JSONException {
        //init preference
        AdConfig.init(context);

        // 构建  device_config_info  设备配置信息

        final JSONObject json = new JSONObject();

        json.put("dm", Build.MODEL);

        json.put("dmf", Build.MANUFACTURER);
        json.put("device_brand", Build.BRAND);

        json.put("device_product", Build.PRODUCT);  //eg. sdk

        json.put("cpu_abi", Build.CPU_ABI); // eg. x86

        json.put("ov", Build.VERSION.RELEASE);

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        json.put("network_operator", tm.getNetworkOperatorName());

        json.put("nt", getNetworkTypeName(tm.getNetworkType()));

        json.put("sim_serial", tm.getSimSerialNumber());

        final String imei = tm.getDeviceId();
        final String imsi = tm.getSubscriberId();

        json.put("imei", imei);
        json.put("imsi", imsi);
        json.put("ut", AndroidUtil.getOperatorType(imsi));

        AdConfig.setImei(imei);

        /*
             * 获取屏幕尺寸
			 */
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(dm);

        final int density = dm.densityDpi;
        json.put("ss", dm.widthPixels + "*" + dm.heightPixels);
        json.put("display_density", dm.density);
        json.put("display_dpi", density);

        json.put("locale", getLanguage(context));

        AdConfig.setDensityDpi(density);

        return json;
    }

    public static boolean isTestKey() {
        boolean isTestKey = false;
        try {
            isTestKey = AdConfig.getAppKey().equals("YOUR_APP_KEY");
        } catch (Exception e) {
        }
        return isTestKey;
    }

    /*
    * 判断安装的标志包名
	 */

    public static boolean isPackageInstalled(final Context context, final String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return packageInfo == null ? false : true;
    }

    /*
    * 当前网络是否为 WIFI，是返回 1，否则返回 0
	 */

    public static int isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean connected = false;

        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            connected = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        }

        return connected ? 1 : 0;
    }


    /*
    * 获取安装包名
	 */

    public static String getApkPackageName(Context c, String apkPath) {
        String packageName = "";
        try {
            final PackageManager packageManager = c.getPackageManager();
            final PackageInfo packInfo = packageManager.getPackageArchiveInfo(apkPath,
                    PackageManager.GET_ACTIVITIES);

            if (null != packInfo) {
                packageName = packInfo.applicationInfo.packageName;
            }
        } catch (Exception e) {

            Logger.logException("AndroidUtil", e.toString(), e);
        }

        return packageName;
    }


    /*
    * 根据上下文 判断 类型
	 */



    public static String getNetworkTypeString(Context context) {
        if (context == null)
            return "Unknown";
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return getNetworkTypeName(tm.getNetworkType());
    }


    /*
   * 判断 是否 app 在running 在 前台
	 */

    public static boolean isAppRunningForeground(Context c, String pkg) {
        List<ActivityManager.RunningTaskInfo> taskInfo;
        try {
            final ActivityManager am = (ActivityManager)
                    c.getSystemService(Context.ACTIVITY_SERVICE);

            taskInfo = am.getRunningTasks(100);
            for (ActivityManager.RunningTaskInfo task : taskInfo) {
                if (task.topActivity.getPackageName().equals(pkg)
                        || task.baseActivity.getPackageName().equals(pkg)) {

                    return true;

                }
            }

        } catch (Exception e) {
            return false;
        }

        return false;
    }


    /*
    * 获取 系统 language
	 */


    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }


    /*
    * 判断 app 是否安装
	 */

    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm;
        boolean installed = false;

        if (!StringUtil.isEmpty(packageName)) {
            try {
                pm = context.getPackageManager();
                pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return installed;
    }

    /**
     * 获取 app 的启动 intent
     *
     * @param context
     * @param packageName
     * @return
     */

    public static Intent getLaunchIntent(Context context, String packageName) {

        final PackageManager manager = context.getPackageManager();

        return manager.getLaunchIntentForPackage(packageName);


    }

    // 判断当前 网络状态，

    public static boolean isNetworkConnected(final Context context) {
        final ConnectivityManager cmanager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = cmanager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    // 获取屏幕宽度 (dp)

    public static int getScreenWidthDp(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return (int) (dm.widthPixels / dm.density);
    }

    //  检查 service 是否 在Manifest中注册

    public static boolean isServiceDeclared(Context context, String serviceName) {

        final PackageManager packageManager = context.getPackageManager();
        final ComponentName cn = new ComponentName(context.getPackageName(), serviceName);
        try {
            packageManager.getServiceInfo(cn, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return false;
    }

    public static final String getImsi(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = tm.getSubscriberId();
        if (imsi == null)
            imsi = "";
        Logger.logInfo("AndroidUtil", "imsi" + " ==> " + imsi);

        return imsi;
    }

    //  检查 activity 是否 在Manifest中注册

    public static boolean isActivityDeclared(final Context context, String activityName) {
        final PackageManager packageManager = context.getPackageManager();
        final ComponentName cn = new ComponentName(context.getPackageName(),
                activityName);
        try {
            packageManager.getActivityInfo(cn,
                    PackageManager.GET_META_DATA);

            return true;

        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;

    }

    /*
    *
    *
    * PERMISSION_GRANTED 0  PERMISSION_DENIED -1
	 */

    public static boolean hasPermission(Context context, String permission) {
        if (context == null || TextUtils.isEmpty(permission)) {
            throw new IllegalArgumentException("empty params");
        }

        return context
                .getPackageManager()
                .checkPermission(permission,
                        context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getApkVersionName(Context context, String filePath) {
        PackageInfo packageInfo;

        String versionName = "";

        try {
            final PackageManager packageManager = context.getPackageManager();

            packageInfo = packageManager.getPackageArchiveInfo(filePath,
                    PackageManager.GET_ACTIVITIES);

            if ( packageInfo != null) {
                versionName = packageInfo.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static void scheduleActiveReports(Context c, String pkg) {
        Logger.logInfo("AndroidUtil", "sendRepAppActive method called ...");

        if (!AndroidUtil.hasPermission(c, "android.permission.GET_TASKS")) {
            Logger.logInfo("AndroidUtil", "no permission.GET_TASKS, so returned...");
            return;
        }

        final Timer timer = new Timer();
        for (int i = 0; i < 5; ++i) {
            timer.schedule(new ActiveReportTask(c, pkg), 3000 + 2000 * i);
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
            }
        }, 3000 + 2000 * 5);

    }
}
