package com.app.download;

import com.p201601.net.CallRequest;

/**
 * Fetches the sub-app list from the push server for the detail screen's grid.
 */
public class LoadListThread extends Thread {
	private final ActivityDetailHelper helper;

	public LoadListThread(ActivityDetailHelper helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		// The grid refreshes itself, so an empty answer is retried (ActivityDetailHelper.updateSubList).
		helper.updateSubList(CallRequest.requestSubList(helper.activity), true);
	}
}
