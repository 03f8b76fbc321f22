/*
 * Hosts the web ad page. The screen and its cleanup are handled by an ActivityHtmlHelper created
 * with this activity.
 */
package com.app.download;

import android.app.Activity;
import android.os.Bundle;

/**
 * The web ad screen (ClassNameTable.homeActivity), driven by ActivityHtmlHelper.
 */
public class WebActivity extends Activity {
	private final ActivityHtmlHelper helper = new ActivityHtmlHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper.init(this);
	}

	@Override
	protected void onDestroy() {
		helper.onDestroy();
		super.onDestroy();
	}
}
