/* Stand-in for Alibaba's IM SDK (com.alibaba.wukong), an IM service that cannot be had here: an in-memory service
   doing the real work (login with openId and token, conversations, messages, unread counts, drafts, listeners). */
package com.alibaba.wukong.im;

import java.util.List;

public class MessageBuilder {
    public Message buildTextMessage(String text) {
        return new Message(new MessageContent.TextContent(text));
    }

    public Message buildImageMessage(String localPath) {
        return new Message(new MessageContent.ImageContent(localPath));
    }

    public Message buildAudioMessage(String localPath, long durationMs, List<Integer> volumes) {
        return new Message(new MessageContent.AudioContent(localPath, durationMs));
    }
}
