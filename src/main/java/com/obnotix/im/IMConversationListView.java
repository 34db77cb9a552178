package com.obnotix.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.ConversationChangeListener;
import com.alibaba.wukong.im.ConversationListener;
import com.alibaba.wukong.im.ConversationService;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserService;
import com.obnotix.R;
import com.obnotix.common_utils.CacheService;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.user_private.UserInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class IMConversationListView extends ListView {
    public static final int CHAT_RESULT = 123;
    public final static int IMCONVERSATIONLISTVIEW_MENU_GROUP = 99;
    public final static int IMCONVERSATIONLISTVIEW_MENU_DELETE = 0;
    private UserService mus;
    private ConversationService mcons = null;
    public ConversationListAdapter madapter;
    private IMConversationListListener mlistener;
    private boolean mgetList = false;
    private long mmyOpenID;
    public ConfigureService mcs;
    private Typeface mtf;
    private MyConversationChangeListener mconChangeListener;
    private MyConversationListener mconListener;
    private static HashSet<Long> shasMessageIDList = new HashSet<Long>();
    private final int muserPortraitWidth = 80;
    private final int muserPortraitHeight = 80;

    public IMConversationListView(Context context) {
        super(context);
        initView();
    }

    public IMConversationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public static void removeMessageID(long id) {
        shasMessageIDList.remove(id);
    }

    private void initView() {
        mcs = GlobalConfigure.getInstance().getConfigureService();
        madapter = new ConversationListAdapter(getContext());
        mtf = mcs.getFont();
        setAdapter(madapter);
        setOnItemClickListener(new MyOnItemClickListener());
        setOnCreateContextMenuListener(new MyOnCreateContextMenuListener());
        mconListener = new MyConversationListener();
        mconChangeListener = new MyConversationChangeListener();
    }

    public void result(int resultCode, Intent intent) {
        String id = intent.getStringExtra("ConversationID");
        if (id != null) {
            madapter.resetConversation(id);
        }
    }

    public void setListener(IMConversationListListener listener) {
        mlistener = listener;
    }

    public void login(long openid) {
        mmyOpenID = openid;
        if (mcons == null) {
            mcons = IMEngine.getIMService(ConversationService.class);
            registerReceiver();
        }
        if (mus == null) {
            mus = IMEngine.getIMService(UserService.class);
        }
        getConversationList();
    }

    public void logout() {
        shasMessageIDList.clear();
        madapter.clear();
        madapter.notifyDataSetChanged();
        mgetList = false;
        if (mcons != null) {
            mcons.removeConversationListener(mconListener);
            mcons.removeConversationChangeListener(mconChangeListener);
            mcons = null;
        }
    }

    public void fresh() {
        mtf = mcs.getFont();
        madapter.notifyDataSetChanged();
    }

    public long getOtherOpenID(String conversationID) {
        return madapter.getOtherOpenID(conversationID);
    }

    public void getConversationList() {
        if (!mgetList) {
            mcons.listConversations(new Callback<List<Conversation>>() {
                @Override
                public void onSuccess(List<Conversation> conversations) {
                    if (conversations == null || conversations.isEmpty()) {
                        mlistener.hasConversation(false);
                    } else {
                        List<Conversation> clist = filterConversation(conversations);
                        madapter.setItems(clist, true);
                        checkListEmpty();
                    }
                    mgetList = true;
                }

                @Override
                public void onException(String code, String reason) {
                    StringBuilder sb = new StringBuilder(30);
                    sb.append(getResources().getString(R.string.conversation_load_failed)).append(":").append(reason);
                    Toast.makeText(getContext(), sb.toString(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onProgress(List<Conversation> conversations, int progress) {

                }
            }, Integer.MAX_VALUE, 1);
        }
    }

    private List<Conversation> filterConversation(List<Conversation> conversations) {
        Message m;
        Iterator<Conversation> iter = conversations.iterator();
        while (iter.hasNext()) {
            Conversation s = iter.next();
            if (s.type() != 1 || s.latestMessage() == null) {
                iter.remove();
                continue;
            }
            if (s.unreadMessageCount() > 0) {
                m = s.latestMessage();
                if (m.senderId() != mmyOpenID) {
                    shasMessageIDList.add(s.getOtherOpenId());
                }
            }
        }
        if (shasMessageIDList.size() > 0) {
            if (mlistener != null) {
                mlistener.hasNewMessage();
            }
        } else {
            if (mlistener != null) {
                mlistener.hasNoneMessage();
            }
        }
        return conversations;
    }

    private void registerReceiver() {
        mcons.addConversationListener(mconListener);
        mcons.addConversationChangeListener(mconChangeListener);
    }

    private void checkListEmpty() {
        if (madapter.getCount() == 0) {
            mlistener.hasConversation(false);
        } else {
            mlistener.hasConversation(true);
        }
    }

    private void buildNotification(Conversation c) {
        if (mlistener != null) {
            mlistener.notification(c);
        }
    }

    public class ConversationListAdapter extends ListAdapter<Conversation> {
        private long preNotifierID, curNotifierID;

        public ConversationListAdapter(Context context) {
            super(context, R.layout.item_conversation_list);
            curNotifierID = mcs.getNotifierID();
            preNotifierID = mcs.getPreNotifierID();
        }

        public void clear() {
            mList.clear();
        }

        public int unReadConversation() {
            int count = 0;
            for (Conversation c : mList) {
                if (c.unreadMessageCount() > 0) {
                    count += 1;
                }
            }
            return count;
        }

        public void resetConversation(String id) {
            for (Conversation c : mList) {
                if (c.conversationId().equals(id)) {
                    c.resetUnreadCount();
                    break;
                }
            }
        }

        public long getOtherOpenID(String conversationID) {
            for (Conversation c : mList) {
                if (c.conversationId().equals(conversationID)) {
                    return c.getOtherOpenId();
                }
            }
            return 0;
        }

        public boolean findConversation(String conversationID) {
            for (Conversation c : mList) {
                if (c.conversationId().equals(conversationID)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void sort() {
            Collections.sort(mList);
        }

        @Override
        public ViewHolder onCreateViewHolder(View convertView) {
            ConversationViewHolder viewHolder = (ConversationViewHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new ConversationViewHolder();
                viewHolder.iconImageView = (ImageView) convertView.findViewById(R.id.portrait_imageView);
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title_textView);
                viewHolder.lastMsgTextView = (TextView) convertView.findViewById(R.id.last_message_textView);
                viewHolder.hintImageView = (ImageView) convertView.findViewById(R.id.message_hint_imageView);
                viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.time_textView);
                convertView.setTag(viewHolder);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, Conversation conversation, Conversation preConversation) {
            ConversationViewHolder conversationViewHolder = (ConversationViewHolder) holder;
            conversationViewHolder.setFont();
            conversationViewHolder.conversationID = conversation.conversationId();
            conversationViewHolder.iconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            long otherID = conversation.getOtherOpenId();
            Message message = conversation.latestMessage();
            if (message != null) {
                if (!notifierConversation(otherID, conversation, conversationViewHolder)) {
                    conversationViewHolder.iconImageView.setImageResource(R.drawable.img_login);
                    mus.getUser(new UserCallback(conversationViewHolder, conversationViewHolder.conversationID, otherID), otherID);
                    String msg = getLastMessage(message, false);
                    conversationViewHolder.lastMsgTextView.setText(msg);
                    long createTime = message.createdAt();
                    conversationViewHolder.timeTextView.setText(IMUtil.timeFormat(createTime));
                }
            }
            if (conversation.unreadMessageCount() > 0 && message != null && mmyOpenID != -1 && message.senderId() != mmyOpenID) {
                conversationViewHolder.hintImageView.setVisibility(VISIBLE);
            } else {
                conversationViewHolder.hintImageView.setVisibility(GONE);
            }
        }

        private boolean notifierConversation(long openid, Conversation c, ConversationViewHolder holder) {
            boolean result = true;
            long notifierID = mcs.getNotifierID();
            if (notifierID == -1 || openid != notifierID) {
                result = false;
            } else {
                String notifierName = mcs.getNotifierName();
                holder.titleTextView.setText(notifierName != null ? notifierName : "" + notifierID);
                UserInfo ui = GlobalConfigure.getInstance().getStorageService().getUserInfo("system_helper");
                if (ui != null) {
                    if (ui.userPortrait != null && !ui.userPortrait.isEmpty()) {
                        holder.iconImageView.setImageBitmap(BitmapFactory.decodeFile(ui.userPortrait));
                    } else {
                        holder.iconImageView.setImageResource(R.drawable.img_helper_default);
                    }
                    String message = getLastMessage(c.latestMessage(), true);
                    holder.lastMsgTextView.setText(message);
                    long createTime = c.latestMessage().createdAt();
                    holder.timeTextView.setText(IMUtil.timeFormat(createTime));
                }
            }
            return result;
        }

        private String getLastMessage(Message message, boolean notifier) {
            String msg = "";
            if (message != null) {
                msg = IMUtil.getMessageText(getContext(), message, notifier);
            }
            return msg;
        }

        private void setTitle(TextView view, Conversation conversation) {
            if (conversation.type() == 1) {
                String nickname = IMUtil.getNickname(conversation.conversationId());
                if (TextUtils.isEmpty(nickname)) {
                    view.setText(conversation.title());
                } else {
                    view.setText(nickname);
                }
            } else {
                view.setText(conversation.title());
            }
        }

        public class ConversationViewHolder extends ViewHolder {
            public ImageView iconImageView;
            public ImageView hintImageView;
            public TextView titleTextView;
            public TextView lastMsgTextView;
            public TextView timeTextView;
            public String conversationID;

            public ConversationViewHolder() {

            }

            @Override
            public void setFont() {
                titleTextView.setTypeface(mtf);
                lastMsgTextView.setTypeface(mtf);
                timeTextView.setTypeface(mtf);
            }
        }
    }

    private class LoadUserIcon implements CacheService.CacheServiceCallBack {
        public LoadUserIcon() {

        }

        @Override
        public void loadImageCallBack(String url, Drawable imageDrawable) {
            madapter.notifyDataSetChanged();
        }
    }

    public class UserCallback implements Callback<User> {
        private long otherID;
        private String conversationID;
        private ConversationListAdapter.ConversationViewHolder holder = null;

        public UserCallback(ConversationListAdapter.ConversationViewHolder viewHolder, String conversationID, long otherID) {
            holder = viewHolder;
            this.conversationID = conversationID;
            this.otherID = otherID;
        }

        @Override
        public void onProgress(User data, int progress) {

        }

        @Override
        public void onSuccess(User data) {
            if (holder.conversationID.equals(conversationID)) {
                String url = data.avatar();
                Drawable d = CacheService.getInstance().getImage(url, muserPortraitWidth, muserPortraitHeight, new LoadUserIcon());
                if (d != null) {
                    holder.iconImageView.setImageDrawable(d);
                }
                String nickname = data.nickname();
                if (nickname != null) {
                    holder.titleTextView.setText(nickname);
                }
            }
        }

        @Override
        public void onException(String code, String reason) {
            if (holder.conversationID.equals(conversationID)) {
                holder.titleTextView.setText("" + otherID);
            }
        }
    }

    private class MyOnCreateContextMenuListener implements OnCreateContextMenuListener {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(R.string.delete_conversation_hint);
            menu.add(IMConversationListView.IMCONVERSATIONLISTVIEW_MENU_GROUP, IMConversationListView.IMCONVERSATIONLISTVIEW_MENU_DELETE, 0, R.string.delete);
            menu.add(IMConversationListView.IMCONVERSATIONLISTVIEW_MENU_GROUP, IMConversationListView.IMCONVERSATIONLISTVIEW_MENU_DELETE + 1, 0, R.string.cancel);
        }
    }

    private class MyOnItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Activity a = (Activity) getContext();
            Intent intent = new Intent(a, ChatActivity.class);
            intent.putExtra("conversation", madapter.getItem(position));
            a.startActivity(intent);
        }
    }

    private class MyConversationChangeListener extends ConversationChangeListener {

        @Override
        public void onAtMeStatusChanged(List<Conversation> conversations) {
        }

        @Override
        public void onDraftChanged(List<Conversation> conversations) {
        }

        @Override
        public void onExtensionChanged(List<Conversation> conversations) {
        }

        @Override
        public void onIconChanged(List<Conversation> conversations) {
        }

        @Override
        public void onLatestMessageChanged(List<Conversation> conversations) {
            long cID;
            for (Conversation c : conversations) {
                Message m = c.latestMessage();
                if (m != null) {
                    cID = m.senderId();
                    if (cID != mmyOpenID) {
                        c.addUnreadCount(1);
                        buildNotification(c);
                    } else {
                        madapter.updateItem(c, true);
                    }
                    // type 1 is a text message
                    if (m.messageContent().type() == 1) {
                        TextMessageManager tmm = TextMessageManager.getInstance();
                        String text = ((MessageContent.TextContent) m.messageContent()).text();
                        TextMessageManager.TMResult tmResult = tmm.parser(text);
                        if (NotifierMessage.isNotifierMessage(tmResult.type)) {
                            long id = c.getOtherOpenId();
                            long time = m.createdAt();
                            mcs.setNotifier(id, null, time);
                        }
                    }
                }
            }
            checkListEmpty();
        }

        @Override
        public void onMemberCountChanged(List<Conversation> conversations) {
        }

        @Override
        public void onNotificationChanged(List<Conversation> conversations) {
        }

        @Override
        public void onStatusChanged(List<Conversation> conversations) {
        }

        @Override
        public void onTagChanged(List<Conversation> conversations) {
        }

        @Override
        public void onTitleChanged(List<Conversation> conversations) {
        }

        @Override
        public void onTopChanged(List<Conversation> conversations) {
        }

        @Override
        public void onUnreadCountChanged(List<Conversation> clist) {
            for (Conversation c : clist) {
                if (c.unreadMessageCount() > 0) {
                    shasMessageIDList.add(c.getOtherOpenId());
                } else {
                    shasMessageIDList.remove(c.getOtherOpenId());
                }
            }
            madapter.updateItems(clist, true);
            if (shasMessageIDList.size() > 0) {
                mlistener.hasNewMessage();
            } else {
                mlistener.hasNoneMessage();
            }
        }

        @Override
        public void onLocalExtrasChanged(List<Conversation> conversations) {

        }
    }

    private class MyConversationListener implements ConversationListener {

        @Override
        public void onAdded(List<Conversation> conversations) {
            checkListEmpty();
        }

        @Override
        public void onRemoved(List<Conversation> conversations) {
            for (Conversation c : conversations) {
                shasMessageIDList.remove(c.getOtherOpenId());
            }
            madapter.removeItems(conversations);
            fresh();
            checkListEmpty();
        }
    }
}
