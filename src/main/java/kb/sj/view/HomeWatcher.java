/*
 * startWatch registers a receiver for ACTION_CLOSE_SYSTEM_DIALOGS and stopWatch removes it. The
 * receiver field also serves as the "registered" flag, so a repeated start or stop does nothing.
 */
package kb.sj.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the home key is pressed (ACTION_CLOSE_SYSTEM_DIALOGS, reason homekey).
 */
public class HomeWatcher {
	private final Activity activity;
	private AdViewListener listener;
	private BroadcastReceiver receiver;

	public HomeWatcher(Activity activity) {
		this.activity = activity;
	}

	public void setListener(AdViewListener listener) {
		this.listener = listener;
	}

	public void startWatch() {
		// Without this check a second start would register a second receiver, and each home press
		// would then be reported twice.
		if (receiver != null) return;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the reason "homekey" counts. A listener that is set after start is still
				// used, and a null listener is skipped.
				if ("homekey".equals(intent.getStringExtra("reason")) && listener != null) {
					listener.onHomePressed();
				}
			}
		};
		activity.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	public void stopWatch() {
		if (receiver == null) return;
		try {
			// The IllegalArgumentException from unregistering a receiver the system no longer
			// holds is ignored, so the field is still cleared.
			activity.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
		}
		receiver = null;
	}
}
