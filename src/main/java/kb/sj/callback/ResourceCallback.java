/*
 * Declares a single success callback that carries an ad id and its tag.
 */
package kb.sj.callback;

public interface ResourceCallback {
	void onSuccess(int adId, String tag);
}
