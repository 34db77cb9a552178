/*
 * Compresses a picture and uploads it to a page on a background thread, returning the attachment
 * id the server assigns. The URL is fixed in the constructor, but the multipart fields and header
 * are attached in run after compression succeeds, because the file sent is the compressed copy. If
 * compression fails, the task is given an error message instead of being run. reponse reads aid
 * from the reply's data object.
 */
package com.obnotix.server_interface;

import android.os.Handler;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.Utils;
import com.obnotix.net_utils.ClientPostRequestTask;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.net_utils.ResponseResultListener;

import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UploadPictureThread extends Thread implements ResponseResultListener 
{
    
    /**
     * Every instance compresses into this same name under the app's files directory, overwriting
     * the previous copy.
     */
    private static final String stmpCompressFile = "uploadCompressPicture.jpg";
    
    public static class UploadPictureResult extends ResponseResult {
        /**
         * Set only when isOK is true.
         */
        public String aid;
    }
    
    private ClientPostRequestTask mtask = null;
    
    private String mpicName;
    
    private String mpageID;
    
    /**
     * Sent as the securityKey field with no null check.
     */
    private String msecurityKey;
    
    public UploadPictureThread(final Handler handler, final String picName,
            final String pageID, final String securityKey)
    {
        mpicName = picName;
        mpageID = pageID;
        msecurityKey = securityKey;
        
        StringBuilder url = new StringBuilder(80);
        url.append(GlobalConfigure.getInstance().getConfigureService().getWebsiteURL());

        url.append("/index.php?")
                .append("m=native")
                .append("&c=upload")
                .append("&a=dorun");
        
        // Parameters are not attached here; run does that once the compressed file exists.
        mtask = new ClientPostRequestTask(handler, url.toString(), this);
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
        StringBuilder picFile = new StringBuilder();
        picFile.append(GlobalConfigure.getInstance().getFilesDir());
        picFile.append("/").append(stmpCompressFile);
        
        // compressPicture reads mpicName and writes the result to picFile. Its boolean alone
        // decides whether anything is sent.
        boolean compressRet = Utils.compressPicture(mpicName, picFile.toString());
        
        if (compressRet)
        {
            // The compressed copy, not mpicName, is the file uploaded.
            mtask.buildMultiParams(picFile.toString(), buildMultiParams());
            mtask.buildHeader(buildHeader());
            
            mtask.run();
        }
        else
        {
            String errMsg = "处理发送图片时出现系统错误";
            // The fixed message is handed to the task's exception method, so the failure is
            // reported through the task without a request being sent.
            mtask.exception(errMsg);
        }
    }
    
    private HashMap<String, String> buildMultiParams()
    {
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("securityKey", msecurityKey);
        map.put("csrf_token", "aaa");
        map.put("_json", "1");
        // fid carries the page id given to the constructor.
        map.put("fid", mpageID);
        return map;
    }

    private org.apache.http.Header[] buildHeader()
    {
        StringBuilder cookieInfo = new StringBuilder(80);
        cookieInfo.append("csrf_token=aaa");
        org.apache.http.Header[] headers = {new BasicHeader("Cookie", cookieInfo.toString())};
        return headers;
    }
    
    @Override
    public ResponseResult reponse(String result) 
    {
        UploadPictureResult upr = new UploadPictureResult();

        upr.isOK = false;

        try {
            JSONTokener jsonParse = new JSONTokener(result);
            JSONObject response = (JSONObject) jsonParse.nextValue();

            if (response.getString("state").equals("success")) {
                JSONObject data = response.getJSONObject("data");
                // aid is required on success. Without it, getString throws and the reply becomes
                // the generic error with isOK false.
                upr.aid = data.getString("aid");
                upr.isOK = true;
            } else {
                upr.isOK = false;
                // The first message entry becomes errMsg. A missing or empty array falls to the
                // catch.
                upr.errMsg = response.getJSONArray("message").getString(0);
            }
        } catch (JSONException e) {
            upr.isOK = false;
            upr.errMsg = GlobalConfigure.getInstance()
                    .getString(R.string.response_error);
        }
        
        return upr;
    }

}
