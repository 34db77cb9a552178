/* Stand-in for Alibaba's IM SDK (com.alibaba.wukong), an IM service that cannot be had here: an in-memory service
   doing the real work (login with openId and token, conversations, messages, unread counts, drafts, listeners). */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A single chat between two openIds. Copies (as an Intent extra) act on the service's data by conversation id. */
public class Conversation implements Serializable, Comparable<Conversation> {
    private final String mid;
    private final long ma, mb;
    private final int mtype;

    Conversation(long a, long b, int type) {
        ma = Math.min(a, b);
        mb = Math.max(a, b);
        mtype = type;
        mid = ma + ":" + mb;
    }

    public String conversationId() {
        return mid;
    }

    public int type() {
        return mtype;
    }

    public String title() {
        User u = IMEngine.user(getOtherOpenId());
        return u == null ? "" : u.nickname();
    }

    public long getOtherOpenId() {
        return IMEngine.me() == ma ? mb : ma;
    }

    boolean has(long openId) {
        return ma == openId || mb == openId;
    }

    public Message latestMessage() {
        IMEngine.Data d = IMEngine.data(mid);
        return d == null || d.messages.isEmpty() ? null : d.messages.get(d.messages.size() - 1);
    }

    public int unreadMessageCount() {
        IMEngine.Data d = IMEngine.data(mid);
        return d == null ? 0 : d.unread;
    }

    public String draftMessage() {
        IMEngine.Data d = IMEngine.data(mid);
        return d == null ? "" : d.draft;
    }

    public void resetUnreadCount() {
        IMEngine.Data d = IMEngine.data(mid);
        if (d != null && d.unread != 0) {
            d.unread = 0;
            IMEngine.conversations().fireUnreadCountChanged(this);
        }
    }

    public void addUnreadCount(int n) {
        IMEngine.Data d = IMEngine.data(mid);
        if (d != null) {
            d.unread += n;
            IMEngine.conversations().fireUnreadCountChanged(this);
        }
    }

    public void sync() {
    }

    public void updateDraftMessage(String draft) {
        IMEngine.Data d = IMEngine.data(mid);
        if (d != null)
            d.draft = draft == null ? "" : draft;
    }

    /** Up to count messages before fromMessage (null: the newest), oldest first. */
    public void listPreviousMessages(final Message fromMessage, final int count, final Callback<List<Message>> callback) {
        IMEngine.post(new Runnable() {
            public void run() {
                IMEngine.Data d = IMEngine.data(mid);
                if (d == null) {
                    callback.onException("404", "no such conversation");
                    return;
                }
                int end = fromMessage == null ? d.messages.size() : Math.max(0, d.messages.indexOf(fromMessage));
                int start = Math.max(0, end - count);
                callback.onSuccess(new ArrayList<Message>(d.messages.subList(start, end)));
            }
        });
    }

    @Override
    public int compareTo(Conversation other) {
        Message a = latestMessage(), b = other.latestMessage();
        long ta = a == null ? 0 : a.createdAt(), tb = b == null ? 0 : b.createdAt();
        return Long.compare(tb, ta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Conversation && ((Conversation) o).mid.equals(mid);
    }

    @Override
    public int hashCode() {
        return mid.hashCode();
    }
}
