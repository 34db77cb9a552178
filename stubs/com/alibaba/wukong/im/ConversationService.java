/* Stand-in for Alibaba's IM SDK (com.alibaba.wukong), an IM service that cannot be had here: an in-memory service
   doing the real work (login with openId and token, conversations, messages, unread counts, drafts, listeners). */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConversationService {
    private final List<ConversationListener> mlisteners = new ArrayList<ConversationListener>();
    private final List<ConversationChangeListener> mchangeListeners = new ArrayList<ConversationChangeListener>();

    public void addConversationListener(ConversationListener l) {
        if (!mlisteners.contains(l))
            mlisteners.add(l);
    }

    public void removeConversationListener(ConversationListener l) {
        mlisteners.remove(l);
    }

    public void addConversationChangeListener(ConversationChangeListener l) {
        if (!mchangeListeners.contains(l))
            mchangeListeners.add(l);
    }

    public void removeConversationChangeListener(ConversationChangeListener l) {
        mchangeListeners.remove(l);
    }

    public void listConversations(final Callback<List<Conversation>> callback, final int count, final int type) {
        IMEngine.post(new Runnable() {
            public void run() {
                if (!IMEngine.isLogin()) {
                    callback.onException("11", "not logged in");
                    return;
                }
                List<Conversation> list = new ArrayList<Conversation>();
                for (Conversation c : IMEngine.conversationsOf(IMEngine.me()))
                    if (c.type() == type)
                        list.add(c);
                Collections.sort(list);
                callback.onSuccess(list.size() > count ? list.subList(0, count) : list);
            }
        });
    }

    public void createConversation(final Callback<Conversation> callback, String title, String icon, Message sysMsg,
                                   final int type, final Long... openIds) {
        IMEngine.post(new Runnable() {
            public void run() {
                if (!IMEngine.isLogin()) {
                    callback.onException("11", "not logged in");
                    return;
                }
                callback.onSuccess(IMEngine.conversation(IMEngine.me(), openIds[0], type));
            }
        });
    }

    public void removeConversations(final Callback<Void> callback, final String... conversationIds) {
        final List<Conversation> removed = new ArrayList<Conversation>();
        for (String id : conversationIds) {
            Conversation c = IMEngine.remove(id);
            if (c != null)
                removed.add(c);
        }
        IMEngine.post(new Runnable() {
            public void run() {
                if (!removed.isEmpty())
                    for (ConversationListener l : new ArrayList<ConversationListener>(mlisteners))
                        l.onRemoved(new ArrayList<Conversation>(removed));
                callback.onSuccess(null);
            }
        });
    }

    void fireAdded(final Conversation c) {
        for (ConversationListener l : new ArrayList<ConversationListener>(mlisteners))
            l.onAdded(IMEngine.listOf(c));
    }

    void fireLatestMessageChanged(Conversation c) {
        for (ConversationChangeListener l : new ArrayList<ConversationChangeListener>(mchangeListeners))
            l.onLatestMessageChanged(IMEngine.listOf(c));
    }

    void fireUnreadCountChanged(Conversation c) {
        for (ConversationChangeListener l : new ArrayList<ConversationChangeListener>(mchangeListeners))
            l.onUnreadCountChanged(IMEngine.listOf(c));
    }
}
