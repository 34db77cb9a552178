/*
 * Posts a username, password and verify code to the site's doLogin action on a background thread
 * and turns the JSON reply into a LoginResult. The constructor builds the URL, the form fields and
 * a cookie header into a ClientPostRequestTask. run executes that task on this thread, and the
 * task hands the reply string to reponse. On success the result carries the security key, the user
 * profile and the IM credentials; otherwise it carries an error message.
 */
package com.obnotix.server_interface;

import android.os.Handler;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.Utils;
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

/**
 * 用户名密码登录，验证码与验证码图片使用同一个PHPSESSID
 */
public class LoginThread extends Thread implements ResponseResultListener {

    /**
     * Built fully in the constructor, so interrupt and run can use it as soon as the object
     * exists.
     */
    private ClientPostRequestTask mtask = null;

    private String muserName;
    private String mpassword;
    private String mverifyCode;

    public static class LoginResult extends ResponseResult {
        public UserInfo ui = new UserInfo();
        public IMInfo ii = new IMInfo();
        public String securityKey = null;
    }

    public LoginThread(final Handler handler, final String userName,
            final String password, final String verifyCode)
    {
        muserName = userName;
        mpassword = password;
        mverifyCode = verifyCode;

        // The URL is the configured site base plus the fixed query m=native, c=user and a=doLogin.
        StringBuilder url = new StringBuilder(80);
        url.append(GlobalConfigure.getInstance().getConfigureService().getWebsiteURL());

        url.append("/index.php?")
                .append("m=native")
                .append("&c=user")
                .append("&a=doLogin");

        mtask = new ClientPostRequestTask(handler, url.toString(), this);

        // The parameter builder reads the fields assigned above, so those assignments must come
        // first.
        mtask.buildUrlEncodedParams(buildUrlEncodedParams());
        mtask.buildHeader(buildHeader());
    }

    @Override
    public void interrupt()
    {
        // Stops the request task as well as the thread.
        mtask.interrupt();

        super.interrupt();
    }

    @Override
    public void run()
    {
        // Runs the request on this thread and returns when the task ends.
        mtask.run();
    }

    private List<NameValuePair> buildUrlEncodedParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("username", muserName));
        params.add(new BasicNameValuePair("password", mpassword));
        params.add(new BasicNameValuePair("code", mverifyCode));
        // The csrf_token value matches the cookie sent in buildHeader, and _json=1 asks for a JSON
        // reply.
        params.add(new BasicNameValuePair("csrf_token", "aaa"));
        params.add(new BasicNameValuePair("_json", "1"));
        return params;
    }

    @Override
    public ResponseResult reponse(String jsonString) {
        LoginResult lr = new LoginResult();

        // Starts false, so any path that does not reach the end of the success branch reports
        // failure.
        lr.isOK = false;

        try
        {
            JSONTokener jsonParse = new JSONTokener(jsonString);
            JSONObject response = (JSONObject) jsonParse.nextValue();

            // Only the state "success" fills the result. A missing key under data throws, so isOK
            // stays false and the generic error replaces any fields already filled.
            if (response.getString("state").equals("success"))
            {
                JSONObject data = response.getJSONObject("data");

                lr.securityKey = data.getString("securityKey");

                JSONObject userinfo = data.getJSONObject("userinfo");
                lr.ui.userID = userinfo.getInt("uid");
                lr.ui.userName = userinfo.getString("username");
                lr.ui.userPortrait = userinfo.getString("avatar");
                lr.ui.userSex = userinfo.getInt("gender");

                // The IM settings come from the laiwangSetting object, and the open id is kept as
                // a string.
                JSONObject iminfo = data.getJSONObject("laiwangSetting");
                lr.ii.isRegisterIM = iminfo.getBoolean("laiwangOK");
                lr.ii.org = iminfo.getString("org");
                lr.ii.domain = iminfo.getString("domain");
                lr.ii.appKey = iminfo.getString("appKey");
                lr.ii.openID = iminfo.getString("openid");
                lr.ii.secretToken = iminfo.getString("secretToken");

                lr.isOK = true;
            }
            else
            {
                // A failure reply uses the first entry of the message array as the error text.
                lr.errMsg = response.getJSONArray("message").getString(0);
            }
        }
        catch (JSONException e)
        {
            lr.isOK = false;
            // Malformed JSON or a missing key maps to the generic response-error string.
            lr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
        }

        return lr;
    }

    private Header[] buildHeader() {
        StringBuilder cookieInfo = new StringBuilder(80);
        // The session id comes from Utils.getUUID, and the cookie's csrf_token matches the form
        // field.
        cookieInfo.append("csrf_token=aaa; PHPSESSID=").append(Utils.getUUID());
        Header[] headers = {new BasicHeader("Cookie", cookieInfo.toString())};
        return headers;
    }
}
