package kb.sj.ads;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;

public class Logger {
	
	public static void logException(String TAG, String msg, Throwable e) {

	}

	public static void logWarning(String TAG, String log) {
	}
	
	public static void logInfo(String TAG, String log) {
	}
	private static String TAG_PREFIX = "sdk_";
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

}
