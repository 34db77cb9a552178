/*
 * Base for third-party logins. A subclass obtains an open ID and access token from the provider
 * SDK into mauthInfo, then calls startLocalLogin, which shows a waiting dialog and runs a
 * ThirdLoginThread against the app's own server. That thread posts its result to mloginHandler,
 * which closes the dialog, reports success or an error to the listener, and then asks the subclass
 * to log out of the provider. close stops a login thread that is still running.
 */
package com.obnotix.user_login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_ui.HintWaittingDialog;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.server_interface.LoginThread;
import com.obnotix.server_interface.ThirdLoginThread;

/**
 * 此类为第三方登陆基类。
 */
public class ThirdLoginClass {

	public static class ThirdLoginAuthInfo {
		public String appName;
		public String openID;
		public String accessToken;
	}
	
	public static int LOGIN_FAIL = -1;
	public static int LOGIN_CANCEL = 0;
	public static int LOGIN_OK = 1;
	
	protected Activity mcontext; 

	protected String mappID;
	protected String mappName;
	protected String mwebsite;
	
	protected ThirdLoginAuthInfo mauthInfo;
	
	protected Thread mthread = null;
	
	private HintWaittingDialog mpd;
	
	protected ThirdLoginListener mlistener;
	
	/**
	 * Relies on startLocalLogin having created mpd before the thread can post here.
	 */
	protected Handler mloginHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mpd.dismiss();
			if(msg.what == HttpClientRequest.REQUEST_OK) {
				mlistener.loginOK(mauthInfo, (LoginThread.LoginResult)msg.obj);
			} else {
				// arg1 is a string resource id for the error text.
				mlistener.loginError(mappName, mcontext.getResources().getString(msg.arg1));
			}
			// Runs after either outcome, so the provider session is ended once the local check is
			// done.
			doThirdLogout();
		}
	};
	
	/** 
	* @Description: 初始化第三方登陆信息
	*/
	public ThirdLoginClass(ThirdLoginInfo appInfo, Activity context, ThirdLoginListener listener) {
		mappName = appInfo.appName;
		mappID = appInfo.appID;
		mcontext = context;
		// appName is known now; openID and accessToken stay null until a subclass fills them.
		mauthInfo = new ThirdLoginAuthInfo();
		mauthInfo.appName = mappName;
		mlistener = listener;
		mwebsite = GlobalConfigure.getInstance().getConfigureService().getWebsiteURL();
	}
	
	/** 
	* @Description: 执行第三方登陆 
	*/
	public void doThirdLogin() {
		;
	}
	
	/** 
	* @Description: 执行第三方注销
	*/
	public void doThirdLogout() {
		;
	}
	
	protected void startLocalLogin(){
		try {
			mpd = new HintWaittingDialog(mcontext);
			mpd.setMessage(mcontext.getResources().getString(R.string.verify_third_login_doing));
			mthread = new ThirdLoginThread(mloginHandler, 
					mauthInfo.appName,
					mauthInfo.openID, mauthInfo.accessToken);
			// The thread is started before the dialog is shown, so if start throws
			// IllegalThreadStateException only the toast appears and no dialog is left open.
			mthread.start();
			mpd.show();
		}catch (IllegalThreadStateException e) {
			Toast.makeText(mcontext, R.string.login_exception, Toast.LENGTH_SHORT).show();
		}
	}
	
	/** 
	* @Description: 关闭所使用的资源。
	*/
	public void close() {
		if (mthread != null && mthread.isAlive()) {
			mthread.interrupt();
			try {
				mthread.join();
			} catch (InterruptedException e) {
			}
			mthread = null;
		}
	}

	/** 
	* @Description: 执行第三方登陆结果回调接口
	*/
	public void onAcitivityResult(int requestCode, int resultCode, Intent data) {
		
	}
}
