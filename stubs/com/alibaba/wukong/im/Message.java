/* Stand-in for Alibaba's IM SDK (com.alibaba.wukong), an IM service that cannot be had here: an in-memory service
   doing the real work (login with openId and token, conversations, messages, unread counts, drafts, listeners). */
package com.alibaba.wukong.im;

import com.alibaba.wukong.Callback;

public class Message {
    public enum MessageStatus { NEW, SENDING, SENT, OFFLINE }

    long mid;
    long msenderId;
    long mcreatedAt;
    String mconversationId;
    MessageStatus mstatus = MessageStatus.NEW;
    final MessageContent mcontent;

    Message(MessageContent content) {
        mcontent = content;
    }

    public long messageId() {
        return mid;
    }

    public long senderId() {
        return msenderId;
    }

    public long createdAt() {
        return mcreatedAt;
    }

    public MessageContent messageContent() {
        return mcontent;
    }

    public MessageStatus status() {
        return mstatus;
    }

    public Conversation conversation() {
        return IMEngine.conversation(mconversationId);
    }

    public void sendTo(Conversation conversation, Callback<Message> callback) {
        IMEngine.send(this, conversation, callback);
    }

    public void delete(final Callback<Void> callback) {
        IMEngine.Data d = IMEngine.data(mconversationId);
        if (d != null && d.messages.remove(this))
            IMEngine.getIMService(MessageService.class).fireRemoved(this);
        IMEngine.post(new Runnable() {
            public void run() {
                callback.onSuccess(null);
            }
        });
    }

    public void read() {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Message && ((Message) o).mid == mid && mid != 0;
    }

    @Override
    public int hashCode() {
        return (int) mid;
    }
}
