/* Stand-in for Alibaba's IM SDK (com.alibaba.wukong), an IM service that cannot be had here: an in-memory service
   doing the real work (login with openId and token, conversations, messages, unread counts, drafts, listeners). */
package com.alibaba.wukong.auth;

public class LoginParam {
    public long openId;
    public String secretToken;
    public String appKey;
    public String domain;
}
