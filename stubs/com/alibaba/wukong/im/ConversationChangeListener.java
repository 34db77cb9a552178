/* Stand-in for Alibaba's IM SDK (com.alibaba.wukong), an IM service that cannot be had here: an in-memory service
   doing the real work (login with openId and token, conversations, messages, unread counts, drafts, listeners). */
package com.alibaba.wukong.im;

import java.util.List;

public abstract class ConversationChangeListener {
    public void onAtMeStatusChanged(List<Conversation> c) {}
    public void onDraftChanged(List<Conversation> c) {}
    public void onExtensionChanged(List<Conversation> c) {}
    public void onIconChanged(List<Conversation> c) {}
    public void onLatestMessageChanged(List<Conversation> c) {}
    public void onMemberCountChanged(List<Conversation> c) {}
    public void onNotificationChanged(List<Conversation> c) {}
    public void onStatusChanged(List<Conversation> c) {}
    public void onTagChanged(List<Conversation> c) {}
    public void onTitleChanged(List<Conversation> c) {}
    public void onTopChanged(List<Conversation> c) {}
    public void onUnreadCountChanged(List<Conversation> c) {}
    public void onLocalExtrasChanged(List<Conversation> c) {}
}
