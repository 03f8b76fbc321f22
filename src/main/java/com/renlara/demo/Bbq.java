/*
 * Demo activity that shows the SDK entry point when it is created and routes three buttons: one
 * asks for a delayed larger display, one toasts the tel field, and one opens CustomPopupActivity.
 */
package com.renlara.demo;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.melvono.esg.KeepMove;

public class Bbq extends Activity {
	String imei;
	String imsi;
	String tel;

	private boolean mCloseableOnBackPressd = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		KeepMove.show(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("DEMO", "MainActivity onDestroy");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.e("DEMO", "onBackPressed");
		// The default back handling runs first, and then a synchronous Home key press is injected;
		// any exception from the injection is swallowed so back handling still completes.
		try {
			Instrumentation inst = new Instrumentation();
			inst.sendKeyDownUpSync(KeyEvent.KEYCODE_HOME);
		} catch (Exception e) {
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open:
			KeepMove.showBigDelay(this);
			break;
		case R.id.close:
			Toast.makeText(this, "电话号码是：" + tel, Toast.LENGTH_LONG)
			.show();
			break;
		case R.id.custom:
			Intent intent = new Intent(this, CustomPopupActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
