/*
 * Passes every broadcast it receives to a new PackageChangeReceiver, with the same context and
 * intent.
 */
package com.renlara.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlara.sdk.other.PackageChangeReceiver;

public class RenlaraStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		new PackageChangeReceiver().onReceive(context, intent);
	}
}
