/*
 * Lists apps fetched from the push server. The request runs on a background thread while a centred
 * progress bar covers the list. The result is copied into the adapter's list on the UI thread. A
 * tap sends the chosen app to the detail screen as JSON, flagged as opened from the list.
 */
package com.app.download;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.app.download.ui.list.SubAppAdapter;
import com.p201601.app.AppInfo;
import com.p201601.download.DownloadManager;
import com.p201601.net.CallRequest;
import com.p201601.util.AppInfoUtil;
import kb.sj.config.AdConfig;

import java.util.ArrayList;

/**
 * The app list (ClassNameTable.listActivity) that the detail screen's list button opens: the apps
 * the push server lists. A tap opens the app's detail screen in list mode.
 */
public class ListActivity extends Activity implements AdapterView.OnItemClickListener {
	ArrayList items = new ArrayList();
	SubAppAdapter adapter;
	ListView listView;
	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both are set up before the list is built and the request thread starts.
		AdConfig.init(this);
		DownloadManager.setContext(this);

		FrameLayout root = new FrameLayout(this);
		listView = new ListView(this);
		adapter = new SubAppAdapter(this, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		root.addView(listView);
		progressBar = new ProgressBar(this);
		root.addView(progressBar, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				android.view.Gravity.CENTER));
		setContentView(root);

		// The network request runs off the main thread. The result is applied through
		// runOnUiThread because the adapter reads items there.
		new Thread() {
			public void run() {
				final ArrayList list = CallRequest.requestSubList(ListActivity.this);
				runOnUiThread(new Runnable() {
					public void run() {
						// The contents are replaced in place because the adapter holds this same
						// list object; reassigning items would leave it showing the old data.
						items.clear();
						items.addAll(list);
						adapter.notifyDataSetChanged();
						progressBar.setVisibility(View.GONE);
					}
				});
			}
		}.start();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes items directly, and the cast requires every element to be an
		// AppInfo.
		AppInfo info = (AppInfo) items.get(position);
		Intent intent = new Intent(this, ClassNameTable.detailActivity);
		intent.putExtra("appinfo", AppInfoUtil.adToJson(info).toString());
		// Marks the detail screen as opened from the list.
		intent.putExtra("listdetail", true);
		startActivity(intent);
	}
}
