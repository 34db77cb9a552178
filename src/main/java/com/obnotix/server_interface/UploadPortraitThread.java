/*
 * Uploads a portrait file on a background UploadFileThread and reports the outcome to the caller's
 * handler as UPLOAD_OK or UPLOAD_FAIL. start gives the worker the internal mdownHandler, which
 * turns each worker message into one of the caller's codes. On failure it puts an error string in
 * obj. stop interrupts the worker and waits for it to end.
 */
package com.obnotix.server_interface;

import android.os.Handler;
import android.os.Message;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.net_utils.ResponseResult;

public class UploadPortraitThread {
    public static final int UPLOAD_OK = 10;

    public static final int UPLOAD_FAIL = 11;

    private String mfilePath;

    private Handler mhandler = null;

    private Thread muploadThread = null;

    public UploadPortraitThread(final String filePath, final Handler handler) 
    {
        mfilePath = filePath;
        mhandler = handler;
    }

    public void start() 
    {
        // Each call builds a new worker and overwrites the reference without stopping any earlier
        // one.
        muploadThread = new UploadFileThread(mdownHandler, mfilePath);
        muploadThread.start();
    }

    public void stop() 
    {
        try 
        {
            if (muploadThread != null && muploadThread.isAlive()) 
            {
                muploadThread.interrupt();
                // join blocks the caller until the worker ends. An interrupt during that wait is
                // swallowed and stop returns early.
                muploadThread.join();
            }
        } 
        catch (InterruptedException e) 
        {
        }
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that creates this object, so that
     * thread must have one.
     */
    private Handler mdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {
            super.handleMessage(msg);

            Message upMsg = Message.obtain();

            // Any code other than REQUEST_OK is reported as a network error, whatever the worker's
            // reason.
            if (msg.what == HttpClientRequest.REQUEST_OK) 
            {
                ResponseResult rr = (ResponseResult) msg.obj;
                if (rr.isOK) 
                {
                    upMsg.what = UPLOAD_OK;
                } 
                else 
                {
                    upMsg.what = UPLOAD_FAIL;
                    upMsg.obj = rr.errMsg;
                }
            } 
            else 
            {
                upMsg.what = UPLOAD_FAIL;
                String networkError = GlobalConfigure.getInstance().getResources()
                        .getString(R.string.network_error).toString();
                upMsg.obj = networkError;
            }

            mhandler.sendMessage(upMsg);
        }
    };

}
