/*
 * Closes the helper's gallery dialog when tapped; nothing happens if no dialog exists.
 */
package com.app.download;

import android.view.View;

/**
 * The gallery's close button.
 */
public class DismissClickListener implements View.OnClickListener {
	private final ActivityDetailHelper helper;

	public DismissClickListener(ActivityDetailHelper helper) {
		this.helper = helper;
	}

	public void onClick(View v) {
		if (helper.galleryDialog != null) {
			helper.galleryDialog.dismiss();
		}
	}
}
