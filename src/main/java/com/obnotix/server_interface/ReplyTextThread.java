/*
 * Posts a reply to a thread on a background thread. The constructor stores the forum id, thread
 * id, post id, text, uploaded picture ids and security key. It then builds the doreply URL, the
 * form body, a fid query parameter and a cookie into a ClientPostRequestTask. run executes the
 * task here, and reponse turns the JSON answer into a plain ResponseResult. The current location
 * is read while the body is built, which happens in the constructor, not in run.
 */
package com.obnotix.server_interface;

import android.os.Handler;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.LocationService;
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
 * 回复帖子 (pid 为空或0时回复主题)
 */
public class ReplyTextThread extends Thread implements ResponseResultListener {

    private ClientPostRequestTask mtask = null;

    private String mpageID;
    private String mtid;
    private String mpid;
    private String mtext;
    /**
     * May be null; each id becomes one flashatt field in the body.
     */
    private ArrayList<String> mpictureIDs;
    private String msecurityKey;
    
    public ReplyTextThread(final Handler handler, final String pageID,
            final String tid, final String pid, final String text,
            ArrayList<String> pictureIDs, final String securityKey) {
        mpageID = pageID;
        mtid = tid;
        mpid = pid;
        mtext = text;
        mpictureIDs = pictureIDs;
        msecurityKey = securityKey;
        
        StringBuilder url = new StringBuilder(80);
        url.append(GlobalConfigure.getInstance().getConfigureService().getWebsiteURL());
        
        url.append("/index.php?")
                .append("m=native")
                .append("&c=post")
                .append("&a=doreply");

        mtask = new ClientPostRequestTask(handler, url.toString(), this);

        mtask.buildUrlEncodedParams(buildUrlEncodedParams());
        // fid goes into the URL query, while every other field goes into the encoded body.
        mtask.buildUrlParams(buildUrlParams());
        mtask.buildHeader(buildHeader());
    }

    @Override
    public void interrupt() {
        mtask.interrupt();

        super.interrupt();
    }

    @Override
    public void run() {
        mtask.run();
    }

    private List<NameValuePair> buildUrlParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("fid", mpageID));
        return params;
    }

    private List<NameValuePair> buildUrlEncodedParams() {
        
        // Location and city code are taken once, here at construction; li is used without a null
        // check.
        LocationService.LocationInfo li = LocationService.getLocation();
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // The security key returned by login goes with each reply.
        params.add(new BasicNameValuePair("securityKey", msecurityKey));
        params.add(new BasicNameValuePair("csrf_token", "aaa"));
        params.add(new BasicNameValuePair("_json", "1"));

        params.add(new BasicNameValuePair("atc_content", mtext));
        params.add(new BasicNameValuePair("pid", mpid));
        params.add(new BasicNameValuePair("tid", mtid));
        params.add(new BasicNameValuePair("created_address", li.location));
        params.add(new BasicNameValuePair("area_code", li.cityCode));
        if (mpictureIDs != null)
        {
            int len = mpictureIDs.size();
            for (int i = 0; i < len; i++)
            {
                StringBuilder flashatt = new StringBuilder();
                // For example, picture id 57 gives the field name flashatt[57][desc] with an empty
                // value; the ids are carried only in the field names.
                flashatt.append("flashatt[").append(mpictureIDs.get(i)).append("][desc]");
                params.add(new BasicNameValuePair(flashatt.toString(), ""));
            }
        }
        

        return params;
    }

    /**
     * Protected, unlike the other builders; the cookie holds only the csrf_token that matches the
     * form field.
     */
    protected Header[] buildHeader() {
        StringBuilder cookieInfo = new StringBuilder(80);
        cookieInfo.append("csrf_token=aaa");
        Header[] headers = {new BasicHeader("Cookie", cookieInfo.toString())};
        return headers;
    }

    @Override
    public ResponseResult reponse(String result) {
        ResponseResult rr = new ResponseResult();

        // Starts false, so only an explicit success sets it.
        rr.isOK = false;

        try {
            JSONTokener jsonParse = new JSONTokener(result);
            JSONObject response = (JSONObject) jsonParse.nextValue();

            // Only the state "success" counts, and no data is read from a successful reply.
            if (response.getString("state").equals("success")) {
                rr.isOK = true;
            } else {
                // A failure reply uses the first entry of the message array.
                rr.errMsg = response.getJSONArray("message").getString(0);
            }
        } catch (JSONException e) {
            rr.isOK = false;
            // Malformed JSON or a missing key maps to the generic response-error string.
            rr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
        }

        return rr;
    }
}
