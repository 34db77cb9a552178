/*
 * Checks the startup picture settings. The constructor hashes the local picture file and builds
 * the POST URL from the configured website address. It creates a ClientPostRequestTask bound to
 * the caller's handler with this as its listener, then sends the hash with the form fields. run
 * executes the task on this thread. reponse reports whether a picture is switched on, where to
 * fetch it, and whether the local copy differs from the server's.
 */
package com.obnotix.server_interface;

import android.os.Handler;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.net_utils.ClientPostRequestTask;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.net_utils.ResponseResultListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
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
 * 获取启动画面设置：是否开启，本地图片是否需要更新
 */
public class StartupAdThread extends Thread implements ResponseResultListener {

    private ClientPostRequestTask mtask = null;

    /**
     * MD5 of the local picture, or an empty string when there is none. It is sent as imgmd5 and
     * compared again in reponse.
     */
    private String mlocalMD5;

    public static class StartupAdResult extends ResponseResult {
        /**
         * True when the server gives a non-empty picture URL.
         */
        public boolean isOpen = false;
        /**
         * True when the server's hash differs from mlocalMD5, meaning the local file should be
         * replaced.
         */
        public boolean isUpdate = false;
        public String url = null;
    }

    public StartupAdThread(final Handler handler, final String adFilePath)
    {
        // Hashes the file in the constructor, on the creating thread. This must happen before
        // buildUrlEncodedParams below reads the field.
        mlocalMD5 = fileMD5(adFilePath);

        StringBuilder url = new StringBuilder(80);
        url.append(GlobalConfigure.getInstance().getConfigureService().getWebsiteURL());

        url.append("/index.php?")
                .append("m=native")
                .append("&c=misc")
                .append("&a=startupAd");

        mtask = new ClientPostRequestTask(handler, url.toString(), this);

        mtask.buildUrlEncodedParams(buildUrlEncodedParams());
        mtask.buildHeader(buildHeader());
    }

    @Override
    public void interrupt()
    {
        // Stops the network task before setting the thread's interrupt flag.
        mtask.interrupt();

        super.interrupt();
    }

    @Override
    public void run()
    {
        mtask.run();
    }

    // 本地启动图片的md5，没有图片时为空串
    private static String fileMD5(String path) {
        File f = new File(path);
        // A missing file, a read error or a missing MD5 algorithm each give an empty string.
        if (!f.exists())
            return "";
        try (FileInputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            // Hashes in 8 KiB chunks, so a large picture is never held in memory whole.
            while ((n = in.read(buf)) > 0)
                md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            // Each byte is masked to 0..255, giving exactly two lowercase hex digits, 32 in all.
            for (byte b : md.digest())
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (IOException e) {
            return "";
        } catch (java.security.NoSuchAlgorithmException e) {
            return "";
        }
    }

    private List<NameValuePair> buildUrlEncodedParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("imgmd5", mlocalMD5));
        params.add(new BasicNameValuePair("csrf_token", "aaa"));
        params.add(new BasicNameValuePair("_json", "1"));
        return params;
    }

    @Override
    public ResponseResult reponse(String jsonString) {
        StartupAdResult rr = new StartupAdResult();

        rr.isOK = false;

        try
        {
            JSONTokener jsonParse = new JSONTokener(jsonString);
            JSONObject response = (JSONObject) jsonParse.nextValue();

            if (response.getString("state").equals("success"))
            {
                JSONObject data = response.getJSONObject("data");
                // An empty img string means the startup picture is switched off.
                rr.url = data.getString("img");
                rr.isOpen = !rr.url.isEmpty();
                // With no local file mlocalMD5 is empty, so any non-empty server hash asks for a
                // download. Equal hashes mean the local file is current.
                rr.isUpdate = !data.getString("imgmd5").equals(mlocalMD5);
                rr.isOK = true;
            }
            else
            {
                rr.errMsg = response.getJSONArray("message").getString(0);
            }
        }
        catch (JSONException e)
        {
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
