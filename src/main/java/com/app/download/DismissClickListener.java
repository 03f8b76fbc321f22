package com.app.download;

import android.view.View;

/**
 * The gallery's close button.
 */
public class DismissClickListener implements View.OnClickListener {
	private final ADH helper;

	public DismissClickListener(ADH helper) {
		this.helper = helper;
	}

	public void onClick(View v) {
		if (helper.galleryDialog != null) {
			helper.galleryDialog.dismiss();
		}
	}
}
