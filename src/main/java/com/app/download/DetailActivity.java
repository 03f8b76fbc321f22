/*
 * Forwards each lifecycle, click and item-click callback to one ActivityDetailHelper, which builds
 * and runs the screen. The helper is initialised after super.onCreate and torn down before
 * super.onDestroy, so its cleanup runs while the activity is still alive.
 */
package com.app.download;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/**
 * The detail screen (ClassNameTable.detailActivity). Everything is done by ActivityDetailHelper,
 * which casts this activity to its click listeners.
 */
public class DetailActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private final ActivityDetailHelper helper = new ActivityDetailHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper.init(this);
	}

	public void onClick(View v) {
		helper.onClick(v);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		helper.onItemClick(parent, view, position, id);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		helper.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so leaving the screen is entirely up to the helper.
		helper.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		helper.onDestroy();
		super.onDestroy();
	}
}
