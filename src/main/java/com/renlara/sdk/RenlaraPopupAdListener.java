/*
 * Callback interface a host implements to be told when the popup ad screen closes.
 */
package com.renlara.sdk;

public interface RenlaraPopupAdListener {

	/**
	 * 插屏广告关闭时调用
	 */
	void onClose();
}
