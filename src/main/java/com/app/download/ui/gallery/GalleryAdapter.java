/*
 * Supplies one screen-wide ImageView per screenshot name to a Gallery. getView takes the bitmap
 * from the local cache for appId; when it is missing, it starts a download through DownloadManager
 * with this adapter as listener. On success the adapter posts itself to the handler, and run calls
 * notifyDataSetChanged. The Gallery then asks getView again, which now finds the cached bitmap.
 * Failures are ignored, leaving that page empty.
 */
package com.app.download.ui.gallery;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.p201601.download.DownloadManager;
import com.p201601.listener.DetailListener;
import com.p201601.util.ImageUtil;

/**
 * One page per screenshot. A screenshot not downloaded yet is fetched, and the pages are redrawn
 * (on the handler's thread) once it arrives.
 */
public class GalleryAdapter extends BaseAdapter implements DetailListener, Runnable {
	private final Activity activity;
	private final Handler handler;
	private final int appId;
	private final String baseUrl;
	private final String[] urls;
	/**
	 * getView reads this field, so a change takes effect only on the next redraw.
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;

	public GalleryAdapter(Activity activity, Handler handler, int appId,
			String baseUrl, String[] urls) {
		this.activity = activity;
		this.handler = handler;
		this.appId = appId;
		this.baseUrl = baseUrl;
		this.urls = urls;
	}

	/**
	 * In landscape the screenshots keep their size (centred); in portrait they fill the page.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getCount() {
		return urls.length;
	}

	public Object getItem(int position) {
		return urls[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused; each call builds a new view.
		ImageView iv = new ImageView(activity);
		iv.setLayoutParams(new Gallery.LayoutParams(
				activity.getResources().getDisplayMetrics().widthPixels,
				ViewGroup.LayoutParams.MATCH_PARENT));
		iv.setScaleType(orientation == Configuration.ORIENTATION_LANDSCAPE
				? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.FIT_CENTER);
		// The trimmed name is used both for the cache lookup and for the download.
		String name = urls[position].trim();
		Bitmap bmp = ImageUtil.loadBitmap(appId, name);
		if (bmp != null) {
			iv.setImageBitmap(bmp);
		} else {
			DownloadManager.startIfNotRunning(appId, baseUrl, name, this);
		}
		return iv;
	}

	public void onSucceed(int appId, String url) {
		// Posting moves notifyDataSetChanged onto the handler's thread instead of the thread that
		// reported the download.
		handler.post(this);
	}

	public void onFailed(int appId, String url) {
	}

	public void run() {
		notifyDataSetChanged();
	}
}
