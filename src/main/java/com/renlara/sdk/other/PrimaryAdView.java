/*
 * Builds a fixed-size white card that holds a view switcher from the popup view and an orange
 * download button pinned to the bottom centre. Both send their clicks to the owning popup view,
 * which also holds the ad list that bind reads. bind looks up the ad for a position. Once that
 * ad's bitmap is available, bind puts it in the switcher's image and shows the button; otherwise
 * it goes back to child 0 and hides the button.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.p201601.util.AndroidUtil;

/**
 * 广告图片 (加载中时显示加载视图) 和下载按钮
 */
public class PrimaryAdView extends RelativeLayout {

	final AdPopupView popupView;
	final ViewSwitcher switcher;
	final TextView downloadButton;

	public PrimaryAdView(AdPopupView popupView, Context context) {
		// Uses the ids 107 and 108 and a 300 by 300 dp card; SecondaryAdView passes its own ids
		// and a smaller height.
		this(popupView, context, 107, 108, 300, 300);
	}

	PrimaryAdView(AdPopupView popupView, Context context, int imageId, int buttonId, int widthInDp, int heightInDp) {
		super(context);
		this.popupView = popupView;
		// The size is given in dp and converted to pixels, so the card has the same physical size
		// on any screen density.
		setLayoutParams(new RelativeLayout.LayoutParams(AndroidUtil.dpToPx(context, widthInDp), AndroidUtil.dpToPx(context, heightInDp)));
		setBackgroundColor(Color.WHITE);

		switcher = popupView.createSwitcher();
		switcher.setId(imageId);
		switcher.setLayoutParams(popupView.createContentParams());
		switcher.setOnClickListener(popupView);
		addView(switcher);

		downloadButton = new TextView(context);
		downloadButton.setId(buttonId);
		downloadButton.setGravity(Gravity.CENTER);
		downloadButton.setTextColor(Color.WHITE);
		downloadButton.setBackgroundColor(0xFFFF7400);
		int padding = AndroidUtil.dpToPx(context, 8);
		downloadButton.setPadding(padding, padding, padding, padding);
		// The button wraps its text and is placed by rules against the card rather than against
		// the switcher.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.bottomMargin = AndroidUtil.dpToPx(context, 16);
		downloadButton.setLayoutParams(params);
		downloadButton.setOnClickListener(popupView);
		// Starts hidden so that no button shows before bind has found a bitmap.
		downloadButton.setVisibility(View.GONE);
		addView(downloadButton);
	}

	/** 显示该位置的广告；图片还没有时显示加载视图 */
	public void bind(int pos) {
		// A position past the end of the list gives no ad, and the method then takes the loading
		// path below.
		AdInfo ad = pos < popupView.ads.size() ? popupView.ads.get(pos) : null;
		Bitmap bitmap = ad != null ? ImageLoader.getInstance().loadBitmap(ad.imageUrl, false) : null;
		if (bitmap == null) {
			// Each child is set only when it is not already displayed, so repeated binds leave the
			// switcher alone.
			if (switcher.getDisplayedChild() != 0) switcher.setDisplayedChild(0);
			downloadButton.setVisibility(View.GONE);
			return;
		}
		((ImageView) switcher.findViewWithTag("tag_server_ad")).setImageBitmap(bitmap);
		if (switcher.getDisplayedChild() != 1) switcher.setDisplayedChild(1);
		downloadButton.setText("下载 " + ad.appName);
		downloadButton.setVisibility(View.VISIBLE);
	}
}
