/*
 * Operations a host uses to set up, open, close and tear down the popup ad screen and to choose
 * its close behaviour.
 */
package com.renlara.sdk.other;

import android.content.Context;

import com.renlara.sdk.RenlaraPopupAdListener;

public interface PopupAdController {

	void init(Context context);

	void open(Context context, RenlaraPopupAdListener listener);

	void setCloseableOnBackPressd(boolean enabled);

	void setOnCloseListener(RenlaraPopupAdListener listener);

	void destroy(Context context);

	void close(Context context);
}
