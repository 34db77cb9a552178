/*
 * Uploads a file as the user's avatar in a multipart POST on a background thread, and reports only
 * success or the server's error message. The constructor builds the doAvatar URL and attaches the
 * file name, form fields and Cookie header to a ClientPostRequestTask. run executes the task on
 * this thread, and reponse reads the reply.
 */
package com.obnotix.server_interface;

import android.os.Handler;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.net_utils.ClientPostRequestTask;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.net_utils.ResponseResultListener;

import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UploadFileThread extends Thread implements ResponseResultListener {
    private ClientPostRequestTask mtask = null;

    private String mfileName;
    
    public UploadFileThread(final Handler handler, final String fileName) {
        // Names the file that the constructor hands to the task as the multipart file part.
        mfileName = fileName;

        StringBuilder url = new StringBuilder(80);

        url.append(GlobalConfigure.getInstance().getConfigureService().getWebsiteURL());

        url.append("/index.php?").append("m=native").append("&c=user")
                .append("&a=doAvatar");
        mtask = new ClientPostRequestTask(handler, url.toString(), this);
        mtask.buildMultiParams(mfileName, buildMultiParams());
        mtask.buildHeader(buildHeader());
    }

    @Override
    public void interrupt()
    {
        mtask.interrupt();

        super.interrupt();
    }

    @Override
    public void run() {
        mtask.run();
    }

    private HashMap<String, String> buildMultiParams()
    {
        // The key is read from the global configuration while the constructor runs, so a key
        // changed afterwards is not picked up by this instance.
        String securityKey = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
    
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("securityKey", securityKey);
        // Same value as the csrf_token cookie in buildHeader.
        map.put("csrf_token", "aaa");
        map.put("_json", "1");

        return map;
    }

    private Header[] buildHeader() {
        StringBuilder cookieInfo = new StringBuilder(80);
        cookieInfo.append("csrf_token=aaa");
        Header[] headers = {new BasicHeader("Cookie", cookieInfo.toString())};
        return headers;
    }
    
    @Override
    public ResponseResult reponse(String result) 
    {
        // A plain ResponseResult is enough, because nothing beyond state and message is read from
        // the reply.
        ResponseResult rr = new ResponseResult();

        rr.isOK = false;

        try {
            JSONTokener jsonParse = new JSONTokener(result);
            JSONObject response = (JSONObject) jsonParse.nextValue();

            if (response.getString("state").equals("success")) {
                rr.isOK = true;
            } else {
                rr.isOK = false;
                // The first message entry becomes errMsg. A missing or empty array falls to the
                // catch.
                rr.errMsg = response.getJSONArray("message").getString(0);
            }
        } catch (JSONException e) {
            rr.isOK = false;
            rr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
        }
        
        return rr;
    }
}
