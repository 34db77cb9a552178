/*
 * Helpers for the IM screens. They build summary text for a message in conversation lists and
 * notifications, a short time label, and a confirm dialog that calls back only on OK. Text content
 * passes through TextMessageManager to tell helper messages and single faces apart from plain
 * text.
 */
package com.obnotix.im;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageContent;
import com.obnotix.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * IM界面的公共方法
 */
public class IMUtil {
    public interface DialogCallback {
        void onPositive();
    }

    // 会话列表与通知中的消息摘要
    public static String getMessageText(Context context, Message message, boolean isNotifier) {
        // Content type 1 is read as text, 2 as a picture and 3 as voice; any other type shows the
        // unsupported-message string.
        switch (message.messageContent().type()) {
            case 1:
                String text = ((MessageContent.TextContent) message.messageContent()).text();
                TextMessageManager.TMResult r = TextMessageManager.getInstance().parser(text);
                // Helper messages show their own content only in notifications; in the
                // conversation list they show the invalid-message string.
                if (NotifierMessage.isNotifierMessage(r.type))
                    return isNotifier ? ((NotifierMessage.NMContent) r.content).content
                            : context.getResources().getString(R.string.im_message_invalid);
                // A message that is only one face code is summarized with the face string instead
                // of the raw code.
                if (r.type == TextMessageManager.TYPE_FACE)
                    return context.getResources().getString(R.string.im_face_summary);
                return text;
            case 2:
                return context.getResources().getString(R.string.im_picture_summary);
            case 3:
                return context.getResources().getString(R.string.im_voice_summary);
            default:
                return context.getResources().getString(R.string.chat_unsupport_message);
        }
    }

    // 今天的显示时:分，今年的显示月-日，否则年-月-日
    public static String timeFormat(long createdAt) {
        Calendar now = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(createdAt);
        String pattern = "yyyy-MM-dd";
        // The same year and the same day of the year means today. For example, a time from two
        // days ago in this year formats as MM-dd.
        if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR))
            pattern = c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ? "HH:mm" : "MM-dd";
        // SimpleDateFormat with a pattern only uses the device's default locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date(createdAt));
    }

    // 会话的对方昵称未缓存时返回空串，由会话标题代替
    public static String getNickname(String conversationId) {
        return "";
    }

    public static void showAlertDialog(Context context, String message, final DialogCallback callback) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel has no listener, so only OK reaches the callback, and callback is
                        // called without a null check.
                        callback.onPositive();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
