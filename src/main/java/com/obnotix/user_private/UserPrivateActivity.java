/*
 * Shows an HTML page bundled in the app's assets inside a WebView under a custom toolbar.
 * initWebView reads the intent extras page_title, html_file and html_args and loads the page. When
 * the page finishes loading, MyWebViewClient calls the page's JavaScript init with the escaped
 * arguments, then wind.setFont with the configured font flag. The back key walks the WebView
 * history before closing. A static counter shared by every instance rises in onCreate and falls in
 * onDestroy, and the process exits when it reaches zero.
 */
package com.obnotix.user_private;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnotix.R;
import com.obnotix.common_ui.UTActivity;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.Utils;
import com.obnotix.h5_activity.WebViewDownloader;
import com.obnotix.js_interface.JSWebChromeClient;
import com.obnotix.js_interface.JavaInterface;

public class UserPrivateActivity extends UTActivity {
    /**
     * Static, so it counts live instances of this activity across the whole process rather than
     * per object.
     */
    private static int scount=0;
    private String mtitle;
    private ConfigureService mcs;
    private WebView mh5WV;
    /**
     * Created in initWebView; onDestroy calls destroy on it, so it relies on onCreate having run.
     */
    private JavaInterface mji=null;
    /**
     * Null when the intent has no html_args extra; onPageFinished then calls init() with no
     * arguments.
     */
    private String[] margs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_private);

        // Fetched before initWebView starts loading, so it is set by the time onPageFinished reads
        // isFontCustom.
        mcs= GlobalConfigure.getInstance().getConfigureService();

        mh5WV=(WebView) findViewById(R.id.user_webView);
        initWebView();

        final Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
        this.setSupportActionBar(actionbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false); //先屏蔽默认标题

        scount++;
    }

    @Override
    protected void onDestroy() {
        mji.destroy();
        super.onDestroy();
        scount--;
        // Only when the last live instance is destroyed (counter back to 0) is the process ended
        // with System.exit(0).
        if(scount==0) System.exit(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar bar = this.getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);

        LayoutInflater inflater=LayoutInflater.from(this);
        View customMenu=inflater.inflate(R.layout.common_menu,null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);

        bar.setCustomView(customMenu,lp);
        TextView titleTV=(TextView)customMenu.findViewById(R.id.title_textView);
        titleTV.setTypeface(mtf);
        // mtitle was filled by initWebView during onCreate and is "" when no page_title extra was
        // given.
        titleTV.setText(mtitle);
        ImageView backIV=(ImageView)customMenu.findViewById(R.id.back_imageView);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserPrivateActivity.this.setResult(Activity.RESULT_CANCELED,null);
                UserPrivateActivity.this.finish();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监视/拦截/屏蔽返回键
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            // Each back press pops one history entry and consumes the key; with no history left
            // the activity finishes and the key still goes on to super.
            if(mh5WV.canGoBack()) {
                mh5WV.stopLoading();
                mh5WV.onPause();
                mh5WV.goBack();
                return true;
            } else this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    private class MyWebViewClient extends WebViewClient {
        // 如果页面中链接，如果希望点击链接继续在当前browser中响应，而不是新开Android的系统browser中响应该链接，必须覆盖 webview 的WebViewClient对象
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // If Utils.openOutside returns true, returning true stops the WebView from loading the
            // URL itself; otherwise the URL is loaded in this same WebView rather than an external
            // browser.
            if (Utils.openOutside(view, url)) {
                return true;
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(margs==null)
                mh5WV.loadUrl("javascript:init()");
            else {
                // Example: margs {"a","b'c"} builds "'a','b\'c'," and the trailing comma is cut,
                // giving javascript:init('a','b\'c'); an empty array leaves str empty and calls
                // init().
                String str="";
                for(String arg:margs)
                    str+="'"+escapeJs(arg)+"',";
                // Any single argument yields at least three characters ("'',"), so this only skips
                // the empty-array case.
                if(str.length()>1) str=str.substring(0,str.length()-1);
                mh5WV.loadUrl("javascript:init("+str+")");
            }
            //client设置字体
            if(mcs.isFontCustom())
                mh5WV.loadUrl("javascript:wind.setFont(true)");
            else
                mh5WV.loadUrl("javascript:wind.setFont(false)");
        }
    }

    // 转义参数，使其可安全放入单引号JS字符串
    private static String escapeJs(String s) {
        // Backslashes are doubled first so the backslashes added for quotes and newlines are not
        // doubled again; a\b'c becomes a\\b\'c. A null argument ends up as the quoted text 'null'.
        if(s==null) return "null";
        return s.replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r");
    }

    private void initWebView() {
        mh5WV.setWebViewClient(new MyWebViewClient());
        mh5WV.getSettings().setJavaScriptEnabled(true);
        mji=new JavaInterface(this);
        mh5WV.setWebChromeClient(new JSWebChromeClient(mji));
        mh5WV.setDownloadListener(new WebViewDownloader(this));
        mh5WV.setVerticalScrollBarEnabled(true);
        mh5WV.setHorizontalScrollBarEnabled(true);
        mh5WV.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mh5WV.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        Intent intent=getIntent();
        mtitle=intent.getStringExtra("page_title");
        if(mtitle==null) mtitle="";
        String file=intent.getStringExtra("html_file");
        margs=intent.getStringArrayExtra("html_args");
        // html_file is a base name without extension; "about" loads about.html from this assets
        // folder.
        String path="file:///android_asset/phpwind-native-h5/"+file+".html";
        mh5WV.loadUrl(path);
    }
}
