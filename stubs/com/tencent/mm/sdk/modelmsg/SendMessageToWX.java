/* Stand-in for the WeChat SDK (com.tencent.mm.sdk), a sign-in and share service that cannot be had here:
   requests start nothing; the answer WeChat would give comes back through handleIntent. */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;
        public int scene;
        public WXMediaMessage message;
    }
}
