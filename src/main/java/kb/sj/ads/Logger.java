package kb.sj.ads;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;

/**
 * Thin wrapper over android.util.Log that prefixes each tag with "sdk_", so logInfo("Foo", msg)
 * logs under "sdk_Foo". The prefix is set at class load, before any call.
 */
public class Logger {
	
	public static void logException(String tag, String msg, Throwable e) {
		Log.e(TAG_PREFIX + tag, msg, e);
	}

	public static void logWarning(String tag, String log) {
		Log.w(TAG_PREFIX + tag, log);
	}
	
	public static void logInfo(String tag, String log) {
		Log.i(TAG_PREFIX + tag, log);
	}
	private static String TAG_PREFIX = "sdk_";
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

}
