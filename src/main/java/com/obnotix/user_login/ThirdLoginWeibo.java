/*
 * Runs a Weibo OAuth login through the Weibo SDK and reports the outcome to the listener. The
 * constructor builds the AuthInfo from the app ID, redirect URL and scope. doThirdLogin creates
 * the SsoHandler and authorizes with this object as the callback. The host activity must forward
 * its results through onAcitivityResult so the handler can finish. A valid token's value and uid
 * are stored before startLocalLogin runs; any other outcome goes to the listener.
 */
package com.obnotix.user_login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obnotix.R;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

public class ThirdLoginWeibo extends ThirdLoginClass implements WeiboAuthListener {
    private AuthInfo mauth=null;
    private SsoHandler msohandler=null;


    private final String DEFAULT_REDIRECT_URL="https://api.weibo.com/oauth2/default.html";
    private final String SCOPE="email,statuses_to_me_read";

    public ThirdLoginWeibo(ThirdLoginInfo thirdLoginInfo,Activity context,ThirdLoginListener listener){
        super(thirdLoginInfo,context,listener);

        mauth=new AuthInfo(mcontext,thirdLoginInfo.appID,DEFAULT_REDIRECT_URL,SCOPE);
    }

    @Override
    public void doThirdLogin() {
        msohandler=new SsoHandler(mcontext,mauth);
        msohandler.authorize(this);
    }

    @Override
    public void onCancel() {
        mlistener.loginCancel(mappName);
    }

    @Override
    public void onComplete(Bundle values) {
        Oauth2AccessToken token=Oauth2AccessToken.parseAccessToken(values);
        if (token.isSessionValid()){
            mauthInfo.accessToken=token.getToken();
            mauthInfo.openID=token.getUid();

            startLocalLogin();
        }else{
            // When the session is invalid, the bundle's "code" value is reported, or an empty
            // string if it is absent, so the listener never receives null.
            String error_code=values.getString("code");
            if (error_code==null){
                error_code="";
            }
            mlistener.loginError(mappName,error_code);
        }
    }

    @Override
    public void onWeiboException(WeiboException e) {
        String msg=e.getMessage();
        // Exceptions without a message fall back to a localized string.
        if (msg==null){
            msg=mcontext.getResources().getString(R.string.weibo_exception);
        }
        mlistener.loginError(mappName,msg);
    }
    @Override
    public void onAcitivityResult(int requestCode,int resultCode,Intent data){
        // The handler exists only after doThirdLogin, so results arriving before a login has
        // started are ignored.
        if (msohandler!=null) {
            msohandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
