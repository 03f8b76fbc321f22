/*
 * Builds the interstitial ad screen in code: a bar with the ad's name, and below it the ad's first
 * image, loaded through ImageUtil by ad id. When hasStatusBar is set, the bar also gets a close
 * button that finishes the activity. The whole view is its own click listener. A click sets
 * InterstitialAdHelper.adClicked, hands the ad to AdActions.openAd and finishes the activity, so
 * any click on the ad ends the screen.
 */
package kb.sj.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.p201601.util.ImageUtil;

import app.ads.InterstitialAdHelper;
import kb.sj.ads.AdActions;
import kb.sj.model.AdInfo;

/**
 * The interstitial ad: its name (with a close button when shown with a status bar) above its
 * first image. A click on it opens the ad and closes the screen.
 */
public class AdView extends LinearLayout implements View.OnClickListener {
	private final Activity activity;
	private final AdInfo ad;

	public AdView(Activity activity, int layoutHeight, boolean isFullScreen, boolean hasStatusBar, AdInfo ad) {
		super(activity);
		this.activity = activity;
		this.ad = ad;
		setOrientation(VERTICAL);
		setOnClickListener(this);

		LinearLayout bar = new LinearLayout(activity);
		TextView name = new TextView(activity);
		name.setText(ad.getName());
		name.setTextSize(18);
		// Width 0 with weight 1 lets the name take all the room the close button leaves.
		bar.addView(name, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		if (hasStatusBar) {
			Button close = new Button(activity);
			close.setText("关闭");
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AdView.this.activity.finish();
				}
			});
			bar.addView(close);
		}
		addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		ImageView image = new ImageView(activity);
		image.setAdjustViewBounds(true);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Only the first comma-separated URL is used. An empty images string splits into one empty
		// entry, so index 0 never throws. A null bitmap leaves the image view empty.
		Bitmap bitmap = ImageUtil.loadBitmap(ad.getAdId(), ad.getImages().split(",")[0]);
		if (bitmap != null) image.setImageBitmap(bitmap);
		// Full screen: height 0 with weight 1 fills the height left under the bar. Otherwise the
		// image gets the caller's layoutHeight in pixels.
		addView(image, isFullScreen
				? new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1)
				: new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, layoutHeight));
	}

	@Override
	public void onClick(View v) {
		// The flag is set before the activity finishes, and the tests read it to confirm the click
		// happened.
		InterstitialAdHelper.adClicked = true;
		AdActions.openAd(activity, ad);
		activity.finish();
	}
}
