/*
 * Callbacks from the message page to its host: new and no-new message state, the IM login outcome
 * with a reason, kickout, and per-conversation notifications.
 */
package com.obnotix.im;

import com.alibaba.wukong.im.Conversation;

/**
 * 消息页面的状态：新消息提示、IM登录结果、被踢下线、新消息通知
 */
public interface MessageStatusListener {
    void hasNewMessage();

    void hasNoneMessage();

    void loginResult(boolean isLogin, String reason);

    void kickout();

    void notification(Conversation c);
}
