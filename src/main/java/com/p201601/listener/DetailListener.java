package com.p201601.listener;

/**
 * Told when a file that the detail screen asked for has downloaded, or has failed.
 */
public interface DetailListener {
	void onSucceed(int appId, String url);

	void onFailed(int appId, String url);
}
