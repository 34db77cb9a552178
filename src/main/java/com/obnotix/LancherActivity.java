/*
 * Shows a launch screen, runs three background requests (server sync, launch image check and
 * upgrade check) and moves on to MainActivity once they settle. Each worker thread and a one-shot
 * 4-second timer post to mhandler, so every result is handled on the thread that created the
 * activity. The handler saves sync data, manages the cached launch image file and may show an
 * update dialog. It then calls startMainActivity, which moves on only when all three results, the
 * timeout and any dialog answer are in. Without a network no threads start, and the timeout alone
 * moves the app on.
 */
package com.obnotix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.background_service.BackThreadManager;
import com.obnotix.common_ui.UTActivity;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.UpdateFileUtils;
import com.obnotix.common_utils.Utils;
import com.obnotix.im.IMNotifierInfo;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.phpwind_interface.CheckUpgradeTask;
import com.obnotix.phpwind_interface.CheckUpgradeThread;
import com.obnotix.server_interface.StartupAdThread;
import com.obnotix.server_interface.SyncServerThread;
import com.obnotix.user_private.UserInfo;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 应用启动页Activity
 * 显示启动广告、检查更新和同步服务器数据
 */
public class LancherActivity extends UTActivity {
	private static final int STARTCOUNT = 5;
	/** 超时消息的what值 */
	private final int LANCHERPAGE_TIMEOUT = -1;
	/** 启动广告文件名 */
	private static final String sstartupAdFile = "startup_advertisement.png";
	
	/** 全局配置对象 */
	private GlobalConfigure mgc;
	/** 服务器同步信息 */
	private SyncServerThread.SyncServerInfo minfo = null;
	/** 服务器同步线程 */
	private Thread msyncThread = null;
	/** 启动广告线程 */
	private Thread mstartupAdThread = null;
	/** 版本更新检查线程 */
	private Thread mupdateThread = null;
	/** 超时计时器 */
	private Timer mtimer = null;
	/** 启动广告容器 */
	private LinearLayout mstartupLL;
	/** 更新信息 */
	private UpdateFileUtils.UpdateInfo mui = null;
	/** 超时计数器 */
	private int mtimeoutCount = 0;
	//已收到结果的后台线程数, 线程发出结果时可能还没结束
	private int mresultCount = 0;
	/** 启动广告文件名 */
	private String mstartupAdFileName;
	/** 用户是否已确认 */
	private boolean misConfirm = true;
	
	/**
	 * Activity创建时初始化
	 * @param savedInstanceState 保存的实例状态
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lancher_page);

        // The layout must exist before loadAdPage, which paints the cached image onto this
        // container.
        mstartupLL = (LinearLayout)findViewById(R.id.startup_LinearLayout);
		// The same path is read here, rewritten by the background download and deleted when the
		// server turns the image off.
		mstartupAdFileName = getFilesDir() + "/" + sstartupAdFile;
		loadAdPage();
		
		//从配置服务中读取服务器地址和安全KEY
		mgc = GlobalConfigure.getInstance();
		ConfigureService cs = mgc.getConfigureService();
		String website = cs.getWebsiteURL();
		// A missing website closes the screen before any thread or timer starts, so onDestroy
		// finds every field null.
		if (null == website)
		{
			Toast.makeText(this, getResources().getString(R.string.website_error), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		String securityKey = cs.getSecurityKey();
		//如果有网络连接，则同步
		if (Utils.isNetworkAvailable(this))
		{
			msyncThread = new SyncServerThread(mhandler, securityKey);
			mstartupAdThread = new StartupAdThread(mhandler, mstartupAdFileName);
			mupdateThread = new CheckUpgradeThread(mhandler);
			msyncThread.start();
			mstartupAdThread.start();
			mupdateThread.start();
		}
		
		// The task runs on the Timer's own thread, so it only posts a message and lets mhandler
		// count the timeout on the handler's thread.
		TimerTask task = new TimerTask() {
			@Override
            public void run() {
				Message msg = Message.obtain();
				msg.what = LANCHERPAGE_TIMEOUT;
				mhandler.sendMessage(msg);
            }
        };
        mtimer = new Timer();
        // One-shot delay: the launch screen stays for at least 4000 ms even if every result comes
        // back sooner.
        mtimer.schedule(task, 4000);
	}
	@Override
	public void onDestroy() {
		// Cancels the pending timeout, then interrupts and joins each live worker, so onDestroy
		// blocks until all of them end.
		if (mtimer != null)
			mtimer.cancel();
		if (msyncThread != null && msyncThread.isAlive())
		{
			msyncThread.interrupt();
			try {
				msyncThread.join();
			} catch (InterruptedException e) {
			}
		}
		if (mstartupAdThread != null && mstartupAdThread.isAlive())
		{
			mstartupAdThread.interrupt();
			try {
				mstartupAdThread.join();
			} catch (InterruptedException e) {
			}
		}
		if (mupdateThread != null && mupdateThread.isAlive())
		{
			mupdateThread.interrupt();
			try {
				mupdateThread.join();
			} catch (InterruptedException e) {
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * 删除广告页面文件
	 */
    private void deleteAdPage()
    {
        File file = new File(mstartupAdFileName);
        // Once the server reports the image as closed, the next launch shows only the layout's own
        // background.
        if (file.exists())
        	file.delete();
    }
	/**
	 * 加载广告页面
	 */
	private void loadAdPage() {
		File file = new File(mstartupAdFileName);
		if (file.exists()) {
		    // createFromPath yields null for a file it cannot decode, and the old background then
		    // stays.
		    Drawable d = Drawable.createFromPath(file.getPath());
		    if (null != d)
		    	mstartupLL.setBackgroundDrawable(d);
		}
	}
	
	/**
	 * 检查服务器是否有新版本
	 * @return 如果有新版本返回true，否则返回false
	 */
	private boolean checkNewVersion()
	{
		// Reads the locally saved update record; no record means no dialog and a false result.
		mui = UpdateFileUtils.readUpdateFile();
		//如果有更新文件
		if (mui != null)
		{
			String curVersion = GlobalConfigure.getInstance().getVesion();
			//如果不是比当前版本新的版本，则删除apk和更新文件
			if (!UpdateFileUtils.isNew(curVersion, mui.version))
			{
				//删除更新文件
				if (UpdateFileUtils.deleteAPKFile())
					Toast.makeText(this, R.string.delete_update_apk, Toast.LENGTH_SHORT).show();
				// The stale record is removed together with the APK, so a version not newer than
				// this one is never offered again.
				UpdateFileUtils.removeUpdateFile();
				return false;
			}
			//如果是更新的版本，则开始升级流程
			
			//设置更新信息
			String info = null;
			// The server's own text wins; without it, force 1 gets the fixed forced text, and
			// other values get unforce_update_1 + version + unforce_update_2.
			if (null != mui.info && !mui.info.isEmpty())
				info = mui.info;
			else
			{
				if (1 == mui.force)
					info = getResources().getString(R.string.force_update);
				else
				{
					info = getResources().getString(R.string.unforce_update_1);
					info += mui.version;
					info += getResources().getString(R.string.unforce_update_2);
				}
			}
				
			//设置AlertDialog的标题
			View v = LayoutInflater.from(this).inflate(R.layout.alert_dialog_title, null);
			TextView titleTV = (TextView)v.findViewById(R.id.title_textView);
			titleTV.setTypeface(mtf);
			
			//如果需要强制更新，则没有Cancel选项
			if (1 == mui.force)
			{
				// Forced update: the dialog cannot be cancelled and has only the confirm button,
				// so the user has to download before going on.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				titleTV.setText(R.string.update_hint);
				builder.setCustomTitle(v);
				builder.setCancelable(false);
				builder.setMessage(info)
				       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   UpdateFileUtils.downloadNewVersion(mui.pkgUrl);
				        	   misConfirm = true;
				        	   startMainActivity();
				           }
				       });
				AlertDialog dlg = builder.create();
				dlg.show();
				// getButton is called only after show(), because the dialog's buttons are not
				// built before that.
				dlg.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.skyblue_style));
				dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(mtf);
				TextView messageTV = (TextView) dlg.findViewById(android.R.id.message);   
		        if (messageTV != null) {
		        	messageTV.setTypeface(mtf);
		        }
				
			}
			else //可选更新
			{
				//如果已被忽略
				if (mui.isIgnore)
					return false;
				// Optional update: all three buttons set misConfirm back to true and retry
				// startMainActivity. Only "ignore" marks the update as skipped, so later launches
				// show no dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				titleTV.setText(R.string.update_hint);
				builder.setCustomTitle(v);
				builder.setCancelable(false);
				builder.setMessage(info);
				
				//设置三个选项
				builder.setPositiveButton(R.string.update_now,
										  new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							UpdateFileUtils.downloadNewVersion(mui.pkgUrl);
    							misConfirm = true;
    							startMainActivity();
    						}	
				});
				builder.setNeutralButton(R.string.update_later,
										 new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						misConfirm = true;
						startMainActivity();
					}
				});
				builder.setNegativeButton(R.string.update_ignore,
										  new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UpdateFileUtils.ignoreUpdate();
						misConfirm = true;
						startMainActivity();
					}
				});
				AlertDialog dlg = builder.create();
				dlg.show();
				dlg.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.skyblue_style));
				dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(mtf);
				dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setTypeface(mtf);
				dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(mtf);
				TextView messageTV = (TextView) dlg.findViewById(android.R.id.message);   
		        if (messageTV != null) {
		        	messageTV.setTypeface(mtf);
		        }
				
			}
			// Clicks come only after this method returns, so this false holds the launch screen
			// open until a button is pressed.
			misConfirm = false;
			return true;
		}
		return false;
	}
	/**
	 * 同步用户状态
	 * @param ui 用户信息
	 */
	private void syncUserStatus(UserInfo ui)
	{
		//通知userService用户头像URL，并存通知storageService
		mgc.getConfigureService().setUserPortraitUrl(minfo.ui.userPortrait);
		//key有效
		mgc.getConfigureService().setKeyValid(true);
		// Must follow setUserPortraitUrl, which reads this same field. Clearing it keeps the URL
		// out of the stored user record.
		minfo.ui.userPortrait = null;//头像由userService存储
		mgc.getStorageService().freshUserInfo(ui);
	}
	/**
	 * 同步通知信息
	 * @param ini 通知信息
	 */
	private void syncNotifier(IMNotifierInfo ini)
	{
		// Worked case: a stored time of 0 becomes the current clock. A stored 1700 becomes 1701,
		// so the saved notifier time always moves forward.
		long time = mgc.getConfigureService().getNotifierTime();
		//还没时间标识则用成功获取信息时的时间
		if (0 == time)
			time = System.currentTimeMillis();
		//如果是通知存在，则为其增加一毫秒
		else
			time += 1;
		mgc.getConfigureService().setNotifier(ini.notifierID, ini.notifierName, time);
		//存通知到数据库(作为UserInfo存储)
		UserInfo ui = new UserInfo();
		// The notifier is kept as a pseudo user under a fixed name, and its long ID is narrowed to
		// int.
		ui.userID = (int)ini.notifierID;
		ui.userName = "system_helper";
		ui.userSex = 0;
		ui.userPortrait = null;
		mgc.getStorageService().addUserInfo(ui);
	}
	/**
	 * 处理消息的Handler
	 */
    private Handler mhandler = new Handler()
    {
    	@Override    
        public void handleMessage(Message msg) {    
    		super.handleMessage(msg);
    		
    		// Results are told apart by their exact runtime class, so a subclass of any result
    		// type would match no branch.
    		if(msg.what == HttpClientRequest.REQUEST_OK)
    		{
    			//同步服务器信息
    			if (msg.obj.getClass().equals(SyncServerThread.SyncServerInfo.class))
	            {
    				// Kept in a field because syncUserStatus reads minfo.ui directly, not its
    				// parameter.
    				minfo = (SyncServerThread.SyncServerInfo)msg.obj;
    				if (true == minfo.isOK)
    				{
    					if (true == minfo.isValidUser)
    					{
    						//更新用户头像
    						BackThreadManager.DownloadPortraitInfo pinfo = new BackThreadManager.DownloadPortraitInfo();
    						// The URL is copied before syncUserStatus, which nulls
    						// minfo.ui.userPortrait.
    						pinfo.portraitUrl = minfo.ui.userPortrait;
    						pinfo.userName = minfo.ui.userName;
    						syncUserStatus(minfo.ui);
    						mgc.getBackThreadManager().addDownloadPortraitTask(pinfo);
    					}
    					else//用户无效时需要将数据的密钥设为无效，此处直接将密钥清空
    					{
    						// An invalid user ends the saved login, so the key is no longer used.
    						GlobalConfigure.getInstance().getConfigureService().clearLogin();
    					}
    					//如果通知信息更新了，则将新的通知信息保存在数据库中
    					if (null != minfo.ini)
    					{
    						//同步服务器通知信息
    						syncNotifier(minfo.ini);
    						//下载通知头像
    						BackThreadManager.DownloadPortraitInfo pinfo = new BackThreadManager.DownloadPortraitInfo();
    						pinfo.portraitUrl = minfo.ini.notifierAvatar;
    						pinfo.userName = "system_helper";
    						mgc.getBackThreadManager().addDownloadPortraitTask(pinfo);
    						
    					}
    					//更新第三方登陆信息
    					mgc.getStorageService().freshThirdLoginInfoAll(minfo.tliList);
    				}
    				else//同步失败时提示错误信息
    				{
    					Toast.makeText(LancherActivity.this, minfo.errMsg, Toast.LENGTH_SHORT).show();
    				}
	            }
    			//启动画面
    			else if (msg.obj.getClass().equals(StartupAdThread.StartupAdResult.class))
	            {
    				StartupAdThread.StartupAdResult sar = (StartupAdThread.StartupAdResult)msg.obj;
    				if (sar.isOK)
    				{
	    				if (sar.isOpen)
	    				{
	    					// A new image is only downloaded here. loadAdPage runs only in
	    					// onCreate, so it shows on a later launch.
	    					if (sar.isUpdate)
	    						mgc.getBackThreadManager().downloadStartupAd(sar.url, mstartupAdFileName);
	    				}
	    				else
	    				{
	    					// A closed launch image deletes the cached file.
	    					deleteAdPage();
	    				}
    				}
    				else
        				Toast.makeText(LancherActivity.this, sar.errMsg, Toast.LENGTH_SHORT).show();
	            }
    			//检测是否有应用更新
    			else if (msg.obj.getClass().equals(CheckUpgradeTask.CheckUpgradeResult.class))
	            {
    				CheckUpgradeTask.CheckUpgradeResult cur = (CheckUpgradeTask.CheckUpgradeResult)msg.obj;
    				if (cur.isOK)
    				{
    				}
    				// Works from the local update file, which may bring up a dialog and so hold
    				// startMainActivity below.
    				if (checkNewVersion())
    				{
    					
    				}
	            }
    			
    		}
    		else if (msg.what == HttpClientRequest.REQUEST_EXCEPTION)
    		{
    			// Only arg2 of -1 shows the server-unavailable toast. A failed upgrade check still
    			// falls back to any update file saved earlier.
    			if (-1 == msg.arg2)
    				Toast.makeText(LancherActivity.this, getResources().getString(R.string.server_unavailable), Toast.LENGTH_SHORT).show();
    			//这种情况只有检测更新
    			if (null != msg.obj && msg.obj.getClass().equals(CheckUpgradeTask.CheckUpgradeResult.class))
    				checkNewVersion();
    		}
    		else
    		{
    			// Any message that is neither a success nor a failure is taken as the timer's
    			// timeout.
    			mtimeoutCount++;
    		}
    		// Timeout messages are not results, so mresultCount counts only the three worker
    		// replies, success or failure.
    		if (msg.what != LANCHERPAGE_TIMEOUT)
    			mresultCount++;
    		// Runs after every message, and the guard in startMainActivity decides whether to
    		// leave.
    		startMainActivity();
    	}
	};
	/**
	 * 启动主Activity的方法
	 */
	private void startMainActivity()
	{
		//未启动后台线程时直接进入，否则等待所有线程的结果、超时到达且用户已确认
		if (null == mstartupAdThread || null == msyncThread || null == mupdateThread
				|| (3 <= mresultCount && 1 <= mtimeoutCount && misConfirm))
		{
			// Worked case: with all three threads started, 3 results, 1 timeout and misConfirm
			// true pass the guard. If an update dialog is still open, the guard fails until a
			// button sets misConfirm again. finish drops the launch screen from the back stack.
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
