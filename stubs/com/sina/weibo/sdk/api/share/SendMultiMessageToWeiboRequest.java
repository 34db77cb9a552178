/* Stand-in for the Weibo SDK (com.sina.weibo.sdk), a sign-in and share service that cannot be had here:
   requests start nothing; the answer the Weibo app would give comes back through authorizeCallBack. */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {
    public WeiboMultiMessage multiMessage;
    public String transaction;
}
