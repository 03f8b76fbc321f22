/*
 * Serializable data holder for one advertised app: text details such as name, title, icon, package
 * and apk file id, plus numeric counters and flags, each reached through a plain setter and
 * getter. FileDownloader and DownloadBlock read it to build the download URL, the temp file path
 * and the per-range records. Apart from the setters, the only mutation is
 * incrementTryDownloadTimes.
 */
package com.p201601.app;

import java.io.Serializable;

/**
 * Serializable lets whole instances be stored or passed between components by Java serialization;
 * every field is a String or a primitive.
 */
public class AppInfo implements Serializable{
	 private String appName;
	 public void setAppId(int appId) {
		this.appId = appId;
	}
	private String appTitle;
	 private String description;
	 private String appIcon;
	 private String imageIds;
	 public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}
	private String version;
	 private String appPackage;
	 private String apkFileId;
	 private String addDate;
	 private String appType;
	 private String baseUrl;
	 private String clearIds;
	 private int appId;
	 private int adSid;
	 private int fileSize;
	 private int resCode;
	 private int reqTime;
	 private int adCount;

	 /**
	  * Starts at 1, unlike the other numeric fields, so an instance whose setAdType is never
	  * called reports 1.
	  */
	 private int adType = 1;
	 private String wapUrl;
	 public void setAdSid(int adSid) {
		this.adSid = adSid;
	}
	private int displayType;
	private int reqNum;
	 private long serverTime;
	 private int openTimes;
	/**
	 * Has no setter; it starts at 0 and grows only through incrementTryDownloadTimes.
	 */
	private int tryDownloadTimes;
	 
	 public void setAppName(String appName) {
		this.appName = appName;
	}
	public void setAppTitle(String appTitle) {
		this.appTitle = appTitle;
	}

	 

	public void setDescription(String description) {
		this.description = description;
	}
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	public void setAppIcon(String appIcon) {
		this.appIcon = appIcon;
	}
	public void setResCode(int resCode) {
		this.resCode = resCode;
	}
	public void setImageIds(String imageIds) {
		this.imageIds = imageIds;
	}
	public void setReqTime(int reqTime) {
		this.reqTime = reqTime;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public void setAdCount(int adCount) {
		this.adCount = adCount;
	}
	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}
	public void setAdType(int adType) {
		this.adType = adType;
	}
	public void setApkFileId(String apkFileId) {
		this.apkFileId = apkFileId;
	}
	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}
	public void setAppType(String appType) {
		this.appType = appType;
	}
	public void setReqNum(int reqNum) {
		this.reqNum = reqNum;
	}
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	public void setOpenTimes(int openTimes) {
		this.openTimes = openTimes;
	}
 
	public void setClearIds(String clearIds) {
		this.clearIds = clearIds;
	}
	public void setWapUrl(String wapUrl) {
		this.wapUrl = wapUrl;
	}
	public String getAppName() {
		return appName;
	}
	public String getAppTitle() {
		return appTitle;
	}
	public String getDescription() {
		return description;
	}
	public String getAppIcon() {
		return appIcon;
	}
	public String getImageIds() {
		return imageIds;
	}
	public String getVersion() {
		return version;
	}
	public String getAppPackage() {
		return appPackage;
	}
	/**
	 * FileDownloader uses this id as its database key and appends it to getBaseUrl() to form the
	 * request URL; DownloadBlock stores it in downloadUrl.
	 */
	public String getApkFileId() {
		return apkFileId;
	}
	public String getAppType() {
		return appType;
	}
	/**
	 * Joined to the apk file id with no separator added, so a base of B/ and an id of x.apk give
	 * B/x.apk.
	 */
	public String getBaseUrl() {
		return baseUrl;
	}
	public String getClearIds() {
		return clearIds;
	}
	/**
	 * Passed with the apk file id to ApkFileUtil.getTempFilePath to name the temp file that a
	 * download writes to.
	 */
	public int getAppId() {
		return appId;
	}
	public int getAdSid() {
		return adSid;
	}
 
	public int getFileSize() {
		return fileSize;
	}
	public int getResCode() {
		return resCode;
	}
 
	public int getReqTime() {
		return reqTime;
	}
	  
	public int getAdCount() {
		return adCount;
	}
 
	public int getAdType() {
		return adType;
	}
 
	public String getWapUrl() {
		return wapUrl;
	}
	public int getDisplayType() {
		return displayType;
	}

	@Override
	public String toString() {
		// Lists every field, including addDate and tryDownloadTimes, which have no setters; adSid
		// and fileSize appear under the labels adSID and filesize.
		return "AppInfo [appName=" + appName + ", appTitle=" + appTitle
				+ ", description=" + description + ", appIcon=" + appIcon
				+ ", imageIds=" + imageIds + ", version=" + version
				+ ", appPackage=" + appPackage + ", apkFileId=" + apkFileId
				+ ", addDate=" + addDate + ", appType=" + appType
				+ ", baseUrl=" + baseUrl + ", clearIds=" + clearIds
				+ ", appId=" + appId + ", adSID=" + adSid + ", filesize="
				+ fileSize + ", resCode=" + resCode + ", reqTime=" + reqTime
				+ ", adCount=" + adCount + ", adType=" + adType + ", wapUrl="
				+ wapUrl + ", displayType=" + displayType + ", reqNum="
				+ reqNum + ", serverTime=" + serverTime + ", openTimes="
				+ openTimes + ", tryDownloadTimes=" + tryDownloadTimes + "]";
	}
	public int getReqNum() {
		return reqNum;
	}
	 
	public long getServerTime() {
		return serverTime;
	}
	public int getOpenTimes() {
		return openTimes;
	}
	public int getTryDownloadTimes() {
		return tryDownloadTimes;
	}
	public void incrementTryDownloadTimes() {
		++tryDownloadTimes;
		
	}

 
}
