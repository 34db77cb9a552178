/*
 * Checks the login status with the web server on a background thread and turns the JSON reply into
 * a SyncServerInfo. The constructor builds the checkLoginStatus URL, the form fields and a Cookie
 * header once, and attaches them to a ClientPostRequestTask that has this object as its listener.
 * run then executes that task on the calling thread, and reponse parses the reply text. The result
 * carries the third-party login app list, an optional user profile and an optional notifier.
 */
package com.obnotix.server_interface;

import android.os.Handler;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.im.IMNotifierInfo;
import com.obnotix.net_utils.ClientPostRequestTask;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.net_utils.ResponseResultListener;
import com.obnotix.user_login.ThirdLoginInfo;
import com.obnotix.user_private.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncServerThread extends Thread implements ResponseResultListener {
    
    private ClientPostRequestTask mtask = null;

    /**
     * Optional: when null, the securityKey field is left out of the request, as
     * buildUrlEncodedParams shows.
     */
    private String msecurityKey;
    
    public SyncServerThread(final Handler handler, final String securityKey)
    {
        msecurityKey = securityKey;
        
        StringBuilder url = new StringBuilder(80);
        url.append(GlobalConfigure.getInstance().getConfigureService().getWebsiteURL());
        
        url.append("/index.php?")
                .append("m=native")
                .append("&c=user")
                .append("&a=checkLoginStatus");

        // The task gets this object as its ResponseResultListener, so reply text is parsed in
        // reponse. Params and header are attached right after, before run can send anything.
        mtask = new ClientPostRequestTask(handler, url.toString(), this);

        mtask.buildUrlEncodedParams(buildUrlEncodedParams());
        mtask.buildHeader(buildHeader());
    }
    
    @Override
    public void interrupt()
    {
        // The request task is stopped before the thread's own interrupt flag is set, so a blocking
        // network call inside run is asked to end as well.
        mtask.interrupt();
        
        super.interrupt();
    }
    
    @Override
    public void run() 
    {
        // Executes the request synchronously on this thread; no further thread is started.
        mtask.run();
    }

    private List<NameValuePair> buildUrlEncodedParams() 
    {
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        // A null key omits the field instead of sending an empty value.
        if (null != msecurityKey) {
            postParams.add(new BasicNameValuePair("securityKey", msecurityKey));
        }
        // The same csrf_token value goes into the form here and into the Cookie header in
        // buildHeader, so the two always match.
        postParams.add(new BasicNameValuePair("csrf_token", "aaa"));
        
        postParams.add(new BasicNameValuePair("_json", "1"));
        
        return postParams;
    }
    
    private Header[] buildHeader()
    {
        StringBuilder cookieInfo = new StringBuilder(80);
        cookieInfo.append("csrf_token=aaa");
        Header[] headers = {new BasicHeader("Cookie", cookieInfo.toString())};
        return headers;
    }
    
    @Override
    public ResponseResult reponse(String result)
    {
        SyncServerInfo ssi = new SyncServerInfo();
        // Starts as failure. Only the last step of the success branch sets it true, so a
        // JSONException part way through leaves isOK false.
        ssi.isOK = false; 
        try {
            JSONTokener jsonParse = new JSONTokener(result);
            JSONObject response = (JSONObject) jsonParse.nextValue();
            // Any state other than "success" takes the error branch. A missing state key throws
            // JSONException and lands in the catch.
            if (response.getString("state").equals("success")) {
                JSONObject data = response.getJSONObject("data");
                
                // thirdPlatformAppid is required: if it is absent, getJSONArray throws and the
                // whole reply is treated as an error. An empty array just leaves tliList empty.
                JSONArray thirdLoginAppList = data.getJSONArray("thirdPlatformAppid");
                for (int index = 0; index < thirdLoginAppList.length(); index++) {
                    JSONObject thirdLoginApp = thirdLoginAppList.getJSONObject(index);
                    
                    ThirdLoginInfo tli = new ThirdLoginInfo();
                    tli.appName = thirdLoginApp.getString("platformname");
                    tli.appID = thirdLoginApp.getString("appId");
                    // Entries added before a later parse failure stay in tliList, but isOK is then
                    // false.
                    ssi.tliList.add(tli);
                }
                
                // userinfo is optional. Its presence alone decides isValidUser, and ui stays null
                // without it.
                if (data.has("userinfo")) {
                    ssi.ui = new UserInfo();
                    JSONObject jsondata = data.getJSONObject("userinfo");
                    
                    ssi.ui.userName = jsondata.getString("username");
                    ssi.ui.userPortrait = jsondata.getString("avatar");
                    ssi.ui.userSex = jsondata.getInt("gender");
                    ssi.isValidUser = true;
                } else {
                    ssi.isValidUser = false;
                }
                    
                // notifier is optional too; without it ini stays null.
                if (data.has("notifier")) {
                    ssi.ini = new IMNotifierInfo();
                    JSONObject jsondata = data.getJSONObject("notifier");
                    ssi.ini.notifierID = jsondata.getLong("uid");
                    ssi.ini.notifierName = jsondata.getString("nickname");
                    ssi.ini.notifierAvatar = jsondata.getString("avatar");
                }    
                ssi.isOK = true;
            } else {
                ssi.isOK = false;
                
                // Only the first entry of the message array becomes errMsg. If message is missing
                // or empty, getString throws and the catch below substitutes the generic error
                // text.
                ssi.errMsg = response.getJSONArray("message").getString(0);
            }
        } catch (JSONException e) {
            ssi.isOK = false;
            ssi.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
        }
        
        return ssi;
    }
    
    /**
     * Returned by reponse. isValidUser, ui and ini only mean something when isOK is true. tliList
     * is never null, since it is created with the object.
     */
    public static class SyncServerInfo extends ResponseResult
    {
        public boolean isValidUser;
        
        public UserInfo ui = null;
        
        public IMNotifierInfo ini = null;
        
        public ArrayList<ThirdLoginInfo> tliList = new ArrayList<ThirdLoginInfo>();
    }
}
