/* Stand-in for Alibaba's IM SDK (com.alibaba.wukong), an IM service that cannot be had here: an in-memory service
   doing the real work (login with openId and token, conversations, messages, unread counts, drafts, listeners). */
package com.alibaba.wukong.auth;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.IMEngine;

public class AuthService {
    private AuthInfo mlatest;
    private boolean mlogin;

    public boolean isLogin() {
        return mlogin;
    }

    public AuthInfo latestAuthInfo() {
        return mlatest;
    }

    public void autoLogin(long openId) {
        if (mlatest != null && mlatest.getOpenId() == openId)
            mlogin = true;
    }

    public void login(final LoginParam param, final Callback<AuthInfo> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!IMEngine.checkToken(param.openId, param.secretToken)) {
                    callback.onException("401", "invalid openId or token");
                    return;
                }
                mlatest = new AuthInfo(param.openId);
                mlogin = true;
                callback.onSuccess(mlatest);
            }
        });
    }

    public void logout() {
        mlogin = false;
    }
}
