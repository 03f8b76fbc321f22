package com.app.download.ui;

import android.app.Activity;
import android.app.Dialog;

/**
 * Full-screen dialog holding the screenshot gallery (a GalleryLayout).
 */
public class GalleryDialog extends Dialog {
	public GalleryDialog(Activity activity) {
		super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}
}
