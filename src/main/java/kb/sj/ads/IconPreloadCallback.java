package kb.sj.ads;

import android.os.Handler;

import kb.sj.callback.ResourceCallback;
import kb.sj.config.AdConfig;

class IconPreloadCallback implements ResourceCallback{
	private final Handler h;
	
	IconPreloadCallback(Handler h){
		this.h = h;
	}
	
	@Override
	public void onSuccess(int adId, String id) {
		Logger.logInfo("FsInfoUtil", "iterate preGet the local data pic resources success!");
		AdConfig.markIconLoaded(adId);
		if(h != null)
			h.sendEmptyMessage(10038);
	}
}
