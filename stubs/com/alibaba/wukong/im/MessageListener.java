/* Stand-in for Alibaba's IM SDK (com.alibaba.wukong), an IM service that cannot be had here: an in-memory service
   doing the real work (login with openId and token, conversations, messages, unread counts, drafts, listeners). */
package com.alibaba.wukong.im;

import java.util.List;

public interface MessageListener {
    enum DataType { NORMAL, SYNC }

    void onAdded(List<Message> messages, DataType dataType);
    void onRemoved(List<Message> messages);
    void onChanged(List<Message> messages);
}
