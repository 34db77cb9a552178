/*
 * Two-step password recovery on a background thread. With a null code it calls retrievePassword,
 * and with any non-null code it calls resetPassword and sends that code. The constructor picks the
 * action and builds the form and cookie into a ClientPostRequestTask. run executes the task, and
 * reponse turns the reply into a RetrieveResult with the server's text.
 */
package com.obnotix.server_interface;

import android.os.Handler;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;

import com.obnotix.net_utils.ClientPostRequestTask;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.net_utils.ResponseResultListener;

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
 * 找回密码：只给用户名时服务器发送验证码到邮箱，带验证码时服务器重置密码并发送到邮箱
 */
public class RetrievePasswordThread extends Thread implements ResponseResultListener {

    private ClientPostRequestTask mtask = null;

    private String muserName;
    private String mcode;

    public static class RetrieveResult extends ResponseResult {
        /**
         * Holds the server's data text after a successful step.
         */
        public String message = "";
    }

    public RetrievePasswordThread(final Handler handler, final String userName, final String code)
    {
        muserName = userName;
        mcode = code;

        StringBuilder url = new StringBuilder(80);
        url.append(GlobalConfigure.getInstance().getConfigureService().getWebsiteURL());

        url.append("/index.php?")
                .append("m=native")
                .append("&c=user")
                .append(code == null ? "&a=retrievePassword" : "&a=resetPassword");

        mtask = new ClientPostRequestTask(handler, url.toString(), this);

        mtask.buildUrlEncodedParams(buildUrlEncodedParams());
        mtask.buildHeader(buildHeader());
    }

    @Override
    public void interrupt()
    {
        mtask.interrupt();

        super.interrupt();
    }

    @Override
    public void run()
    {
        mtask.run();
    }

    private List<NameValuePair> buildUrlEncodedParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", muserName));
        // The code field is sent only when the reset action was chosen above, so the body and the
        // URL stay in step.
        if (mcode != null)
            params.add(new BasicNameValuePair("code", mcode));
        params.add(new BasicNameValuePair("csrf_token", "aaa"));
        params.add(new BasicNameValuePair("_json", "1"));
        return params;
    }

    @Override
    public ResponseResult reponse(String jsonString) {
        RetrieveResult rr = new RetrieveResult();

        rr.isOK = false;

        try
        {
            JSONTokener jsonParse = new JSONTokener(jsonString);
            JSONObject response = (JSONObject) jsonParse.nextValue();

            if (response.getString("state").equals("success"))
            {
                // The data field is read as text and passed to the caller as the outcome message.
                rr.message = response.getString("data");
                rr.isOK = true;
            }
            else
            {
                // A failure reply uses the first entry of the message array as the error text.
                rr.errMsg = response.getJSONArray("message").getString(0);
            }
        }
        catch (JSONException e)
        {
            rr.isOK = false;
            // Malformed JSON or a missing key maps to the generic response-error string.
            rr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
        }

        return rr;
    }

    private Header[] buildHeader() {
        StringBuilder cookieInfo = new StringBuilder(80);
        // The cookie holds only the csrf_token that matches the form field.
        cookieInfo.append("csrf_token=aaa");
        Header[] headers = {new BasicHeader("Cookie", cookieInfo.toString())};
        return headers;
    }
}
