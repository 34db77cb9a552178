/*
 * Performs the QQ login. doThirdLogin opens the Tencent SDK login with this object as listener,
 * and the SDK result is fed back through onAcitivityResult. onComplete copies openid and
 * access_token into mauthInfo before handing off to the base class's local login. Cancel and error
 * callbacks go straight to the listener.
 */
package com.obnotix.user_login;

import android.app.Activity;
import android.content.Intent;

import com.obnotix.R;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 腾讯QQ登陆类
 */
public class ThirdLoginQQ extends ThirdLoginClass implements IUiListener{

	/**
	 * Shared by all instances and created only once, from the first instance's app ID.
	 */
	private static Tencent stencent 	= null;
	private static final String QQSCOPE="all";

	public ThirdLoginQQ(ThirdLoginInfo appInfo, Activity context, ThirdLoginListener listener)
	{
		super(appInfo, context, listener);
		if (stencent == null) {
        	stencent = Tencent.createInstance(mappID, this.mcontext.getApplicationContext());
        }
	}
	
	@Override
	public void onCancel() {
		this.mlistener.loginCancel(mappName);
	}

	@Override
	public void onComplete(Object response) {
		JSONObject values;
		try {
			values = (JSONObject)response;
			mauthInfo.openID = values.getString("openid");
			mauthInfo.accessToken = values.getString("access_token");
			this.startLocalLogin();
		} catch (JSONException e) {
			// Raised when either key is absent from the SDK's JSON response.
			this.mlistener.loginError(mappName, this.mcontext.getResources().getString(R.string.login_exception));
		}
	}

	@Override
	public void onError(UiError error) {
		this.mlistener.loginError(mappName,error.errorMessage);
	}

	@Override
	public void doThirdLogin() {
		if(!stencent.isSessionValid())
		{
            stencent.login(this.mcontext, QQSCOPE,this);
        }
		else
		{
			//已有会话时重新登录, 以取得openid和access_token
			stencent.logout(this.mcontext);
			stencent.login(this.mcontext, QQSCOPE,this);
		}
	}
	
	@Override
	public void doThirdLogout() {
		stencent.logout(this.mcontext);
	}

	@Override
	public void onAcitivityResult(int requestCode, int resultCode, Intent data) {
		// Must be called from the hosting activity's onActivityResult so the SDK can deliver the
		// login result to this listener's callbacks.
		stencent.onActivityResult(requestCode, resultCode, data);
	}
	

}
