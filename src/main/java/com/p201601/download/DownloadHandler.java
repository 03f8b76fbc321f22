/*
 * Runs download control messages on the main looper, keyed by file name in DownloadManager.tasks.
 * Codes 10014 to 10016 cancel and stop a task and drop it from the map, and 10016 also deletes its
 * record. Code 10022 restarts a download using the URL and app id carried in the message bundle.
 */
package com.p201601.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.p201601.listener.DetailListener;
import com.p201601.prefs.DownloadDao;
import com.p201601.util.StringUtil;

class DownloadHandler extends Handler {
	DownloadHandler(Looper looper) {
		super(looper);
	}
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 10014:
		case 10015:
		case 10016:
			// String.valueOf turns a null obj into "null", so the lookup below simply finds no
			// task.
			String key = String.valueOf(msg.obj);
			if (DownloadManager.tasks != null&& DownloadManager.tasks.get(key) != null) {
				((DownloadTask) DownloadManager.tasks.get(key)).cancel();
				((DownloadTask) DownloadManager.tasks.get(key)).stop(false);
				if (msg.what == 10016) {
					((DownloadTask) DownloadManager.tasks.get(key)).deleteRecord(key);
				}
				DownloadManager.tasks.remove(key);
				// Once the last task is removed, the shared DAO is closed.
				if(DownloadManager.tasks.size()<=0){
					DownloadDao.getInstance(DownloadManager.appContext).close();
				}
			}
			break;
		case 10022:
			Bundle data = msg.getData();
			if (data == null) {
				break;
			}
			String url = data.getString("URL");
			if (url == null) {
				break;
			}
			String base = StringUtil.getParentPath(url);
			String name = StringUtil.getFileName(url);
			int appId = data.getInt("APPID");
			// A retry is started only for a non-empty URL and a positive app id, and msg.obj must
			// be the listener.
			if (!StringUtil.isEmpty(url) && appId > 0) {
				DownloadManager.startDownload(base, name, appId, (DetailListener) msg.obj);
			}
			break;
		}
	}
}
