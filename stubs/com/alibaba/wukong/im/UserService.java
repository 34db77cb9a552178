/* Stand-in for Alibaba's IM SDK (com.alibaba.wukong), an IM service that cannot be had here: an in-memory service
   doing the real work (login with openId and token, conversations, messages, unread counts, drafts, listeners). */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

public class UserService {
    public void getUser(final Callback<User> callback, final long openId) {
        IMEngine.post(new Runnable() {
            public void run() {
                User u = IMEngine.user(openId);
                if (u == null)
                    callback.onException("404", "no such user");
                else
                    callback.onSuccess(u);
            }
        });
    }
}
