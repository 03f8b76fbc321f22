/*
 * Every accessor opens preferences through the stored context, so init must run before any other
 * call. Each write commits synchronously. The requesting and reporting flags live only in memory,
 * while shown, icon and reported marks are per-id keys with a prefix in the settings file.
 */
package kb.sj.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's one settings store. Settings live in one preferences file and the ad pool (ad id ->
 * ad JSON) in another, so that getAllAds returns the ads alone. init keeps the application context
 * for the calls that take none.
 */
public class AdConfig {
	private static final String PREFS = "kb_sj_config";
	private static final String POOL = "kb_sj_ads";
	private static Context context;
	/** In-flight flags: true while that work runs in this process, so they end with it. */
	private static volatile boolean requesting;
	private static volatile boolean reporting;

	public static void init(Context ctx) {
		if (ctx != null) {
			// The application context is kept when there is one, so this static field does not
			// hold on to a passed activity.
			context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		}
	}

	public static Context getContext() {
		return context;
	}

	private static SharedPreferences prefs() {
		// Both files are opened in private mode, so only this app can read them.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static SharedPreferences pool() {
		return context.getSharedPreferences(POOL, Context.MODE_PRIVATE);
	}

	private static String getString(String key, String def) {
		return prefs().getString(key, def);
	}

	private static void putString(String key, String value) {
		// commit blocks until the value is written, so callers wait on storage.
		prefs().edit().putString(key, value).commit();
	}

	private static boolean getBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	private static void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	private static int getInt(String key, int def) {
		return prefs().getInt(key, def);
	}

	private static void putInt(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	private static void putLong(String key, long value) {
		prefs().edit().putLong(key, value).commit();
	}

	// ---- registration ----

	public static String getAppKey() {
		return getString("app_key", "");
	}

	public static void setAppKey(String appKey) {
		putString("app_key", appKey);
	}

	public static String getChannel() {
		return getString("channel", "");
	}

	public static void setChannel(String channel) {
		putString("channel", channel);
	}

	/** The app id the push server assigned at registration; 0 while unregistered. */
	public static int getAppId() {
		return getInt("app_id", 0);
	}

	public static void setAppId(int appId) {
		putInt("app_id", appId);
	}

	public static void setRegisterMode(int mode) {
		putInt("register_mode", mode);
	}

	public static void setRunMode(int mode) {
		putInt("run_mode", mode);
	}

	public static void setRegistered(boolean registered) {
		putBoolean("registered", registered);
	}

	public static void setUpgradeEnabled(boolean enabled) {
		putBoolean("upgrade", enabled);
	}

	public static void setAdOnlyMode(boolean adOnly) {
		putBoolean("ad_only", adOnly);
	}

	public static void setAutoRegister(boolean autoRegister) {
		putBoolean("auto_register", autoRegister);
	}

	public static boolean isAutoRegister() {
		// Defaults to true, so auto registration stays on until it is set off.
		return getBoolean("auto_register", true);
	}

	public static void setStarted(boolean started) {
		putBoolean("started", started);
	}

	// ---- the server's config ----

	public static void saveServerConfig(JSONObject cfg) {
		// Each flag is true when its value is 1; "ad" defaults to enabled when missing, the others
		// to off, and all five values go in one commit.
		prefs().edit().putBoolean("ad", cfg.optInt("ad", 1) == 1)
				.putBoolean("pause", cfg.optInt("pause") == 1)
				.putBoolean("window", cfg.optInt("window") == 1)
				.putBoolean("full", cfg.optInt("full") == 1)
				.putBoolean("config_loaded", true).commit();
	}

	public static boolean isConfigLoaded() {
		return getBoolean("config_loaded", false);
	}

	public static void setConfigChecked(boolean checked) {
		putBoolean("config_checked", checked);
	}

	public static boolean isAdEnabled() {
		return getBoolean("ad", true);
	}

	public static boolean isAdPaused() {
		return getBoolean("pause", false);
	}

	public static boolean isAdDisabled() {
		return !isAdEnabled();
	}

	public static boolean isWindowMode() {
		return getBoolean("window", false);
	}

	public static boolean isFullScreen() {
		return getBoolean("full", false);
	}

	public static boolean isRequesting() {
		return requesting;
	}

	public static void setRequesting(boolean requesting) {
		AdConfig.requesting = requesting;
	}

	// ---- the ad pool ----

	public static String getValue(String key, String def) {
		// Reads from the pool file, not the settings file, with the ad id as key.
		return pool().getString(key, def);
	}

	public static void putValue(String key, String value) {
		pool().edit().putString(key, value).commit();
	}

	public static Map getAllAds() {
		// Returns every pool entry; settings never show up here because they live in the other
		// file.
		return pool().getAll();
	}

	public static void removeAd(String id) {
		pool().edit().remove(id).commit();
	}

	/** Empties the pool and forgets which ads were shown. */
	public static void clearLocalAds() {
		// Clears every pool ad, then removes the shown_ marks from the settings file in a single
		// commit.
		pool().edit().clear().commit();
		SharedPreferences.Editor e = prefs().edit();
		// Removals go through the editor and take effect on commit after the loop, so the key set
		// being iterated does not change.
		for (String key : prefs().getAll().keySet()) {
			if (key.startsWith("shown_")) e.remove(key);
		}
		e.commit();
	}

	public static boolean isAdShown(String id) {
		// A missing mark counts as not shown.
		return getBoolean("shown_" + id, false);
	}

	public static void setAdShown(String id) {
		putBoolean("shown_" + id, true);
	}

	/** A failed ad counts as shown, so that the next pick passes it over. */
	public static void recordFailedAd(String id) {
		setAdShown(id);
	}

	public static void markIconLoaded(int adId) {
		putBoolean("icon_" + adId, true);
	}

	public static boolean isIconLoaded(int adId) {
		return getBoolean("icon_" + adId, false);
	}

	public static void setNoIconPage(String page) {
		putString("no_icon_pg", page);
	}

	public static void setNoIconMa(String ma) {
		putString("no_icon_ma", ma);
	}

	public static void setNoIconUrl(String url) {
		putString("no_icon_u", url);
	}

	public static void setNoIconTime(long time) {
		// Stored as a long; saveConfig's int argument is widened.
		putLong("no_icon_t", time);
	}

	public static void setReporting(boolean reporting) {
		AdConfig.reporting = reporting;
	}

	public static boolean isReporting() {
		return reporting;
	}

	public static void setScreenOff(boolean off) {
		putBoolean("screen_off", off);
	}

	public static boolean isScreenOff() {
		return getBoolean("screen_off", false);
	}

	// ---- the push side ----

	/** "layout;icon;title;time;content" ids, when the app gives its own notification layout. */
	public static String getCustomResIds() {
		return getString("custom_res_ids", "");
	}

	public static int getDensityDpi() {
		// Uses 240 dpi until a density has been saved.
		return getInt("density_dpi", 240);
	}

	public static void setDensityDpi(int dpi) {
		putInt("density_dpi", dpi);
	}

	public static int getThemeColor() {
		return getInt("theme_color", 0x1E88E5);
	}

	public static void setThemeColor(int color) {
		putInt("theme_color", color);
	}

	public static void setTestMode(boolean testMode) {
		putBoolean("test_mode", testMode);
	}

	public static boolean isTestMode() {
		return getBoolean("test_mode", false);
	}

	public static void markAdReported(String appId) {
		putBoolean("reported_" + appId, true);
	}


	/** Records when the last request was answered, from which the next request is spaced. */
	public static void recordTwiceSpaceTime() {
		// Stores the current wall-clock time in milliseconds.
		putLong("space_time", System.currentTimeMillis());
	}

	public static void saveAdInfo(String appId, String json) {
		// Stored per app id; getAdInfo returns "" when nothing has been saved.
		putString("push_ad_" + appId, json);
	}

	public static String getAdInfo(String appId) {
		return getString("push_ad_" + appId, "");
	}

	public static void setActiveAppId(String appId) {
		putString("active_app_id", appId);
	}

	public static void setImei(String imei) {
		putString("imei", imei);
	}

	public static void setNewestServerTime(long time) {
		putLong("server_time", time);
	}

	public static void setRequestAvailable(boolean available) {
		putBoolean("request_available", available);
	}


	/** Counts the answers that had nothing new; a false argument adds one, true resets. */
	public static void updateReceiveOverCount(boolean reset) {
		// Starting from 2, a false argument stores 3; a missing value counts as 0.
		putInt("receive_over", reset ? 0 : getInt("receive_over", 0) + 1);
	}
}
