/*
 * Loads an image from the app's assets as a drawable, returning null when the asset cannot be
 * opened or read.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

public class AssetDrawables {

	/** assets 里的图片，失败返回 null */
	public static Drawable load(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			try {
				// decodeStream returns null for data it cannot decode, which still yields a
				// drawable with no bitmap, not null.
				return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
