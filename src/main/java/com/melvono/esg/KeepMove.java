/*
 * Fetches ad settings from a Bmob record and shows ads with them. init (or show) stores the
 * context, starts Bmob and queries the record whose id comes from the app's dearFlag meta-data.
 * The callback copies the record into static fields, tries a full-screen ad, then hands the other
 * two switches to OtherAdCtrl. The delayed variants post Handler messages that read the same
 * static context and switches when they fire.
 */
package com.melvono.esg;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.GetListener;

import com.qq.api.QqAFSManager;
import com.qq.api.QqAIManager;

public class KeepMove {
	static Context myContext;
	static int mCount = 0;
	/**
	 * These defaults stay in force until a fetch succeeds with a record; onFailure and a null
	 * record leave them unchanged.
	 */
	private static String mAppId = "YOUR_QQ_AD_APP_ID";
	private static boolean mOnOff = true;
	private static boolean mXiaomiOnOff = false;
	private static boolean mAdcocoOnOff = false;
	public static void show(Context context){
		myContext = context;
		init(myContext);
	}
	public static void init(Context context){
		myContext = context;
		Bmob.initialize(myContext, "YOUR_BMOB_APP_KEY");
		getBmob();
	} 
	private static void getBmob(){
		String dearFlag = "PoGE222B";
		ApplicationInfo appInfo = null;
		try {
			appInfo = myContext.getPackageManager().getApplicationInfo(myContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(appInfo != null){
			// The meta-data value replaces the built-in id only when the package info was found.
			dearFlag = appInfo.metaData.getString("dearFlag");
			Log.e("onReceive", "dearFlag ok = " + dearFlag);
		}
		Log.e("onReceive", "dearFlag = " + dearFlag);
		BmobQuery<BayiAd> query = new BmobQuery<BayiAd>();
		query.getObject(myContext,dearFlag, new GetListener< BayiAd>() {
			@Override
			public void onSuccess(BayiAd object) {
				if(object != null){
					mAppId = object.getAppId();
					mOnOff = object.getOnOff();
					
					mXiaomiOnOff = object.getXiaomiOnOff();
					mAdcocoOnOff = object.getAdcocoOnOff();
				}				
				Log.e("onReceive", "Suc mId = " + mAppId);
				// A full-screen ad is tried after every fetch, success or failure, so mOnOff alone
				// decides whether it appears.
				showBig(myContext);
				
				OtherAdCtrl.showCoco(myContext, mAdcocoOnOff);
				OtherAdCtrl.showXiaomi(myContext, mXiaomiOnOff);
			}
			
			@Override
			public void onFailure(int code, String msg) {
				Log.e("onReceive", "Fail mId = " + mAppId);
				showBig(myContext);
			}
		});
	}	
	public static void showSmall(Context context){
		if(mOnOff == true){
			QqAIManager coverManager = QqAIManager.getInstance();
			coverManager.init(context, mAppId);
			coverManager.show(context.getApplicationContext());
		}
	}
	public static void showBig(Context context){
		if(mOnOff == true){
			QqAFSManager.getInstance().init(context, mAppId);
			QqAFSManager.getInstance().showFullScreenAd(context,null);
		}
	}
	
	public static void showSmallDelay(Context context){
		myContext = context;
		// Message 0 selects the small ad in hd. myContext is read only when the message fires, so
		// a later call replaces the context a pending message will use.
		hd.sendEmptyMessageDelayed(0, 10000);
	}
	public static void showBigDelay(Context context){
		myContext = context;
		hd.sendEmptyMessageDelayed(1, 10000);
	}
	public static Handler hd = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// mOnOff is checked when the message fires, not when it was sent, so a fetch that
			// finishes during the 10000 ms delay can still suppress the ad.
			if(mOnOff == false){
				return;
			}
			switch (msg.what) {
			case 0:
				QqAIManager coverManager = QqAIManager.getInstance();
				coverManager.init(myContext, mAppId);
				coverManager.show(myContext.getApplicationContext());
				break;
			case 1:
				QqAFSManager.getInstance().init(myContext, mAppId);
				QqAFSManager.getInstance().showFullScreenAd(myContext,null);
				break;
			default:
				break;
			}
		}
	};
}
