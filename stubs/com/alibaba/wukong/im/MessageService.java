/* Stand-in for Alibaba's IM SDK (com.alibaba.wukong), an IM service that cannot be had here: an in-memory service
   doing the real work (login with openId and token, conversations, messages, unread counts, drafts, listeners). */
package com.alibaba.wukong.im;

import java.util.ArrayList;
import java.util.List;

public class MessageService {
    private final List<MessageListener> mlisteners = new ArrayList<MessageListener>();

    public void addMessageListener(MessageListener l) {
        if (!mlisteners.contains(l))
            mlisteners.add(l);
    }

    public void removeMessageListener(MessageListener l) {
        mlisteners.remove(l);
    }

    // each listener gets its own copy of the list
    void fireAdded(Message m) {
        for (MessageListener l : new ArrayList<MessageListener>(mlisteners))
            l.onAdded(IMEngine.listOf(m), MessageListener.DataType.NORMAL);
    }

    void fireRemoved(Message m) {
        for (MessageListener l : new ArrayList<MessageListener>(mlisteners))
            l.onRemoved(IMEngine.listOf(m));
    }

    void fireChanged(Message m) {
        for (MessageListener l : new ArrayList<MessageListener>(mlisteners))
            l.onChanged(IMEngine.listOf(m));
    }
}
