/* Stand-in for Alibaba's IM SDK (com.alibaba.wukong), an IM service that cannot be had here: an in-memory service
   doing the real work (login with openId and token, conversations, messages, unread counts, drafts, listeners). */
package com.alibaba.wukong.im;

public class User {
    private final String mnickname;
    private final String mavatar;

    User(String nickname, String avatar) {
        mnickname = nickname;
        mavatar = avatar;
    }

    public String nickname() {
        return mnickname;
    }

    public String avatar() {
        return mavatar;
    }
}
