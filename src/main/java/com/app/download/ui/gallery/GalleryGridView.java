package com.app.download.ui.gallery;

import android.content.Context;
import android.widget.Gallery;

/**
 * The horizontally paging strip of screenshots.
 */
public class GalleryGridView extends Gallery {
	public GalleryGridView(Context context) {
		super(context);
	}
}
