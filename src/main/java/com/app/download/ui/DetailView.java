package com.app.download.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.download.R;
import com.p201601.util.AndroidUtil;

/**
 * One app's detail page, built in code: icon, name, version, size and the main button; the title,
 * two screenshots, the description with its expand arrow and the share button; the sub-app grid
 * with its refresh and list buttons; a second download button at the bottom. The view ids are the
 * ones ActivityDetailHelper reads.
 */
public class DetailView extends LinearLayout {
	public Button primaryButton, secondaryButton, shareButton, refreshButton,
			listButton;
	public ImageView iconView, screenshotOne, screenshotTwo,
			descriptionToggleIcon;
	public TextView descriptionView;
	public GridView subGridView;
	public ProgressBar loadingBar;
	private TextView nameView, versionView, sizeView, titleView;

	public DetailView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		int pad = dp(8);
		setPadding(pad, pad, pad, pad);

		// header: icon, name, version and size, main button
		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER_VERTICAL);
		iconView = new ImageView(context);
		iconView.setId(20005);
		header.addView(iconView, new LayoutParams(dp(56), dp(56)));
		LinearLayout names = new LinearLayout(context);
		names.setOrientation(VERTICAL);
		names.setPadding(pad, 0, pad, 0);
		nameView = text(names, 20006, 18);
		versionView = text(names, 20007, 13);
		sizeView = text(names, 20008, 13);
		header.addView(names, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		primaryButton = button(header, 20004, "下载");
		addView(header);

		// body: title, screenshots, description, share
		ScrollView scroll = new ScrollView(context);
		LinearLayout body = new LinearLayout(context);
		body.setOrientation(VERTICAL);
		titleView = text(body, 20009, 15);
		LinearLayout shots = new LinearLayout(context);
		screenshotOne = new ImageView(context);
		screenshotOne.setId(20015);
		screenshotOne.setScaleType(ImageView.ScaleType.FIT_CENTER);
		shots.addView(screenshotOne, new LayoutParams(0, dp(200), 1));
		screenshotTwo = new ImageView(context);
		screenshotTwo.setId(20016);
		screenshotTwo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		shots.addView(screenshotTwo, new LayoutParams(0, dp(200), 1));
		body.addView(shots);
		LinearLayout desc = new LinearLayout(context);
		descriptionView = text(desc, 20020, 14);
		descriptionView.setLines(3);
		descriptionView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		descriptionToggleIcon = new ImageView(context);
		descriptionToggleIcon.setId(20019);
		descriptionToggleIcon.setImageResource(R.drawable.arrow_down_icon);
		desc.addView(descriptionToggleIcon);
		body.addView(desc);
		shareButton = button(body, 20027, "分享");
		scroll.addView(body);
		addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		// sub apps: refresh and list buttons, the grid and its loading bar
		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		TextView label = text(bar, 20010, 15);
		label.setText("相关应用");
		label.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		refreshButton = button(bar, 20023, "刷新");
		listButton = button(bar, 20028, "更多");
		addView(bar);
		subGridView = new GridView(context);
		subGridView.setId(20024);
		subGridView.setNumColumns(4);
		subGridView.setVisibility(View.GONE);
		addView(subGridView, new LayoutParams(LayoutParams.MATCH_PARENT, dp(96)));
		loadingBar = new ProgressBar(context);
		loadingBar.setId(20025);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		addView(loadingBar, lp);

		secondaryButton = button(this, 20013, "下载");
	}

	/**
	 * A detail page without the sub-app grid (a sub app's page, or one opened from the list).
	 */
	public void setListMode() {
		subGridView.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		refreshButton.setVisibility(View.GONE);
	}

	public void setAppName(String name) {
		nameView.setText(name);
	}

	/**
	 * The size in bytes, shown in M (or K below 1 M).
	 */
	public void setFileSize(int size) {
		if (size >= 1024 * 1024) {
			sizeView.setText(String.format("大小：%.2fM", size / 1048576f));
		} else {
			sizeView.setText(String.format("大小：%.1fK", size / 1024f));
		}
	}

	public void setVersion(String version) {
		versionView.setText("版本：" + version);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setDescription(String description) {
		descriptionView.setText(description);
	}

	private int dp(float dip) {
		return AndroidUtil.dpToPx(getContext(), dip);
	}

	private TextView text(LinearLayout parent, int id, int sp) {
		TextView tv = new TextView(getContext());
		tv.setId(id);
		tv.setTextSize(sp);
		tv.setTextColor(Color.BLACK);
		parent.addView(tv);
		return tv;
	}

	private Button button(LinearLayout parent, int id, String label) {
		Button b = new Button(getContext());
		b.setId(id);
		b.setText(label);
		parent.addView(b);
		return b;
	}
}
