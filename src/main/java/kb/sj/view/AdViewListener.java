package kb.sj.view;

/**
 * Callbacks for an ad screen. HomeWatcher calls onHomePressed when the home key closes the system
 * dialogs.
 */
public interface AdViewListener {
	void onAdDismissed();

	void onHomePressed();
}
