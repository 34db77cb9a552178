/* Stand-in for Alibaba's IM SDK (com.alibaba.wukong), an IM service that cannot be had here: an in-memory service
   doing the real work (login with openId and token, conversations, messages, unread counts, drafts, listeners). */
package com.alibaba.wukong.auth;

public class AuthInfo {
    private final long mopenId;

    public AuthInfo(long openId) {
        mopenId = openId;
    }

    public long getOpenId() {
        return mopenId;
    }
}
