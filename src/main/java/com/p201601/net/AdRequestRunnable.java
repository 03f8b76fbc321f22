/*
 * Fetches one ad of a given type on a worker thread and reports the outcome through the supplied
 * Handler. run() gets the raw reply from CallRequest, parses it with AppInfoUtil, stores the
 * detail config, then branches on the result code: 0 saves and posts the ad, 1 schedules a delayed
 * retry message, and other codes post any ids to clear. The retry counter in ServiceHelper is
 * static, so every runnable shares it.
 */
package com.p201601.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.ads.ServiceHelper;
import com.p201601.app.AppInfo;
import kb.sj.config.AdConfig;
import com.p201601.util.AppInfoUtil;
import kb.sj.ads.Logger;
import com.p201601.util.StringUtil;

/**
 * 拉取广告的线程
*/
public class AdRequestRunnable implements Runnable {
	private Context context;
	private Handler handler;
	private int adType;
	
	public AdRequestRunnable(Context context, Handler handler, int adType) {
		this.context = context;
		this.handler = handler;
		this.adType = adType;
		// Done at construction so AdConfig is set up before run() reads or writes it on the worker
		// thread.
		AdConfig.init(this.context);
	}
	
	@Override
	public void run() {
		String responseData = CallRequest.requestOneAd(context, adType);
		
		Logger.logInfo("RequestAdRunnable", "服务器返回数据 ==> " + responseData);
		
		// An empty reply is dropped entirely: nothing is saved, no message is sent and no retry is
		// scheduled.
		if (!StringUtil.isEmpty(responseData)) {
			//解析数据
			AppInfo appInfo = AppInfoUtil.parseAd(responseData);			
			
			// Saved even when parsing yields null, so any non-empty reply updates the detail
			// config.
			AppInfoUtil.saveDetailConfig(responseData);
			
			
			if (appInfo != null) {
				
				// Every code except 1 marks requests unavailable and records the spacing time,
				// success code 0 included.
				if (appInfo.getResCode() != 1) {
					AdConfig.setRequestAvailable(false);
					AdConfig.recordTwiceSpaceTime();
				}

				if (appInfo.getResCode() == 0) {
					// Success clears the shared counter so a later code-1 reply starts counting
					// from zero.
					ServiceHelper.receiveCount = 0;
					// Only a positive app id is saved and posted; otherwise the success reply is
					// dropped.
					if (appInfo.getAppId() > 0) {
						// 保存广告内容到本地
						AdConfig.saveAdInfo(String.valueOf(appInfo.getAppId()), responseData);
						AdConfig.setNewestServerTime(appInfo.getServerTime());
						if (handler != null) {
							Message msg = new Message();
							msg.what = 100026;
							msg.obj = appInfo;
							handler.sendMessage(msg);
						}
					}
				} else if (appInfo.getResCode() == 1) {
					Logger.logWarning("RequestAdRunnable", "network is reachable but receive ad fail, delay and again");
					
					// ServiceHelper.receiveCount is static, so every runnable shares it. The first and second
					// code-1 replies schedule a retry 8 s later; the third resets the count and
					// gives up.
					ServiceHelper.receiveCount++;
					if (ServiceHelper.receiveCount < 3) {
						Message msg2 = new Message();
						msg2.what = 10027;
						msg2.arg1 = adType;
						
						if (handler != null) {
							handler.sendMessageDelayed(msg2, 1000*8);
						}
					} else {
						ServiceHelper.receiveCount = 0;
						Logger.logWarning("RequestAdRunnable", "receive data fail !!!");
					}
				} else {
					Logger.logInfo("RequestAdRunnable", "request code is: " + appInfo.getResCode());
					// Code 3 means the server has nothing new.
					if (appInfo.getResCode() == 3) {
						Logger.logInfo("RequestAdRunnable", "server not have new data");
						AdConfig.updateReceiveOverCount(false);
					}
					
					// Clear ids are posted for any code other than 0 and 1.
					if (!StringUtil.isEmpty(appInfo.getClearIds()) && handler != null) {
						Message msg = new Message();
						msg.what = 10034;
						msg.obj = appInfo.getClearIds();
						handler.sendMessage(msg);
					}
				}
			}
			
		}
	}
}
