/* Stand-in for the WeChat SDK (com.tencent.mm.sdk), a sign-in and share service that cannot be had here:
   requests start nothing; the answer WeChat would give comes back through handleIntent. */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject object) {
        mediaObject = object;
    }
}
