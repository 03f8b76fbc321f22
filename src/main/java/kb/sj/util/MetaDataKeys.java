package kb.sj.util;

/**
 * Names of the manifest meta-data the SDK reads.
 */
public class MetaDataKeys {
	public static final String APP_KEY = "PUSH_APPKEY";
	public static final String CHANNEL = "PUSH_CHANNEL";
}
