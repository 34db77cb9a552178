/*
 * Message tab that logs in to the IM service and shows the conversation list, with an empty hint
 * when there are no conversations. loginIM reads the open id and credentials from the
 * configuration service. It reuses an existing session for the same user or logs in again, and
 * reports the result through MessageStatusListener. A local kickout broadcast clears the list and
 * resets the stored open id; closeMessageView unregisters that receiver. mopenID tracks the
 * current user, so a late login success for a different user is ignored.
 */
package com.obnotix.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.LoginParam;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.obnotix.R;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;

/**
 * 消息页面：登录IM后显示会话列表，没有会话时显示提示
 */
public class MessageListView extends FrameLayout implements IMConversationListListener {
    private IMConversationListView mlistView;
    private TextView memptyTV;
    private MessageStatusListener mlistener;
    /**
     * Zero means no user is logged in on this view.
     */
    private long mopenID = 0;

    /**
     * Registered in the constructor for the IM SDK's kickout action; it clears state before
     * telling the listener.
     */
    private BroadcastReceiver mkickoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mlistView.logout();
            mopenID = 0;
            if (mlistener != null)
                mlistener.kickout();
        }
    };

    public MessageListView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.message_list_view, this);
        mlistView = (IMConversationListView) findViewById(R.id.conversation_listView);
        mlistView.setListener(this);
        memptyTV = (TextView) findViewById(R.id.empty_textView);
        // changeFont uses both memptyTV and mlistView, so it must run after both are found.
        changeFont();
        LocalBroadcastManager.getInstance(context).registerReceiver(mkickoutReceiver,
                new IntentFilter("com.alibaba.wukong.auth.KICKOUT"));
    }

    public void setListener(MessageStatusListener listener) {
        mlistener = listener;
    }

    public void loginIM() {
        ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
        final long openId;
        try {
            // A missing or non-numeric open id is reported as an unregistered-IM failure.
            // mlistener is used without a null check, so setListener must come before loginIM.
            openId = Long.parseLong(cs.getIMOpenId());
        } catch (Exception e) {
            mlistener.loginResult(false, getResources().getString(R.string.im_unregistered));
            return;
        }
        // 换了用户时先清空旧用户的会话列表
        if (mopenID != openId)
            mlistView.logout();
        mopenID = openId;
        AuthService as = IMEngine.getIMService(AuthService.class);
        // When the SDK already has a session for this open id, autoLogin is used and the list
        // loads at once without a full login.
        if (as.isLogin() && as.latestAuthInfo().getOpenId() == openId) {
            as.autoLogin(openId);
            mlistView.login(openId);
            mlistener.loginResult(true, null);
            return;
        }
        // Otherwise a full login runs with the token, app key and domain from the configuration.
        LoginParam param = new LoginParam();
        param.openId = openId;
        param.secretToken = cs.getIMSecretToken();
        param.appKey = cs.getIMAppKey();
        param.domain = cs.getIMDomain();
        as.login(param, new Callback<AuthInfo>() {
            @Override
            public void onSuccess(AuthInfo authInfo) {
                // The global IM listener is registered after every successful full login.
                GlobalIMListener.getInstance().registerListener();
                // If a kickout or logout, or a call for another user, changed mopenID before this
                // returned, the success neither loads the list nor reports a result.
                if (mopenID == openId) {
                    mlistView.login(openId);
                    mlistener.loginResult(true, null);
                }
            }

            @Override
            public void onException(String code, String reason) {
                // Failures are reported whatever the current user is.
                mlistener.loginResult(false, reason);
            }

            @Override
            public void onProgress(AuthInfo authInfo, int progress) {
            }
        });
    }

    public void logoutIM() {
        mlistView.logout();
        mopenID = 0;
        // The local list is cleared and mopenID reset before the SDK session ends.
        IMEngine.getIMService(AuthService.class).logout();
    }

    public void closeMessageView() {
        // Pairs with the register in the constructor; after this call the view no longer reacts to
        // kickouts.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mkickoutReceiver);
        mlistView.logout();
    }

    public void changeFont() {
        memptyTV.setTypeface(GlobalConfigure.getInstance().getConfigureService().getFont());
        mlistView.fresh();
    }

    public long getOtherOpenID(String conversationId) {
        return mlistView.getOtherOpenID(conversationId);
    }

    public void result(int resultCode, Intent intent) {
        mlistView.result(resultCode, intent);
    }

    public void deleteConversationMenuItem(int position) {
        // The position indexes the list view's adapter. The removal callbacks do nothing, so this
        // method does not change the local list itself.
        Conversation c = mlistView.madapter.getItem(position);
        IMEngine.getIMService(ConversationService.class).removeConversations(new Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
            }

            @Override
            public void onException(String code, String reason) {
            }

            @Override
            public void onProgress(Void v, int progress) {
            }
        }, c.conversationId());
    }

    @Override
    public void notification(Conversation conversation) {
        mlistener.notification(conversation);
    }

    @Override
    public void hasConversation(boolean hasMessage) {
        // The empty hint is visible only when there are no conversations.
        memptyTV.setVisibility(hasMessage ? View.GONE : View.VISIBLE);
    }

    @Override
    public void hasNewMessage() {
        mlistener.hasNewMessage();
    }

    @Override
    public void hasNoneMessage() {
        mlistener.hasNoneMessage();
    }
}
