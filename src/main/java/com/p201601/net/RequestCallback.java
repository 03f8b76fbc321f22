/*
 * Callback invoked once a request has finished running.
 */
package com.p201601.net;

public interface RequestCallback {
	/**
	 * 执行完毕后回调方法
	 */
	void onComplete();
}
