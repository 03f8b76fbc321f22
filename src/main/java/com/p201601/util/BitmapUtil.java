/*
 * Turns image files and embedded icons into bitmaps and density-scaled drawables, and splits the
 * configured theme color into its channels. The drawable helpers call AdConfig.init with the given
 * context before reading the screen density from it. Decoding and scaling failures are caught and
 * end in a null result rather than an exception.
 */
package com.p201601.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import kb.sj.config.AdConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

	public static Bitmap decodeBitmapFile(String filePath,
			BitmapFactory.Options options) {
		// Returns null for a blank path, a missing file or any decode failure. With options it
		// decodes by path; otherwise it decodes from the opened stream, which the finally block
		// closes.
		Bitmap bitmap = null;
		if (!StringUtil.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.exists()) {
				InputStream is = null;
				try {
					is = new FileInputStream(file);
					if (options != null) {
						bitmap = BitmapFactory.decodeFile(filePath, options);
					} else {
						bitmap = BitmapFactory.decodeStream(is);
					}
				} catch (Exception ex) {
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		return bitmap;
	}

	public static Drawable loadDrawable(Context context, int imageId) {
		try {
			AdConfig.init(context);
			final Bitmap bitmap = EmbeddedImages.loadIcon(imageId);
			if (bitmap != null) {
				final BitmapDrawable drawable = new BitmapDrawable(bitmap);
				int densityDpi = AdConfig.getDensityDpi();
				// Target density is densityDpi squared over 400, so a 320 dpi screen gives
				// 320*320/400 = 256.
				drawable.setTargetDensity((int) (densityDpi * 1.0f / 400.0f * densityDpi));
				return drawable;
			}
		} catch (Exception ex) {
		}
		return null;
	}

	public static Drawable bitmapToDrawable(Context context, Bitmap bitmap) {
		AdConfig.init(context);
		BitmapDrawable drawable = null;
		try {
			// Marking the bitmap as 240 dpi pairs with a target of densityDpi squared over 240; at
			// 320 dpi that is 426. A null bitmap fails here and yields null.
			bitmap.setDensity(240);
			drawable = new BitmapDrawable(bitmap);
			int densityDpi = AdConfig.getDensityDpi();
			drawable.setTargetDensity((int) (densityDpi * 1.0f / 240.0f * densityDpi));
		} catch (Exception ex) {
			drawable = null;
		}
		return drawable;
	}

	public static int[] getThemeColorComponents() {
		final int color = AdConfig.getThemeColor();
		// Only the low 24 bits are kept, so any alpha in the configured color is dropped, and
		// Color.rgb makes the result fully opaque.
		int red = (color & 0xff0000) >> 16;
		int green = (color & 0x00ff00) >> 8;
		int blue = (color & 0x0000ff);
		return new int[] { red, green, blue };
	}
	
	public static int getThemeColor(){
		return Color.rgb(getThemeColorComponents()[0],
				getThemeColorComponents()[1], getThemeColorComponents()[2]);
	}
}
