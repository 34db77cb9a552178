/*
 * Shows a web page for one topic, with a floating pencil button for writing a post. Both the
 * pencil and the page's publishPost call open PostActivity, carrying the topic when it is
 * non-empty. The pencil sends users without a security key to LoginActivity instead. Loading asks
 * the page to run loadData, and the page answers through loadDataCallback, which ends the
 * pull-to-refresh and calls show.
 */
package com.obnotix.h5_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.obnotix.common_ui.FloatPencilView;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.js_interface.JavaInterface;
import com.obnotix.js_interface.JavascriptInterface;
import com.obnotix.user_login.LoginActivity;
import com.obnotix.user_post.PostActivity;

public class TopicPostActivity extends CommonH5Activity {
    public static final String PARAM_TOPIC = "topic";
    
    private FloatPencilView mfpv;
    private boolean misRunning = false;
    private String mtopic = "";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null when the intent has no topic, so each use checks for null and empty.
        mtopic = getIntent().getStringExtra(PARAM_TOPIC);
        mfpv = new FloatPencilView(this, mrootLayout);
        mfpv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String securityKey = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
                if (securityKey == null) {
                    Intent login_intent = new Intent(TopicPostActivity.this, LoginActivity.class);
                    startActivity(login_intent); 
                } else {
                    Intent write_intent = new Intent(TopicPostActivity.this,PostActivity.class);
                    if (mtopic != null && !mtopic.isEmpty()) {
                        write_intent.putExtra(PARAM_TOPIC, mtopic);
                    }
                    startActivity(write_intent); 
                }
            }
        });
    }

	@Override
    protected void onResume() {
        super.onResume();
        
        Handler delayHandler = new Handler();
        // The pencil appears 500 ms after resuming; the flag cleared in onPause stops it from
        // showing if the activity pauses within that delay.
        misRunning = true;
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (misRunning) {
                    mfpv.show();
                }            
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        misRunning = false;
        mfpv.hide();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mfpv.destory();
        super.onDestroy();
    }

    @Override
    protected JavaInterface loadJavaInterface() {
        return new TopicPostActivity.MyJavaInterface(this);
    }

    @Override
    protected void loadHTML(boolean isAutoFresh) {
        // Asks the loaded page to fetch its data; the page reports back through loadDataCallback.
        mh5WV.loadUrl("javascript:loadData()");
    }

    private class MyJavaInterface extends JavaInterface {
        public MyJavaInterface(Activity activity) {
            super(activity);
        }
        
        @Override
        @JavascriptInterface         
        public void publishPost(WebView view) {
            if (checkLogin()) {
                Intent write_intent = new Intent(mactivity,PostActivity.class);
                if (mtopic != null && !mtopic.isEmpty()) {
                    write_intent.putExtra(PARAM_TOPIC, mtopic);
                }
                TopicPostActivity.this.startActivity(write_intent);  
            }
        }

        @JavascriptInterface         
        public void loadDataCallback(WebView view, String index, String result) {
            // Posted to the UI thread because it touches the pull view and the WebView.
            TopicPostActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        mpullWebView.onRefreshComplete();
                        mh5WV.loadUrl("javascript:show()");
                    }
                });
        }
    }

}
