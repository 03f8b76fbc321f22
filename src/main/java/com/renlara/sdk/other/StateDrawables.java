/*
 * Builds a drawable that switches between a pressed and a normal image, both loaded from the app's
 * assets.
 */
package com.renlara.sdk.other;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class StateDrawables {

	/** 按下时和平时的 assets 图片 */
	public static Drawable create(Context context, String pressedAsset, String normalAsset) {
		StateListDrawable drawable = new StateListDrawable();
		Drawable pressed = AssetDrawables.load(context, pressedAsset);
		// The pressed state is added first because a StateListDrawable uses the first matching
		// state set, and the empty set matches every state.
		if (pressed != null) drawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
		Drawable normal = AssetDrawables.load(context, normalAsset);
		// An asset that fails to load is skipped, so the drawable lacks that state rather than
		// failing.
		if (normal != null) drawable.addState(new int[0], normal);
		return drawable;
	}
}
