package kb.sj.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;

import com.p201601.net.CallRequest;

import app.ads.InterstitialActivity;
import kb.sj.config.AdConfig;
import kb.sj.model.AdInfo;

/**
 * 广告展示、预加载与上报.
 */
public class AppUtil {
	private static final String TAG = AppUtil.class.getName();

	public static void initialize(Context ctx) {
		AdConfig.init(ctx);
	}

	/**
	 * With ads allowed, shows the next ad of the local pool on the interstitial screen. The third
	 * argument is not used.
	 */
	public static void showAds(Context ctx, boolean allowed, boolean unused) {
		if (!allowed || ctx == null) return;

		AdConfig.init(ctx);
		AdInfo ad = AdManager.pickAdToShow();
		if (ad == null) {
			Logger.logInfo(TAG, "no ad to show");
			return;
		}

		AdConfig.setAdShown(String.valueOf(ad.getAdId()));
		app.ads.AdManager.currentAd = ad;

		Intent intent = new Intent(ctx, InterstitialActivity.class);
		intent.putExtra("j", 1);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * Reports the installed apps and, with ads allowed, preloads the ads' icons one after another.
	 * The second argument is not used.
	 */
	public static void prepareAds(final Context ctx, boolean unused, boolean allowed) {
		if (ctx == null) return;

		new Thread() {
			@Override
			public void run() {
				CallRequest.reportInstalledApps(ctx);
			}
		}.start();

		if (allowed) {
			AdManager.preloadIcons(new IconHandler());
		}
	}

	/** Loads the next missing icon each time one has been loaded (10038 from IconPreloadCallback). */
	private static class IconHandler extends Handler {
		IconHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 10038) {
				AdManager.preloadIcons(this);
			}
		}
	}

	/**
	 * Sends one report: an HTTP GET of its URL. Call it off the main thread.
	 * @return true when the server answered 200.
	 */
	public static boolean sendReport(Context ctx, String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			int code = conn.getResponseCode();
			Logger.logInfo(TAG, "report " + url + " => " + code);
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Logger.logException(TAG, "report failed: " + url, e);
			return false;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
