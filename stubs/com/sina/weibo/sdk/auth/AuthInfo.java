/* Stand-in for the Weibo SDK (com.sina.weibo.sdk), a sign-in and share service that cannot be had here:
   requests start nothing; the answer the Weibo app would give comes back through authorizeCallBack. */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    public String appKey;
    public String redirectUrl;
    public String scope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }
}
