package com.p201601.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.p201601.listener.DetailListener;
import com.p201601.prefs.DownloadDao;
import kb.sj.ads.ApkFileUtil;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {
	/**
	 * Running tasks, keyed by fileName. This map is read from starter threads and from the
	 * main-looper handler, so it is a concurrent one.
	 */
	public static ConcurrentHashMap tasks=new ConcurrentHashMap();
	static Context appContext;
	static final Handler handler=new DownloadHandler(Looper.getMainLooper());
	public static String buildFilePath(int appId,String name){
		// The download dir, appId, a separator, the name and ".dat" are concatenated. For example,
		// appId 7 and name "a.apk" give <dir>7/a.apk.dat.
		return ApkFileUtil.getAdDirectory()+appId+File.separator+name+".dat";
	}
	public static void startIfNotRunning(int appId,String baseUrl,String fileName,DetailListener callback){
		if(!DownloadManager.tasks.containsKey(fileName)){
			startDownload(baseUrl,fileName,appId,callback);
		}
	}
	public static void setContext(Context context){
		appContext=context;
	}
	public static void startDownload(String baseUrl,String fileName,int appId,DetailListener callback){
		//if cache data exists,resume the download 
		if(DownloadDao.getInstance(appContext).hasDownloadInfo(fileName)){
			if(hasFileData(appId,fileName)){
				launchThread(baseUrl,fileName,appId,callback);
			}else{
				DownloadDao.getInstance(appContext).deleteDownloadInfo(fileName);
				launchThread(baseUrl,fileName,appId,callback);
			}
		}else{
			//delete the finished record if there is one, but keep the file
			if(DownloadDao.getInstance(appContext).hasFinishDownload(fileName)){
				DownloadDao.getInstance(appContext).deleteFinishDownload(fileName);
			}
			launchThread(baseUrl,fileName,appId,callback);
		}
	}
	public static void launchThread(String baseUrl,String fileName,int appId,DetailListener callback){
		new DownloadStarter(fileName,appId,baseUrl,callback).start();
	}
	public static boolean hasFileData(int appId,String fileName){
		String filePath=buildFilePath(appId,fileName);
		File f=new File(filePath);
		// This only checks that the file exists and is non-empty, not that it has reached its full
		// length.
		return f.exists()&&f.length()>0;
	}
}
