// Stand-in for ShareSDK's framework entry point; initialisation is a no-op.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
