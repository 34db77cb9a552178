/*
 * Registers a local account for a user who signed in through a third-party platform, and parses
 * the server's reply on a background thread. The caller fills a ThirdRegisterInfo. The constructor
 * turns it into form fields for the openAccountRegister endpoint, sets connect and socket
 * timeouts, and attaches fields and a Cookie header to a ClientPostRequestTask. run executes that
 * task on this thread, with this object as listener. reponse then builds a RegisterResult holding
 * the new security key, the user's profile and the IM settings.
 */
package com.obnotix.server_interface;

import android.os.Handler;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.im.IMInfo;
import com.obnotix.net_utils.ClientPostRequestTask;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.net_utils.ResponseResultListener;
import com.obnotix.user_private.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ThirdRegisterThread extends Thread implements ResponseResultListener {

    private ClientPostRequestTask mtask = null;
    
    /**
     * Plain data carrier. Every field is copied into the request during construction, so it must
     * be filled before the thread is created.
     */
    public static class ThirdRegisterInfo {
        
        public String openID;
        
        public String accessToken;
        public String thirdUserName;
        
        public String localUserName;
        
        public int sex;
        
        public String email;
        
        public String platformName;
      
    }
    
    public static class RegisterResult extends ResponseResult {
        public UserInfo ui = null;
        public IMInfo ii = null;
        public String securityKey = null;
        
        /**
         * ui and ii are created up front so reponse can assign their fields directly. On failure
         * they stay non-null but hold whatever UserInfo and IMInfo start with.
         */
        RegisterResult() {
            ui = new UserInfo();
            ii = new IMInfo();
        }
    }
    
    private ThirdRegisterInfo minfo;
    
    public ThirdRegisterThread(final Handler handler,
            final ThirdRegisterInfo info) 
    {
        // Read only by buildUrlEncodedParams, which the constructor calls below. Changing info
        // after construction does not change the request.
        minfo = info;
        
        StringBuilder url = new StringBuilder(80);
        url.append(GlobalConfigure.getInstance().getConfigureService().getWebsiteURL());

        url.append("/index.php?").append("m=native").append("&c=user")
                .append("&a=openAccountRegister");

        mtask = new ClientPostRequestTask(handler, url.toString(), this);

        // Connect and socket timeouts are set only here; the other request threads in this package
        // leave the task's own values.
        mtask.setConnectTimeout(15000);
        mtask.setSoTimeout(45000);

        mtask.buildUrlEncodedParams(buildUrlEncodedParams());
        mtask.buildHeader(buildHeader());
    }

    @Override
    public void interrupt() {
        // Stops the network task first, then sets the thread's interrupt flag.
        mtask.interrupt();

        super.interrupt();
    }

    @Override
    public void run() {
        mtask.run();
    }

    private List<NameValuePair> buildUrlEncodedParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // Token and platform user id identify the third-party sign-in to the server.
        params.add(new BasicNameValuePair("access_token", minfo.accessToken));
        params.add(new BasicNameValuePair("oauth_uid", minfo.openID));

        params.add(new BasicNameValuePair("platformname", minfo.platformName));
        params.add(new BasicNameValuePair("native_name", minfo.thirdUserName));
        params.add(new BasicNameValuePair("username", minfo.localUserName));
        // The int sex is sent as its decimal text, for example 1 becomes "1".
        params.add(new BasicNameValuePair("sex", "" + minfo.sex));
        params.add(new BasicNameValuePair("email", minfo.email));
        
        // Matches the csrf_token cookie set in buildHeader.
        params.add(new BasicNameValuePair("csrf_token", "aaa"));

        params.add(new BasicNameValuePair("_json", "1"));
        
        return params;
    }

    @Override
    public ResponseResult reponse(String jsonString) {
        RegisterResult rr = new RegisterResult();

        // Stays false unless every field in the success branch parses.
        rr.isOK = false;

        try {
            JSONTokener jsonParse = new JSONTokener(jsonString);
            JSONObject response = (JSONObject) jsonParse.nextValue();

            if (response.getString("state").equals("success")) {
                JSONObject data = response.getJSONObject("data");

                // Every key in the success branch is required. A missing securityKey, userinfo or
                // IM settings object throws JSONException and turns the whole reply into the
                // generic error.
                rr.securityKey = data.getString("securityKey");


                JSONObject userinfo = data.getJSONObject("userinfo");
                // uid and gender are read with getInt, so a non-numeric value fails the parse.
                rr.ui.userID = userinfo.getInt("uid");
                rr.ui.userName = userinfo.getString("username");
                rr.ui.userPortrait = userinfo.getString("avatar");
                rr.ui.userSex = userinfo.getInt("gender");

                // The nested IM settings object supplies the registration flag, read as a boolean,
                // plus the org, domain, key, id and token strings.
                JSONObject iminfo = data.getJSONObject("laiwangSetting");
                rr.ii.isRegisterIM = iminfo.getBoolean("laiwangOK");
                rr.ii.org = iminfo.getString("org");
                rr.ii.domain = iminfo.getString("domain");
                rr.ii.appKey = iminfo.getString("appKey");
                rr.ii.openID = iminfo.getString("openid");
                rr.ii.secretToken = iminfo.getString("secretToken");

                rr.isOK = true;
            } else {
                // The first message entry becomes errMsg. A missing or empty array falls to the
                // catch instead.
                rr.errMsg = response.getJSONArray("message").getString(0);
                rr.isOK = false;
            }
        } catch (JSONException e) {
            rr.isOK = false;
            rr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
        }

        return rr;
    }

    private Header[] buildHeader() {
        StringBuilder cookieInfo = new StringBuilder(80);
        cookieInfo.append("csrf_token=aaa");
        Header[] headers = {new BasicHeader("Cookie", cookieInfo.toString())};
        return headers;
    }
}
