package com.app.download.ui.gallery;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;

/**
 * The gallery's page: the screenshots (50001), the radio indicators at the bottom (50002) and the
 * close button at the top right (50003).
 */
public class GalleryLayout extends FrameLayout {
	public GalleryLayout(Context context) {
		super(context);
		GalleryGridView gallery = new GalleryGridView(context);
		gallery.setId(50001);
		addView(gallery, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		RadioGroup radioGroup = new RadioGroup(context);
		radioGroup.setId(50002);
		radioGroup.setOrientation(RadioGroup.HORIZONTAL);
		addView(radioGroup, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
						| Gravity.CENTER_HORIZONTAL));

		ImageView close = new ImageView(context);
		close.setId(50003);
		close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}
}
