/*
 * Static facade for the popup ad. The init, open, close, destroy, back-key and close-listener
 * calls are forwarded to one controller held in a static field and shared by every caller.
 * getPopupView builds an embeddable view directly from the cached popup configuration, and
 * setPlatformId writes the channel into the config manager.
 */
package com.renlara.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.renlara.sdk.other.AdConfigManager;
import com.renlara.sdk.other.AdPopupView;
import com.renlara.sdk.other.PopupAdController;
import com.renlara.sdk.other.PopupAdControllerImpl;

public class RenlaraPopupAd {

	/**
	 * Created when the class loads and kept for the life of the process; the facade methods add no
	 * checks before delegating to it.
	 */
	private static PopupAdController controller = new PopupAdControllerImpl();

	/**
	 * 初始化插屏默认显示
	 * 
	 * @param context 建议传入ApplicationContext，或者ActivityContext.若传入的是ActivityContext，请在onDestroy发布调用AdcocoaPopupAd.destroy(Context)方法。
	 */
	public static void init(Context context) {
		controller.init(context);
	}

	/**
	 * 打开插屏广告
	 * @param context 建议传入ApplicationContext，若传入的是ActivityContext，请在onDestroy发布调用AdcocoaPopupAd.destroy(Context)方法。
	 * @param listener 广告的监听器
	 */
	public static void open(Context context, RenlaraPopupAdListener listener) {
		controller.open(context, listener);
	}

	/**
	 * 设置能否通过返回键关闭广告
	 * @param enabled 是否能关闭
	 */
	public static void setCloseableOnBackPressd(boolean enabled) {
		controller.setCloseableOnBackPressd(enabled);
	}

	/**
	 * 当广告展示后，关闭时调用的借口
	 * @param listener 广告的监听器
	 */
	public static void setOnCloseListener(RenlaraPopupAdListener listener) {
		controller.setOnCloseListener(listener);
	}

	/**
	 * 当Activity的onDestory方法被调用后，请调用此方法
	 * @param context Context
	 */
	public static void destroy(Context context) {
		controller.destroy(context);
	}

	/**
	 * 手动关闭广告
	 * @param context 当前activity的Context
	 */
	public static void close(Context context) {
		controller.close(context);
	}
	
	/**
	 * 配置开启时返回插屏视图，否则返回null
	 */
    public static View getPopupView(Activity activity) {
        // Only a config value of 1 enables the view; any other value returns null, which callers
        // must handle. Each enabled call builds a new full-screen view, so no close button is
        // added to it.
        if (AdConfigManager.getInstance().getPopupConfig().popupViewEnabled.intValue() == 1) {
            return new AdPopupView(activity, true);
        } else {
            return null;
        }
    }

	/**
	 * 设置渠道
	 */
	public static void setPlatformId(String channel) {
		AdConfigManager.getInstance().setPlatformId(channel);
	}
}
