package com.obnotix.im;

import com.alibaba.wukong.im.Conversation;

public interface IMConversationListListener {
    void notification(Conversation conversation);
    void hasConversation(boolean hasMessage);
    void hasNewMessage();
    void hasNoneMessage();
}
