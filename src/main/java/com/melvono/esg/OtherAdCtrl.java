/*
 * Acts on the two extra ad switches: when enabled, showCoco configures the Renlara popup ad and
 * opens it, while showXiaomi only logs.
 */
package com.melvono.esg;

import android.content.Context;
import android.util.Log;

import com.renlara.sdk.RenlaraPopupAd;

public class OtherAdCtrl {

	public static void showCoco(Context ctx,boolean bShow){
		if(bShow){
			Log.e("AD", "coco show");
			RenlaraPopupAd.setPlatformId("YOUR_RENLARA_PLATFORM_ID");
			RenlaraPopupAd.init(ctx);
			RenlaraPopupAd.open(ctx, null);
			RenlaraPopupAd.setCloseableOnBackPressd(true);
		}
	}
	public static void showXiaomi(Context ctx,boolean bShow){
		if(bShow){
			Log.e("AD", "xiaomi show");
		}
	}
}
