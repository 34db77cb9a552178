/*
 * When a user lookup succeeds, builds a system notification for a conversation's latest message
 * and posts it. The title is the user's nickname, or a configured name for the configured notifier
 * conversation. The notification id comes from the other party's open id. The constructor gathers
 * the context, configuration and notification manager once, and the failure and progress callbacks
 * do nothing.
 */
package com.obnotix.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.User;
import com.obnotix.R;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;

public class IMUserCallback implements Callback<User>
{
	private Context mcontext;						// 上下文
	private NotificationManager mnm = null;	// 通知管理器
	private PendingIntent mpintent;				// Intent：启动对话页面
	private Conversation mcon;				
	private ConfigureService mcs;

	
	/*********************************************************************************************************
	* Description:IMUserCallback
	*
	* Input: Conversation c 会话
	* 				 PendingIntent pintent 点击通知时的Intent									
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL																		 
	*********************************************************************************************************/
	public IMUserCallback(Conversation c, PendingIntent pintent)
	{
		mcon = c;
		mpintent = pintent;
		
		mcontext = GlobalConfigure.getInstance();
		mcs = GlobalConfigure.getInstance().getConfigureService();
		mnm = (NotificationManager)mcontext.getSystemService(mcontext.NOTIFICATION_SERVICE);
	}
	
	@Override
	public void onSuccess(User user) 
	{
		Notification nf = new Notification();
		nf.icon = R.drawable.img_logo;
		
		// The body text is the conversation's latest message, turned into display text by IMUtil.
		Message latest = mcon.latestMessage();
		String msg = IMUtil.getMessageText(mcontext, latest, true);
		
		String name = null;
		// 小助手会话使用配置的小助手昵称
		if (mcon.getOtherOpenId() == mcs.getNotifierID())
		{
			// Falls back to the user's nickname when the configured notifier name is null or
			// empty.
			name = mcs.getNotifierName();
			if (null == name || name.isEmpty())
			{
				name = user.nickname();
			}
		}
		else
		{
			name = user.nickname();
		}
		
		// The ticker reads "name:msg", for example "Alice:hello".
		nf.tickerText = name + ":" + msg;
		nf.vibrate = null;
		nf.defaults |= Notification.DEFAULT_SOUND;
		nf.ledARGB = Color.GREEN;
		// The LED flashes green, on for 500 ms and off for 1000 ms.
		nf.ledOnMS = 500;
		nf.ledOffMS = 1000;
		nf.flags |= Notification.FLAG_SHOW_LIGHTS;
		nf.flags |= Notification.FLAG_AUTO_CANCEL;
		nf.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		
		nf.setLatestEventInfo(mcontext, name, msg, mpintent);
		// The open id is cast to int and used as the notification id, so a later message in the
		// same conversation updates that conversation's existing notification.
		mnm.notify((int)mcon.getOtherOpenId(), nf);
	}

	@Override
	public void onException(String code, String reason) {}

	@Override
	public void onProgress(User user, int progress) {}
}
