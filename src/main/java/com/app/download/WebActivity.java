package com.app.download;

import android.app.Activity;
import android.os.Bundle;

/**
 * The web ad screen (CU.homeActivity), driven by AHH.
 */
public class WebActivity extends Activity {
	private final AHH helper = new AHH();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper.init(this);
	}

	@Override
	protected void onDestroy() {
		helper.onDsp();
		super.onDestroy();
	}
}
