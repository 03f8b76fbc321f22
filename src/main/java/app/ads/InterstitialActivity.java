package app.ads;

import android.app.Activity;
import android.os.Bundle;

/**
 * The interstitial screen; InterstitialAdHelper does the work.
 */
public class InterstitialActivity extends Activity
{
	private final InterstitialAdHelper helper = new InterstitialAdHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		helper.onCreate(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		helper.startHomeWatch();			// 监听 Home 键
	}

	@Override
	protected void onPause()
	{
		helper.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		helper.onDestroy();
		super.onDestroy();
	}
}
