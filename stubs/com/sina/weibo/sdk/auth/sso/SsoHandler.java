/* Stand-in for the Weibo SDK (com.sina.weibo.sdk), a sign-in and share service that cannot be had here:
   requests start nothing; the answer the Weibo app would give comes back through authorizeCallBack. */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    private WeiboAuthListener mlistener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    public void authorize(WeiboAuthListener listener) {
        mlistener = listener;
    }

    /** The Weibo app's answer: RESULT_OK with its values, an "error" extra, or a cancel. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        WeiboAuthListener listener = mlistener;
        if (listener == null)
            return;
        mlistener = null;
        if (resultCode != Activity.RESULT_OK || data == null)
            listener.onCancel();
        else if (data.hasExtra("error"))
            listener.onWeiboException(new WeiboException(data.getStringExtra("error")));
        else
            listener.onComplete(data.getExtras() == null ? new Bundle() : data.getExtras());
    }
}
