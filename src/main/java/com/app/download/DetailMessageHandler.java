package com.app.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import kb.sj.ads.Logger;

/**
 * Runs ActivityDetailHelper's messages on the main looper.
 */
public class DetailMessageHandler extends Handler {
	private final ActivityDetailHelper helper;

	public DetailMessageHandler(ActivityDetailHelper helper, Looper looper) {
		super(looper);
		this.helper = helper;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 10002:// icon downloaded
			helper.loadImages(msg.arg1, helper.IMG_ICON, false);
			break;
		case 10003:// screenshot downloaded
			helper.loadImages(msg.arg1, helper.IMG_SCREEN, false);
			break;
		case 10011:
		case 10012:
			Logger.logWarning("ActvityDetailHelp", "image failed: " + msg.obj);
			break;
		case 10004:
		case 10028:// load the sub list, or retry it
			helper.refreshSubList();
			break;
		case 10005:// sub list updated
			if (helper.subAdapter != null) {
				helper.subAdapter.notifyDataSetChanged();
				helper.gridView.setVisibility(View.VISIBLE);
				helper.progressBar.setVisibility(View.GONE);
			}
			break;
		case 10007:// the screen is set up: back may act from now on
			helper.canGoBack = true;
			break;
		}
	}
}
