package kb.sj.request;

/**
 * Result 0 is success.
 */
public interface RegisterListener {
	void onRegisterResult(int tag, int result);
}
