/*
 * The same card as PrimaryAdView, with ids 110 and 111 and a 300 by 200 dp size.
 */
package com.renlara.sdk.other;

import android.content.Context;

/**
 * 横幅样式的广告视图 (没有桌面应用时显示)
 */
public class SecondaryAdView extends PrimaryAdView {

	public SecondaryAdView(AdPopupView popupView, Context context) {
		super(popupView, context, 110, 111, 300, 200);
	}
}
