/*
 * Record of one apk download, or of one byte range of it handled by one thread. FileDownloader
 * builds a whole-file block from AppInfo, clones it into per-thread ranges, and saves or reloads
 * those ranges through DownloadDao, so its fields carry the saved progress of a resumable
 * download.
 */
package com.p201601.download;

import com.p201601.app.AppInfo;
import kb.sj.ads.ApkFileUtil;

public class DownloadBlock implements Cloneable{
	/* 应用id */
	public int appId;
	/* 下载url地址 */
	public String downloadUrl;
	/* 文件保存路径 */
	public String savePath;
	/* 文件总长度 */
	public long totalLength;
	/* 当前下载长度 */
	public long downloadedLength;
	/* 应用包名 */
	public String appPackage;
	/* 来源 */
	public int sourceType;
	/* 完成时间 */
	public long finishTime;
	/*
	 * 下载状态 1:空闲2:下载3:暂停4:完成5:排队
	 */
	public int status;
	/* 应用名称 */
	public String appName;
	/*开始位置*/
	public long startPos;
	/*结束位置*/
	public long endPos;
	/*属于第几个线程去下载*/
	public int threadIndex;
	/*缓冲区读取大小*/
	public int bufferSize;
	/*打开次数*/
	public int openTimes;
	/*状态*/
	public int state;
	/*下载模式*/
	public int mode;
	/*优先级*/
	public int priority;
	/*广告id*/
	public int adSid;
	/*广告显示类型*/
	public int displayType;
	
	public DownloadBlock(){}
	/**
	 * downloadUrl receives the apk file id rather than a full URL, and savePath comes from the
	 * same getTempFilePath call FileDownloader uses, so both refer to one temp file; sourceType is
	 * 2 here and 1 in the three-argument constructor.
	 */
	public DownloadBlock(AppInfo appInfo) {
		super();
		this.appId = appInfo.getAppId();
		this.adSid = appInfo.getAdSid();
		this.displayType = appInfo.getDisplayType();
		this.appName = appInfo.getAppName();
		this.appPackage = appInfo.getAppPackage();
		this.downloadUrl = appInfo.getApkFileId();
		this.totalLength = 0;
		this.savePath = ApkFileUtil.getTempFilePath(this.appId, this.downloadUrl);
		this.openTimes = appInfo.getOpenTimes();
		this.downloadedLength = 0;
		this.sourceType = 2;
		this.status = 1;
	}
	/**
	 * Leaves the package, name, ad and range fields at their defaults; callers set them afterwards
	 * if needed.
	 */
	public DownloadBlock(int appId, String downloadUrl, String filePath) {
		super();
		this.appId = appId;
		this.downloadUrl = downloadUrl;
		this.savePath = filePath;
		this.totalLength = 0;
		this.downloadedLength = 0;
		this.sourceType = 1;
		this.status = 1;
	}
	public void setAppId(int appId) {
		this.appId = appId;
	}
	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public void setTotalLength(int totalLength) {
		this.totalLength = totalLength;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setSavePath(String filePath) {
		this.savePath = filePath;
	}
	public void setDownloadedLength(int downloadedLength) {
		this.downloadedLength = downloadedLength;
	}
	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}
	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}
	/**
	 * Ranges are inclusive: FileDownloader sets endPos to startPos plus block size minus 1, and
	 * treats a range as done once downloadedLength exceeds endPos minus startPos.
	 */
	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}
	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}
	public void setThreadIndex(int threadIndex) {
		this.threadIndex = threadIndex;
	}
	 
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
	 
	public void setOpenTimes(int openTimes) {
		this.openTimes = openTimes;
	}
	
	public void setState(int state) {
		this.state = state;
	}
 
	 
	public void setMode(int mode) {
		this.mode = mode;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public void setAdSid(int adSid) {
		this.adSid = adSid;
	}
	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}
	/**
	 * Object.clone copies fields one by one; FileDownloader clones the whole-file block and then
	 * overwrites threadIndex, startPos and endPos for each range.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
