package com.renlara.demo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import app.ads.AdManager;

/**
 * Example host of the push SDK: initialises and starts it (app key and channel from the
 * manifest's meta-data), and shows the promotion dialog on its button.
 */
public class PushHostActivity extends Activity {
	private final AdManager adManager = new AdManager();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_host);
		adManager.init(this);
		adManager.initialize(this, null, null, 1);
		adManager.start2(this);
	}

	public void onClick(View v) {
		adManager.showPromotion(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("DEMO", "promotion click: " + v.getId());
				adManager.dismissDialog();
			}
		});
	}
}
