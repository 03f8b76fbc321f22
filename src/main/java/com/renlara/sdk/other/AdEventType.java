/*
 * Event kinds sent to the ad server; each code is the number written into the event's "type" key.
 */
package com.renlara.sdk.other;

public enum AdEventType {
	AD_SCREEN_OPEN(1),
	AD_SCREEN_CLOSED(2),
	AD_DISPLAY_START(3),
	AD_DISPLAY_END(4),
	AD_CLICK(5),
	APP_DOWNLOAD_COMPLETED(6),
	APP_INSTALL_OPEN(7);

	public final int code;

	AdEventType(int code) {
		this.code = code;
	}
}
