// Stand-in for the WeChat SDK's IWXAPI interface.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);
}
