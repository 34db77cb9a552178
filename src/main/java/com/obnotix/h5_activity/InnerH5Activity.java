/*
 * Runs script calls in an already-loaded page instead of loading a URL: a refresh calls the page's
 * loadData(), and loadDataCallback then ends the pull-to-refresh and calls show().
 */
package com.obnotix.h5_activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.obnotix.js_interface.JavaInterface;
import com.obnotix.js_interface.JavascriptInterface;

public class InnerH5Activity extends CommonH5Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mh5WV.setVerticalScrollBarEnabled(false);
    }

    @Override
    protected void loadHTML(boolean isAutoFresh) {
        // isAutoFresh is ignored, so every refresh runs loadData() in the current page.
        String url = "javascript:loadData()";
        mh5WV.loadUrl(url);
    }

    @Override
    protected JavaInterface loadJavaInterface() {
        return new MyJavaInterface(this);
    }

    private class MyJavaInterface extends JavaInterface {

        public MyJavaInterface(Activity activity) {
            super(activity);
        }

        @JavascriptInterface
        public void loadDataCallback(WebView view, String json, String error) {
            // The widget updates are posted to the UI thread. The json and error arguments are not
            // read.
            InnerH5Activity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mpullWebView.onRefreshComplete();
                    String url = "javascript:show()";
                    mh5WV.loadUrl(url);
                }

            });
        }
    }
}
