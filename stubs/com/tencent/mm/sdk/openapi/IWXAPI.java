/* Stand-in for the WeChat SDK (com.tencent.mm.sdk), a sign-in and share service that cannot be had here:
   requests start nothing; the answer WeChat would give comes back through handleIntent. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);
    int getWXAppSupportAPI();
    boolean sendReq(BaseReq req);
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
