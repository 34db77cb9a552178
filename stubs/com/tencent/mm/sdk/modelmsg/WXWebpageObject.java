/* Stand-in for the WeChat SDK (com.tencent.mm.sdk), a sign-in and share service that cannot be had here:
   requests start nothing; the answer WeChat would give comes back through handleIntent. */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
