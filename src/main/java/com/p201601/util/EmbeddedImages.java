package com.p201601.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import kb.sj.config.AdConfig;

/**
 * Images the SDK ships as drawable resources.
 */
public class EmbeddedImages {
	/**
	 * Decodes the drawable through the context that AdConfig.init kept; null before init.
	 */
	public static Bitmap loadIcon(int resId) {
		if (AdConfig.getContext() == null) {
			return null;
		}
		return BitmapFactory.decodeResource(AdConfig.getContext().getResources(), resId);
	}
}
