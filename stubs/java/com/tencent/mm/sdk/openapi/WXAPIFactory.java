// Stand-in for the WeChat SDK's WXAPIFactory; the returned API only logs and never registers.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, final String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				Log.i("WXAPI", "WeChat stand-in: registerApp(" + id + "), not registered");
				return false;
			}
		};
	}
}
