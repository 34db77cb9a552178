package com.obnotix.im;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationChangeListener;
import com.alibaba.wukong.im.ConversationListener;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.UserService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.Utils;

import java.util.List;

public class GlobalIMListener {
    private static GlobalIMListener sinstance = null;

    public static GlobalIMListener getInstance() {
        if (sinstance == null) {
            sinstance = new GlobalIMListener();
        }
        return sinstance;
    }

    private GlobalIMListener() {
        registerListener();
    }

    private ConversationService mcons = IMEngine.getIMService(ConversationService.class);
    private IMConversationChangeListener mccListener = new IMConversationChangeListener();
    private IMConversationListener mcListener = new IMConversationListener();

    public void registerListener() {
        mcons.addConversationChangeListener(mccListener);
        mcons.addConversationListener(mcListener);
    }

    public void unregisterListener() {
        mcons.removeConversationListener(mcListener);
        mcons.removeConversationChangeListener(mccListener);
    }

    private class IMConversationChangeListener extends ConversationChangeListener {

        @Override
        public void onLatestMessageChanged(List<Conversation> conversations) {
            if (Utils.isFront()) {
                return;
            }
            doNotification(conversations);
        }
    }

    private class IMConversationListener implements ConversationListener {

        @Override
        public void onAdded(List<Conversation> conversations) {
            if (Utils.isFront()) {
                return;
            }
            doNotification(conversations);
        }

        @Override
        public void onRemoved(List<Conversation> conversations) {

        }
    }

    private void doNotification(List<Conversation> clist) {
        Context context = GlobalConfigure.getInstance();
        for (Conversation c : clist) {
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("conversation", c);
            PendingIntent pi = PendingIntent.getActivity(context, (int) c.getOtherOpenId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            IMEngine.getIMService(UserService.class).getUser(new IMUserCallback(c, pi), c.getOtherOpenId());
        }
    }

}
