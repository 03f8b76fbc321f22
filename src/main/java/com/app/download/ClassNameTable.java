package com.app.download;

/**
 * The SDK's component classes, as the manifest declares them: one service for the whole SDK and
 * its three screens.
 */
public class ClassNameTable {
	public static Class serviceClass = PushService.class;
	public static Class detailActivity = DetailActivity.class;
	public static Class listActivity = ListActivity.class;
	public static Class homeActivity = WebActivity.class;
}
