/*
 * Registers a download task for one file name in DownloadManager.tasks, or finds the one already
 * there, and runs it unless it is already running. When a run fails, a retry is posted to the
 * handler after a delay, until the error count reaches 15.
 */
package com.p201601.download;

import android.os.Bundle;
import android.os.Message;

import com.p201601.listener.DetailListener;

class DownloadStarter extends Thread {
	private final String fileName;
	private final int appId;
	private final String baseUrl;
	private final DetailListener listener;

	DownloadStarter(String fileName,int appId,String baseUrl,DetailListener listener) {
		super();
		this.fileName=fileName;
		this.appId=appId;
		this.baseUrl=baseUrl;
		this.listener = listener;
	}
	@Override
	public void run() {
		try {
			DownloadTask task = (DownloadTask)DownloadManager.tasks.get(fileName);
			if (task == null) {
				task = new DownloadTask(DownloadManager.appContext,DownloadManager.handler,appId, baseUrl,fileName,listener);
				// Two starters racing for the same file end up sharing one task, because the loser
				// adopts the stored one.
				DownloadTask other = (DownloadTask)DownloadManager.tasks.putIfAbsent(fileName, task);
				if (other != null) task = other;
			}
			if(!task.isRunning()){
				task.stop(true);
				if(!task.execute()){
					// For example, 14 errors still schedule a retry, but at 15 the task is
					// cancelled and forgotten.
					if(task.getErrorCount()>=15){
						task.cancel();
						if(DownloadManager.tasks.get(fileName)!=null){
							DownloadManager.tasks.remove(fileName);
						}
					}else{
						Message msg = new Message();
						Bundle data = new Bundle();
						String url = baseUrl + fileName;
						data.putString("URL", url);
						data.putInt("APPID", appId);
						msg.what = 10022;
						msg.obj = listener;
						msg.setData(data);
						// After 2000 ms the handler calls startDownload again, which starts a new
						// starter that reuses the task still in the map.
						DownloadManager.handler.sendMessageDelayed(msg, 2000);
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
