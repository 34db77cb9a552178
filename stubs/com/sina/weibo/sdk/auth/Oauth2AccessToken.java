/* Stand-in for the Weibo SDK (com.sina.weibo.sdk), a sign-in and share service that cannot be had here:
   requests start nothing; the answer the Weibo app would give comes back through authorizeCallBack. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String mtoken;
    private String muid;
    private long mexpiresTime;

    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.mtoken = values.getString("access_token");
        token.muid = values.getString("uid");
        String expires = values.getString("expires_in");
        if (!TextUtils.isEmpty(expires))
            token.mexpiresTime = System.currentTimeMillis() + Long.parseLong(expires) * 1000;
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mtoken) && (mexpiresTime == 0 || System.currentTimeMillis() < mexpiresTime);
    }

    public String getToken() {
        return mtoken;
    }

    public String getUid() {
        return muid;
    }
}
