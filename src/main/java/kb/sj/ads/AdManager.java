/*
 * Moves ads between server JSON, the local pool kept in AdConfig, and callers. parseAdList reads a
 * server list, saves new ads whose app is not installed and reports the packages that are.
 * loadLocalAds reads the pool back, and pickAdToShow, removeUninstalledAds, preloadIcons and
 * getAdIdsString all work on its result. parseAd and adToJson map the same keys in opposite
 * directions. Pool access goes through AdConfig's stored context, so AdConfig.init must have run
 * first.
 */
package kb.sj.ads;

import com.p201601.util.ImageUtil;
import com.p201601.util.StringUtil;
import com.p201601.util.AndroidUtil;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kb.sj.model.AdInfo;
import kb.sj.config.AdConfig;
import com.p201601.prefs.DownloadDao;
import com.p201601.net.CallRequest;

/**
 * 广告帮助类.
 */
public class AdManager {
	
	/**
	 * 解析广告列表.
	 * @param ctx
	 * @param jsonData
	 * @return 返回需要显示的广告列表.
	 */
	public static ArrayList parseAdList(Context ctx, String jsonData, boolean needRefresh) {
		ArrayList adList = new ArrayList();
		ArrayList pgList = new ArrayList();
		
		// An empty string gives an empty list without any parsing.
		if(StringUtil.isEmpty(jsonData)) return adList;
		
		try {
			JSONObject json = new JSONObject(jsonData);
			if(json != null) {
				// The list-level tag and sort replace those of each ad parsed below.
				String tag = json.optString(AdKeys.TAG).trim();
				int sort = json.optInt(AdKeys.SORT);
				JSONArray adsJson = json.optJSONArray("ads");
				if(adsJson != null) {
					for(int i = 0 ; i < adsJson.length() ; i++){
						JSONObject value = adsJson.optJSONObject(i);
						// The JSONObject overload never returns null, so a missing or non-object
						// entry yields an ad with id 0, which the check below skips.
						AdInfo ad = parseAd(value);
						ad.setTag(tag);
						ad.setSort(sort);
						if(ad.getAdId() > 0){
							adList.add(ad);
							// Saves only when needRefresh is set and the pool has no entry for
							// this id, so an existing pool entry is never overwritten.
							if(needRefresh && StringUtil.isEmpty(AdConfig.getValue(String.valueOf(ad.getAdId()), ""))) {
								// An ad whose app is already installed is not saved; its package
								// is collected for one report at the end.
								if(!AndroidUtil.isAppInstalled( ctx, ad.getPackageName()))
									AdConfig.putValue(String.valueOf(ad.getAdId()), adToJson(ad).toString());
								else {
									Logger.logWarning("FsInfoUtil", "{" +ad.getName()+"} \u4e0d\u9700\u8981\u4fdd\u5b58\uff1a\u672c\u5730\u5df2\u5b89\u88c5\u8fc7\u8be5App! \u540c\u65f6\u9700\u8981\u4e0a\u62a5\u7ed9\u670d\u52a1\u5668~");
									// With a test key, installed packages are logged but not
									// reported.
									if(!AndroidUtil.isTestKey())
										pgList.add(ad.getPackageName());
									else{
										Logger.logInfo("FsInfoUtil", "\u5f53\u524d\u4f7f\u7528\u7684\u6d4b\u8bd5Key\uff0c\u4e0d\u9700\u8981\u5904\u7406~");
									}
								}
							}else{
								Logger.logWarning("FsInfoUtil", "{" +ad.getName()+"} \u4e0d\u9700\u8981\u4fdd\u5b58 \u6216 \u672c\u5730\u5e7f\u544a\u6c60\u5df2\u5b58\u5728\uff01");
							}
						}
					}
				}
				// Sends one report for all collected packages of this list.
				if(pgList.size() > 0) {
					Logger.logInfo("FsInfoUtil", "\u5904\u7406\u4e0a\u62a5...");
					CallRequest.reportShownAds(ctx, pgList);
				}
			}
		}catch (JSONException je){
		}
		
		// On a JSON error, the ads parsed so far are returned, and any pool writes already made
		// stay.
		return adList;
	}
	
	/**
	 *  获取一个可以显示的广告
	 */
	public static AdInfo pickAdToShow() {
		// Returns the first pool ad not marked as shown. When every ad has been shown, the pool
		// and the shown marks are cleared, and the first ad read before clearing is returned.
		ArrayList adInfos = loadLocalAds();
		
		if(adInfos.size() > 0) {
			for(Iterator iterator = adInfos.iterator(); iterator.hasNext();) {
				AdInfo ad = (AdInfo)iterator.next();
				String adId = String.valueOf(ad.getAdId());
				if(!AdConfig.isAdShown(adId)) {
					Logger.logInfo("FsInfoUtil", "return the can be showed data");
					return ad;
				}
			}
			
			AdConfig.clearLocalAds();
			if (adInfos.size() > 0) {
				AdInfo ad = (AdInfo) adInfos.get(0);
				if (ad != null) {
					return ad;
				}
			}
		}else{
			// An empty pool also clears the shown marks.
			AdConfig.clearLocalAds();
			Logger.logInfo("FsInfoUtil", "at local not data can showed ");
		}
		return null;
	}
	
	/**
	 * 解析一条广告
	 */
	public static AdInfo parseAd(String content) {
		AdInfo ad = null;
		// Invalid JSON or any other exception gives null, unlike the JSONObject overload.
		if(!StringUtil.isEmpty(content)){
			try {
				ad = parseAd(new JSONObject(content));
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ad;
	}
	
	/**
	 *  解析一条广告
	 */
	public static AdInfo parseAd(JSONObject adItem) {
		AdInfo ad = new AdInfo();
		
		// A null item gives an empty AdInfo with id 0, which callers reject through their id > 0
		// checks.
		if(null == adItem)return ad;
		
		try {
			ad.setAdId(adItem.optInt("ad_id"));
			ad.setName(adItem.optString("name"));
			ad.setVersion(adItem.optString("version"));
			ad.setPackageName(adItem.optString("pg"));
			ad.setTag(adItem.optString(AdKeys.TAG).trim());
			ad.setApkUrl(adItem.optString("apk"));
			ad.setSize(adItem.optInt("size"));
			ad.setSort(adItem.optInt(AdKeys.SORT));
			ad.setImages(adItem.optString("images"));
			// full and rank are set only when present and not JSON null, so otherwise AdInfo keeps
			// its own defaults.
			if (!adItem.isNull("full"))
				ad.setFull(adItem.optInt("full"));
			if(!adItem.isNull(AdKeys.RANK))
				ad.setRank(adItem.optInt(AdKeys.RANK));
			// A quit value of 0, or a missing one, means the ad is showable; adToJson writes it
			// back as 0 or 1.
			ad.setShowable(adItem.optInt("quit") == 0);
		} catch(Exception e){
		}
		return ad;
	}
	
	/**
	 * Writes the same keys parseAd reads, so a saved ad parses back to the same fields; a
	 * JSONException leaves the object partly filled.
	 */
	public static JSONObject adToJson(AdInfo ad){
		JSONObject json = new JSONObject();
		try {
			json.put("ad_id", ad.getAdId());
			json.put("name", ad.getName());
			json.put("version", ad.getVersion());
			json.put("pg", ad.getPackageName());
			json.put(AdKeys.TAG, ad.getTag());
			json.put("apk", ad.getApkUrl());
			json.put("size", ad.getSize());
			json.put(AdKeys.SORT, ad.getSort());
			json.put("images", ad.getImages());
			json.put(AdKeys.RANK, ad.getRank());
			json.put("full", ad.getFull());
			json.put("quit", ad.isShowable()?0:1);
		} catch (JSONException e) {
		}
		return json;
	}
	
	/**
	 *  从本地配置中移除数据库里没有APK记录的广告.
	 */
	public static void removeUninstalledAds(Context ctx) {
		if(ctx != null)
			AdConfig.init(ctx);
		
		ArrayList adInfos = loadLocalAds();
		if(adInfos.size() > 0){
			for(Iterator iterator = adInfos.iterator(); iterator.hasNext();) {
				AdInfo ad = (AdInfo)iterator.next();
				
				// Removes every pool ad whose APK has no finished-download record.
				if(ad != null && ad.getAdId() > 0 && !DownloadDao.getInstance(ctx).hasFinishDownload(ad.getApkUrl())){
					//if not has remove the ad data from config file
					AdConfig.removeAd(String.valueOf(ad.getAdId()));
				}
			}
		}
	}
	
	/**
	 * 预加载图标.
	 */
	public static void preloadIcons(Handler handler){
		// Starts at most one icon download per call, because the loop breaks after the first. The
		// callback built from handler is what leads to the next call; AppUtil's IconHandler does
		// this on message 10038.
		ArrayList adInfos = loadLocalAds();
		if(adInfos.size() > 0) {
			for(Iterator iterator = adInfos.iterator(); iterator.hasNext();) {
				AdInfo ad = (AdInfo)iterator.next();
				// A null ad ends the whole loop rather than skipping that ad.
				if(ad == null) break;
				
				// Only the first comma-separated URL is used as the icon, and a blank first entry
				// skips the ad.
				String[] images = ad.getImages().split(",");
				if (images == null || StringUtil.isEmpty(images[0].trim()))
					continue;
				
				String imageUrl = images[0];
				if (ImageUtil.getRecord(ad.getAdId(), imageUrl) == null) {//not download will download the record
					String tag = ad.getTag();
					ImageUtil.downloadIcon(ad.getAdId(), tag, imageUrl, new IconPreloadCallback(handler));
					break;
				}
			}
		}
	}
	
	/**
	 * 获取所有广告ID.
	 * @return 有ID的字符串：104,105,106,，无ID：空字符串.
	 */
	public static String getAdIdsString(Context ctx) {
		if(ctx != null)
			AdConfig.init(ctx);
		
		// Each id is followed by a comma: ids 104 and 105 give "104,105,", and an empty pool gives
		// "".
		StringBuffer sb = new StringBuffer();
		ArrayList adInfos = loadLocalAds();
		if(adInfos.size() > 0) {
			for(Iterator iterator = adInfos.iterator(); iterator.hasNext();) {
				AdInfo ad = (AdInfo)iterator.next();
				
				if(ad != null && ad.getAdId() > 0){
					sb.append(ad.getAdId());
					sb.append(",");
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * 保存配置到本地.
	 * @param res
	 */
	public static void saveConfig(String res) {
		try {
			if(!StringUtil.isEmpty(res) ){
				// Only the "d" object is read, and its pg, ma, u and t values go to the no-icon
				// settings; invalid JSON saves nothing.
				JSONObject json = new JSONObject(res).optJSONObject("d");
				
				if(null != json) {
					AdConfig.setNoIconPage(json.optString("pg"));
					AdConfig.setNoIconMa(json.optString("ma"));
					AdConfig.setNoIconUrl(json.optString("u"));
					AdConfig.setNoIconTime(json.optInt("t"));
				}
				else
					Logger.logInfo("FsInfoUtil", "noIcon json no content...");
			}
		} catch (Exception e) {
		}	
	}
	
	/**
	 * 加载本地广告列表.
	 * @return 返回本地广告列表.
	 */
	public static ArrayList loadLocalAds(){
		ArrayList adInfos = new ArrayList();
		// Every pool value is treated as ad JSON, which relies on AdConfig keeping the pool in a
		// preferences file of its own.
		Collection<String> adList = (Collection<String>) AdConfig.getAllAds().values();
		for(String adStr : adList){
			try {
				AdInfo ad = AdManager.parseAd(new JSONObject(adStr));
				// Entries that fail to parse or lack a positive id are left out of the result but
				// stay in the pool.
				if(ad != null && ad.getAdId() > 0)
					adInfos.add(ad);
			} catch (JSONException e) {}
		}
		
		return adInfos;
	}
}
