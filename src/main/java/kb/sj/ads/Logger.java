package kb.sj.ads;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;

public class Logger {
	
	public static void logException(String TAG, String msg, Throwable e) {
		Log.e(TAG_PREFIX + TAG, msg, e);
	}

	public static void logWarning(String TAG, String log) {
		Log.w(TAG_PREFIX + TAG, log);
	}
	
	public static void logInfo(String TAG, String log) {
		Log.i(TAG_PREFIX + TAG, log);
	}
	private static String TAG_PREFIX = "sdk_";
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

}
