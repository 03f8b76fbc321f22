package app.ads;

import com.app.download.ClassNameTable;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Starts the service and republishes the helper's ad config.
 */
class ServiceStartHandler extends Handler
{
	final InterstitialAdHelper owner;

	ServiceStartHandler(InterstitialAdHelper adHelper)
	{
		owner = adHelper;
	}

	@Override
	public void handleMessage(Message msg)
	{
		final Intent intent = new Intent(owner.activity, ClassNameTable.serviceClass);				
		intent.putExtra("a", 12);
		
		// Set before startService so the service sees this config in AdManager.currentAd.
		AdManager.currentAd = owner.config;
		owner.activity.startService(intent);
		
		super.handleMessage(msg);
	}
}
