/* Stand-in for Alibaba's IM SDK (com.alibaba.wukong), an IM service that cannot be had here: an in-memory service
   doing the real work (login with openId and token, conversations, messages, unread counts, drafts, listeners). */
package com.alibaba.wukong.im;

import java.io.Serializable;

public abstract class MessageContent implements Serializable {
    public static final int TEXT = 1;
    public static final int IMAGE = 2;
    public static final int AUDIO = 3;

    public abstract int type();

    public static class TextContent extends MessageContent {
        private final String mtext;

        public TextContent(String text) {
            mtext = text;
        }

        public int type() {
            return TEXT;
        }

        public String text() {
            return mtext;
        }
    }

    public static class MediaContent extends MessageContent {
        private final int mtype;
        String murl;

        MediaContent(int type, String url) {
            mtype = type;
            murl = url;
        }

        public int type() {
            return mtype;
        }

        public String url() {
            return murl;
        }
    }

    public static class ImageContent extends MediaContent {
        public ImageContent(String url) {
            super(IMAGE, url);
        }
    }

    public static class AudioContent extends MediaContent {
        private final long mduration;

        public AudioContent(String url, long durationMs) {
            super(AUDIO, url);
            mduration = durationMs;
        }

        public long duration() {
            return mduration;
        }
    }
}
