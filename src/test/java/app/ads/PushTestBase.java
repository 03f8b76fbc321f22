/*
 * JUnit base class for the app.ads tests. Before each test it starts PushServer and
 * StubHttpServer, reports a connected Wi-Fi network and ample external storage, and runs
 * AdManager.init on the application. Two helpers are shared: pool stores ad JSON in AdConfig under
 * each ad's id, and await waits for work done on other threads.
 */
package app.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import kb.sj.config.AdConfig;
import stub.server.PushServer;
import stub.server.StubHttpServer;

/** The device (network, storage) and the stand-ins for the push API tests. */
abstract class PushTestBase
{
	/**
	 * Ad 501 as the server would send it. AD_502 is derived from it by changing the id, image, APK
	 * file name and ad name, and by adding "full":1.
	 */
	static final String AD_501 = "{\"ad_id\":501,\"name\":\"天天天气\",\"version\":\"1.3\",\"pg\":\"com.example.promoted\","
			+ "\"apk\":\"http://files.push.example:7880/files/promoted.apk\",\"images\":\"http://files.push.example:7880/files/banner1.png\"}";
	/**
	 * The last replace closes the name as "天天天气2" and inserts "full":1 right after it.
	 */
	static final String AD_502 = AD_501.replace("501", "502").replace("banner1", "banner2").replace("promoted.apk", "other.apk").replace("天气\"", "天气2\",\"full\":1");

	Application app;

	@Before
	public void setUpDevice() throws Exception
	{
		PushServer.start();
		StubHttpServer.start();
		app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Gives external storage free blocks, so downloads and installs see room on the device.
		ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		new AdManager().init(app);
	}

	static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Tries up to 300 times, 20 ms apart (about 6 seconds), idling the main looper each time
		// so posted work runs. The final assert fails the test on timeout.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static void pool(String... ads)
	{
		for (String ad : ads)
		{
			// The regex keeps only the digits after "ad_id":, so AD_501 is stored under "501" and
			// {"ad_id":0} under "0".
			AdConfig.putValue(ad.replaceAll(".*\"ad_id\":(\\d+).*", "$1"), ad);
		}
	}
}
