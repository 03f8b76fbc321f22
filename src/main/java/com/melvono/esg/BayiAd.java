/*
 * One Bmob record of ad settings: an app id, two name strings and three on/off switches. KeepMove
 * fetches the record by object id and reads the id and the switches.
 */
package com.melvono.esg;

import cn.bmob.v3.BmobObject;

public class BayiAd extends BmobObject {
	private String appId;
	private String appName;
	private String idName;
	private boolean onOff;
	private boolean XiaomiOnOff;
	private boolean AdcocoOnOff;
	public String getAppId() {
		return appId;
	}
	public String getIdName() {
		return idName;
	}
	public String getAppName() {
		return appName;
	}
	public boolean getOnOff() {
		return onOff;
	}
	
	public boolean getXiaomiOnOff() {
		return XiaomiOnOff;
	}
	public boolean getAdcocoOnOff() {
		return AdcocoOnOff;
	}
}
