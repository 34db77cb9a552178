/*
 * Fetches a web page with Jsoup on a new thread, with a 5000 ms timeout, and reports its title to
 * a Handler. The message carries the requested url under the "url" key, with CAPTURE_OK and the
 * title as obj, or CAPTURE_EXCEPTION on any exception.
 */
package com.obnotix.user_post;

import android.os.Handler;
import android.os.Message;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class CaptureLinkContent {
    public static final int CAPTURE_OK=200;
    public static final int CAPTURE_EXCEPTION=201;

    private class CaptureTask implements Runnable{
        private String curl;

        public CaptureTask(String url){
            curl=url;
        }

        @Override
        public void run(){
            Message msg= Message.obtain();
            msg.getData().putString("url",curl);
            try {
                Document doc = Jsoup.connect(curl).timeout(5000).get();
                String title=doc.title();
                msg.what=CAPTURE_OK;
                msg.obj=title;
            }catch(Exception e){
                msg.what=CAPTURE_EXCEPTION;
            }
            // mhandler is read at send time, so a later start call with a different handler
            // redirects this task's result.
            mhandler.sendMessage(msg);
        }
    }
    private Handler mhandler;
    private Thread mthread;




    public void start(Handler handler,String url){
        mhandler=handler;
        mthread=new Thread(new CaptureTask(url));
        mthread.start();
    }

}
