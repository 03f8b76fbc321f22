/*
 * Builds and drives a full-screen web page for one ad. init sets up the window and layout, then
 * reads the ad from the intent's "appinfo" JSON. It then reports the click, shows a download
 * notification, and either loads the ad's wap URL or, with no network, shows a toast and finishes
 * the activity. WebPageClient calls back into reportActiveSuccess and hides the progress bar each
 * time a page finishes loading. The host activity must call init from onCreate and onDestroy from
 * its own onDestroy.
 */
package com.app.download;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.p201601.app.AppInfo;
import kb.sj.config.AdConfig;
import com.p201601.util.AndroidUtil;
import com.p201601.util.AppInfoUtil;
import com.p201601.util.NotiUtil;
import kb.sj.ads.Logger;
import com.p201601.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen WebView for an ad's wap URL. It reports the click on open and reports success at
 * most once.
 */
public class ActivityHtmlHelper {
	/**
	 * Replaced by the parsed ad's wap URL in init; it stays at this default when there is no extra
	 * or parsing fails.
	 */
	String url = "about:blank";
	private WebView webView;
	/**
	 * Package-private because WebPageClient hides it when a page finishes.
	 */
	ProgressBar progressBar;
	Activity activity;

	private AppInfo appInfo;
	/**
	 * onPageFinished runs for every loaded page, including links followed inside the view, so this
	 * flag keeps the success report to the first one.
	 */
	private boolean reported = false;

	/**
	 * An empty URL falls back to "about:blank".
	 */
	final void loadUrl(){
		Logger.logInfo("HtmlActivityHelp", "mURI: " + url);
		if(StringUtil.isEmpty(url))
			url = "about:blank";
		// Needs webView set by init and not yet cleared by onDestroy.
		webView.loadUrl(url);
	}
	
	private void reportClick() {
		// An ad with no parsed info or a non-positive app id sends no report and shows no
		// notification.
		if (appInfo != null && appInfo.getAppId() > 0) {
			Logger.logInfo("HtmlActivityHelp", "reportClickNoti(), 上报 ACTION_CLICK_NOTI_AD，appId: " + appInfo.getAppId() + ", adSid: " + appInfo.getAdSid());
			AndroidUtil.startReportService(activity,
					3, appInfo.getAppId(),
					appInfo.getAdSid());
			
			NotiUtil.showDownloadNotification(activity, appInfo);
		}		
	}
	
	/**
	 * The reported flag limits this to one report per instance. The app id is also recorded in
	 * settings.
	 */
	final void reportActiveSuccess(){
		if(appInfo != null && appInfo.getAppId() > 0 && (reported == false)){
			Logger.logInfo("HtmlActivityHelp", "reportActiveSucess(), 清除noti，并且上报显示成功！" + "appId: " + appInfo.getAppId());
			
			// Set before the report starts, so a later page finish skips this block.
			reported = true;
			
			// 上报成功
			AndroidUtil.startReportService(activity,
					6, appInfo.getAppId(),
					appInfo.getAdSid());
			AdConfig.markAdReported(String.valueOf(appInfo.getAppId()));
		}
	}

	public void init(Activity activity) {
		Logger.logInfo("HtmlActivityHelp", "init()...");
		this.activity = activity;
		// Must come before setContentView further down.
		this.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fullscreen is set on the window together with the no-title feature, both ahead of
		// setContentView.
		this.activity.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		RelativeLayout rl = new RelativeLayout(this.activity);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		webView = new WebView(this.activity);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		webView.setLayoutParams(rlp);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.requestFocusFromTouch();
		webView.getSettings().setJavaScriptEnabled(true);
		// JavaScript is on, and WebPageClient keeps link navigation inside this view.
		webView.setWebViewClient(new WebPageClient(this));

		rl.addView(webView);

		progressBar = new ProgressBar(this.activity);
		RelativeLayout.LayoutParams params_pb = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_pb.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(params_pb);
		// Added after the web view so it draws on top, centred, until the first page finishes.
		rl.addView(progressBar);
		
		this.activity.setContentView(rl);
		
		// If parsing fails, appInfo stays null and url keeps "about:blank", so reportClick does
		// nothing.
		String json = this.activity.getIntent().getStringExtra("appinfo");
		if(!StringUtil.isEmpty(json)){
			try {
				appInfo = AppInfoUtil.jsonToAd(new JSONObject(json));
				
				// An empty wap URL is replaced by about:blank in loadUrl.
				this.url = appInfo.getWapUrl();
			} catch (JSONException e) {
				Logger.logException("HtmlActivityHelp", e.toString(), e);
			}
		}
		
		//用户点击了通知
		reportClick();
		
		//检查联网
		if(!AndroidUtil.isNetworkConnected(activity)){
			AndroidUtil.showToast(activity, "网络不给力", Toast.LENGTH_SHORT);
			// reportClick has already run, so the click is reported even when the page is never
			// loaded.
			activity.finish();
		} else {
			loadUrl();
		}
	}

	/**
	 * Setting webView to null makes repeated calls do nothing.
	 */
	public void onDestroy() {
		Logger.logInfo("HtmlActivityHelp", "onDsp()...");
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}
}
