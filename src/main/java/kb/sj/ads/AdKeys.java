package kb.sj.ads;

/**
 * JSON keys of the ad list shared by the list and its ads.
 */
public class AdKeys {
	public static final String TAG = "tag";
	public static final String SORT = "sort";
	public static final String RANK = "rank";
}
