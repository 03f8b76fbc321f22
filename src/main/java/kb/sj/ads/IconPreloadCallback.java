package kb.sj.ads;

import android.os.Handler;

import kb.sj.callback.ResourceCallback;
import kb.sj.config.AdConfig;

/**
 * Ad resource callback that, on success, records the ad's icon as loaded and, when a handler was
 * given, sends message 10038 to it.
 */
class IconPreloadCallback implements ResourceCallback{
	private final Handler handler;
	
	IconPreloadCallback(Handler handler){
		this.handler = handler;
	}
	
	@Override
	public void onSuccess(int adId, String tag) {
		Logger.logInfo("FsInfoUtil", "iterate preGet the local data pic resources success!");
		AdConfig.markIconLoaded(adId);
		if(handler != null)
			handler.sendEmptyMessage(10038);
	}
}
