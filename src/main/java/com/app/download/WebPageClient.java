package com.app.download;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Links open in the same view; a loaded page hides the progress bar and reports the ad shown.
 */
public class WebPageClient extends WebViewClient {
	private final ActivityHtmlHelper helper;

	public WebPageClient(ActivityHtmlHelper helper) {
		this.helper = helper;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		helper.progressBar.setVisibility(View.GONE);
		helper.reportActiveSuccess();
	}
}
