// Stand-in for Tencent XG push configuration; only remembers the debug flag.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

	static boolean debug;

	public static void enableDebug(Context context, boolean enable) {
		debug = enable;
	}
}
