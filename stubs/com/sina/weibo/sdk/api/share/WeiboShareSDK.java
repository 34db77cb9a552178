/* Stand-in for the Weibo SDK (com.sina.weibo.sdk), a sign-in and share service that cannot be had here:
   requests start nothing; the answer the Weibo app would give comes back through authorizeCallBack. */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;

public class WeiboShareSDK {
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            public boolean registerApp() {
                return true;
            }

            public boolean isWeiboAppSupportAPI() {
                return true;
            }

            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                return true;
            }
        };
    }
}
