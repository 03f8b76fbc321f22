/*
 * A dialog without a title whose content is built in showAd. An optional ad box (first image and
 * name, id ID_AD) sits above a row of two equal-width buttons with ids ID_OK and ID_CANCEL. The
 * dialog handles every click itself: it opens the ad first when the box was tapped, then passes
 * the same view to the host's listener, which can switch on getId. The dialog never dismisses
 * itself.
 */
package kb.sj.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.p201601.util.ImageUtil;

import kb.sj.ads.AdActions;
import kb.sj.model.AdInfo;

/**
 * The promotion dialog: the ad (first image and name) when there is one, and the buttons
 * 确定 and 取消. Every click goes to the host's listener (by view id); a click on the ad also
 * opens it. The host closes the dialog.
 */
public class PromotionDialog extends Dialog implements View.OnClickListener {
	/**
	 * Fixed ids, so host listeners and tests can find these views with findViewById or compare
	 * them with getId.
	 */
	public static final int ID_AD = 30001;
	public static final int ID_OK = 30002;
	public static final int ID_CANCEL = 30003;

	private final Activity activity;
	private final View.OnClickListener listener;
	private AdInfo ad;

	public PromotionDialog(Activity activity, View.OnClickListener listener) {
		super(activity);
		this.activity = activity;
		this.listener = listener;
		// requestWindowFeature must run before any content is set, so it is called in the
		// constructor, ahead of showAd.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Rebuilds the whole content on each call and then shows the dialog. With a null ad only the
	 * buttons appear, and no view has ID_AD.
	 */
	public void showAd(AdInfo ad) {
		this.ad = ad;
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);

		if (ad != null) {
			LinearLayout adBox = new LinearLayout(activity);
			adBox.setOrientation(LinearLayout.VERTICAL);
			adBox.setId(ID_AD);
			adBox.setOnClickListener(this);
			ImageView image = new ImageView(activity);
			image.setAdjustViewBounds(true);
			// Only the first comma-separated image is used, the same way AdView loads it. A null
			// bitmap leaves the image view empty.
			Bitmap bitmap = ImageUtil.loadBitmap(ad.getAdId(), ad.getImages().split(",")[0]);
			if (bitmap != null) image.setImageBitmap(bitmap);
			adBox.addView(image);
			TextView name = new TextView(activity);
			name.setText(ad.getName());
			adBox.addView(name);
			root.addView(adBox);
		}

		LinearLayout buttons = new LinearLayout(activity);
		buttons.addView(button(ID_OK, "确定"), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(button(ID_CANCEL, "取消"), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);

		setContentView(root);
		show();
	}

	private Button button(int id, String text) {
		Button b = new Button(activity);
		b.setId(id);
		b.setText(text);
		b.setOnClickListener(this);
		return b;
	}

	@Override
	public void onClick(View v) {
		// The ad box exists only when an ad was given, so ad is not null here.
		if (v.getId() == ID_AD) {
			AdActions.openAd(activity, ad);
		}
		// A null listener is allowed. Clicks then only open the ad, and the dialog stays open.
		if (listener != null) {
			listener.onClick(v);
		}
	}
}
