package com.app.download.ui.list;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.p201601.app.AppInfo;
import com.p201601.listener.DetailListener;
import com.p201601.util.AndroidUtil;
import com.p201601.util.ImageUtil;

import java.util.ArrayList;

/**
 * The sub apps (AppInfo) as icon and name; a missing icon is fetched and the items redrawn once
 * it arrives.
 */
public class SubAppAdapter extends BaseAdapter implements DetailListener, Runnable {
	private final Activity activity;
	private final ArrayList items;

	public SubAppAdapter(Activity activity, ArrayList items) {
		this.activity = activity;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AppInfo info = (AppInfo) items.get(position);
		LinearLayout item = new LinearLayout(activity);
		item.setOrientation(LinearLayout.VERTICAL);
		item.setGravity(Gravity.CENTER_HORIZONTAL);
		int size = AndroidUtil.dpToPx(activity, 48);
		ImageView icon = new ImageView(activity);
		icon.setImageBitmap(ImageUtil.loadBitmapOrFetch(info.getAppId(),
				info.getBaseUrl(), info.getAppIcon(), true, this));
		item.addView(icon, new LinearLayout.LayoutParams(size, size));
		TextView name = new TextView(activity);
		name.setText(info.getAppName());
		name.setTextColor(Color.BLACK);
		name.setSingleLine(true);
		item.addView(name);
		return item;
	}

	public void onSucceed(int appId, String url) {
		activity.runOnUiThread(this);
	}

	public void onFailed(int appId, String url) {
	}

	public void run() {
		notifyDataSetChanged();
	}
}
