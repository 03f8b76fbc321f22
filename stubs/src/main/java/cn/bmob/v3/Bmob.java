/*
 * Stand-in for the Bmob cloud database SDK (cn.bmob.v3): initialize only remembers the
 * application key and context that BmobQuery then uses.
 */
package cn.bmob.v3;

import android.content.Context;

public class Bmob {
	static Context context;
	static String appKey;

	public static void initialize(Context ctx, String key) {
		context = ctx.getApplicationContext();
		appKey = key;
	}
}
