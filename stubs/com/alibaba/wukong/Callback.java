/* Stand-in for Alibaba's IM SDK (com.alibaba.wukong), an IM service that cannot be had here: an in-memory service
   doing the real work (login with openId and token, conversations, messages, unread counts, drafts, listeners). */
package com.alibaba.wukong;

public interface Callback<T> {
    void onSuccess(T result);
    void onException(String code, String reason);
    void onProgress(T result, int progress);
}
