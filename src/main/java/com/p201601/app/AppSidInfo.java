/*
 * Holds an app id, sid, package name and version, and converts them to and from a flat JSON object
 * keyed appid, sid, package and version.
 */
package com.p201601.app;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSidInfo {
	public int appId;
	public int sid;
	public String packageName;
	public String version;
	
	/**
	 * Any failure while parsing yields null rather than an exception.
	 */
	public static AppSidInfo parse(String jsonStr) {
		JSONObject json = null;
		AppSidInfo appSid = null;
		try{
			json = new JSONObject(jsonStr);
			appSid = AppSidInfo.fromJson(json);
		}catch(JSONException e){
		}catch(Exception e){
		}
		
		
		return appSid;
	}
	
	public static AppSidInfo fromJson(JSONObject obj){
		AppSidInfo appSid = new AppSidInfo();
		if(obj != null){
			appSid.appId = obj.optInt("appid");
			appSid.sid = obj.optInt("sid");
			appSid.packageName = obj.optString("package");
			appSid.version = obj.optString("version");
		}
		return appSid;
	}
	
	public JSONObject toJson(){
		JSONObject obj = new JSONObject();
		try{
			obj.put("appid", appId);
			obj.put("sid", sid);
			// put removes the key for a null value, so a null package or version comes back from
			// fromJson as an empty string.
			obj.put("package", packageName);
			obj.put("version", version);
		}catch(JSONException e){}
		return obj;
	}
	
	public void setValues(int appId, int sid, String pkg, String version){
		this.appId = appId;
		this.sid = sid;
		this.packageName = pkg;
		this.version = version;
	}
	
	public String toJsonString(){
		return toJson().toString();
	}
	
}
