// Stand-in for Tencent XG push manager; registration is only logged, nothing is sent anywhere.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public class XGPushManager {

	public static void registerPush(Context context) {
		Log.i("XGPush", "XGPush stand-in: registerPush, nothing sent");
	}
}
