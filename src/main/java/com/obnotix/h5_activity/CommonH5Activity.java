/*
 * Hosts an HTML page in a pull-to-refresh WebView, loading either an http(s) URL or a bundled
 * asset page named by the launching intent. For bundled pages it calls the page's init function
 * with the intent's string arguments once loading finishes. onCreate reads the intent extras, sets
 * up the WebView, loads the page and attaches a gesture detector. The action bar holds a back
 * button and a title that opens a share popup. A static counter shared by all instances tracks
 * open pages. Subclasses can swap in their own JavaScript bridge through loadJavaInterface and
 * their own refresh through loadHTML.
 */
package com.obnotix.h5_activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.obnotix.R;
import com.obnotix.common_ui.UTActivity;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.Utils;
import com.obnotix.js_interface.JSWebChromeClient;
import com.obnotix.js_interface.JavaInterface;
import com.obnotix.share_module.ShareUrlManager;

public class CommonH5Activity extends UTActivity {

    /**
     * Counts instances created and not yet destroyed, across this class and its subclasses;
     * onCreate increments it and onDestroy decrements it.
     */
    private static int scount = 0;

    protected String murl = null;
    /**
     * String arguments from the "html_args" extra, which buildParams quotes and escapes into the
     * argument list of the page's init call; may be null.
     */
    protected String[] margs;
    protected LinearLayout mrootLayout = null;
    protected String mtitle = "";
    protected PullToRefreshWebView mpullWebView;
    protected WebView mh5WV;

    private GestureDetector mgd;
    private PopupWindow mpopupWindow = null;
    /**
     * Screen y of the action bar's bottom edge, set in onCreateOptionsMenu and used by
     * initPopupWindow to size the popup to the space below it.
     */
    private int mpopupY;
    private ConfigureService mcs;
    protected TextView mtitleTV;
    private JavaInterface mji;
    /**
     * False while a pull-to-refresh reload is running, which tells the WebViewClient callbacks to
     * close the refresh spinner when the load ends; starts true and only loadHTML changes it.
     */
    private boolean misAutoFresh = true;
    private String mshareTitle;
    private String mshareUrl;
    private SharePopupWindow msharePW;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mcs = GlobalConfigure.getInstance().getConfigureService();

        setContentView(R.layout.common_h5_page);

        mrootLayout = (LinearLayout) findViewById(R.id.root_LinearLayout);

        mpullWebView = (PullToRefreshWebView) findViewById(R.id.h5_webView);
        mpullWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mpullWebView.setOnRefreshListener(new PullToRefreshWebViewListener());
        mpullWebView.getLoadingLayoutProxy().setPullLabel(this.getResources().getString(R.string.pull_begin));
        mpullWebView.getLoadingLayoutProxy().setReleaseLabel(this.getResources().getString(R.string.pull_end));
        mpullWebView.getLoadingLayoutProxy().setRefreshingLabel(this.getResources().getString(R.string.pull_refreshing));
        mh5WV = mpullWebView.getRefreshableView();

        Intent intent = this.getIntent();
        // Holds either a full URL or a bare page name that initHTML resolves against the asset
        // folder.
        murl = intent.getStringExtra("html_file");
        margs = intent.getStringArrayExtra("html_args");

        // initWebView must run before initHTML because it installs the client and enables
        // JavaScript. Its http/https test on murl also picks the chrome client, so murl has to be
        // read from the intent first.
        initWebView();
        initHTML();

        Toolbar actionbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        mgd = new GestureDetector(this, new GestureListener());
        scount++;
    }

    @Override
    protected void onStop() {
        if (mpopupWindow != null && mpopupWindow.isShowing()) {
            mpopupWindow.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        if (mpopupWindow != null && mpopupWindow.isShowing()) {
            mpopupWindow.dismiss();
        }
        // mji is set by initWebView during onCreate, so it is non-null here for any instance that
        // got through onCreate.
        mji.destroy();
        super.onDestroy();
        // exit the process once the last H5 page is closed
        scount--;
        if (scount == 0) {
            System.exit(0);
        }
    }

    @Override
    protected void viewChangeFont() {
        // Pushes the current font choice into the page through JavaScript, then reapplies mtf to
        // the native title.
        if (mcs.isFontCustom()) {
            mh5WV.loadUrl("javascript:wind.setFont(true)");
        } else {
            mh5WV.loadUrl("javascript:wind.setFont(false)");
        }
        mtitleTV.setTypeface(mtf);
    }

    /**
     * Exposes the base-class menu creation so a subclass can replace this class's
     * onCreateOptionsMenu and still reach the implementation above it.
     */
    public boolean superOnCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public boolean superOnPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Replaces the action bar content with a custom view holding a back button and a title;
        // tapping the title opens the share popup beneath it.
        final ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflate = LayoutInflater.from(this);
        View customMenu = inflate.inflate(R.layout.common_menu, null);
        ImageView backIV = (ImageView) customMenu.findViewById(R.id.back_imageView);
        backIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonH5Activity.this.setResult(Activity.RESULT_CANCELED, null);
                CommonH5Activity.this.finish();
            }

        });

        mtitleTV = (TextView) customMenu.findViewById(R.id.title_textView);
        mtitleTV.setTypeface(mtf);
        mtitleTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup is built on the first tap, because initPopupWindow needs mpopupY,
                // which is only set after this method has run.
                if (mpopupWindow == null) {
                    initPopupWindow();
                }

                mpopupWindow.setFocusable(true);// touch can be focus
                mpopupWindow.setOutsideTouchable(true);//outside can be touch
                // Setting a background drawable lets outside touches dismiss the popup.
                mpopupWindow.setBackgroundDrawable(new BitmapDrawable());

                msharePW.setShareInfo(mshareTitle, mshareUrl, "");

                int width = mtitleTV.getWidth();

                // The popup is anchored under the title, shifted right by half the title's width
                // and down 2 pixels. A 200-pixel-wide title puts the popup's left edge 100 pixels
                // in.
                mpopupWindow.showAsDropDown(mtitleTV, width / 2, 2);
                msharePW.show();
            }
        });

        Intent intent = getIntent();

        String title = intent.getStringExtra("page_title");
        if (title != null) {
            mtitle = title;
        }

        android.support.v7.app.ActionBar.LayoutParams lp = new android.support.v7.app.ActionBar.LayoutParams(
                android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT, android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(customMenu, lp);

        int coordinate[] = new int[2];
        customMenu.getLocationOnScreen(coordinate);
        // For example, a custom view at screen y 50 with a bar height of 112 gives mpopupY 162.
        mpopupY = coordinate[1] + bar.getHeight();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu invalidation, which is how setTitle gets new text into the title
        // view.
        mtitleTV.setText(mtitle);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void setTitle(CharSequence seq) {
        // Stores the text and invalidates the menu so onPrepareOptionsMenu copies it into
        // mtitleTV; seq must be non-null.
        mtitle = seq.toString();
        invalidateOptionsMenu();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch goes to the normal view hierarchy first and then to the gesture detector, and
        // the detector's result is returned in place of the hierarchy's.
        super.dispatchTouchEvent(event);
        return mgd.onTouchEvent(event);
    }


    /**
     * Factory hook called from initWebView; subclasses override it to give the page a bridge with
     * extra callable methods.
     */
    protected JavaInterface loadJavaInterface() {
        return new MyJavaInterface(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mh5WV.setWebViewClient(new MyWebViewClient());

        mji = loadJavaInterface();

        // Remote http/https pages get a plain WebChromeClient; any other URL, such as a bundled
        // asset, gets a JSWebChromeClient wrapping the bridge.
        if (URLUtil.isHttpUrl(murl) || URLUtil.isHttpsUrl(murl)) {
            mh5WV.setWebChromeClient(new WebChromeClient());
        } else {
            mh5WV.setWebChromeClient(new JSWebChromeClient(mji));
        }
        mh5WV.setDownloadListener(new WebViewDownloader(this));

        mh5WV.getSettings().setJavaScriptEnabled(true);

        mh5WV.getSettings().setDomStorageEnabled(true);
        mh5WV.getSettings().setDatabaseEnabled(true);
        mh5WV.getSettings().setAppCacheEnabled(true);

        mh5WV.setVerticalScrollBarEnabled(true);
        mh5WV.setHorizontalScrollBarEnabled(true);
    }

    private void initPopupWindow() {

        Display display = this.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        msharePW = new SharePopupWindow(this, new ShareUrlManager(this));
        // Height is the screen space below mpopupY minus a 2-pixel gap, e.g. 1920 - 162 - 2 =
        // 1756. It is replaced by WRAP_CONTENT below, while the width stays at half the screen.
        int ch = height - mpopupY - 2;
        mpopupWindow = new PopupWindow(msharePW, width / 2, ch);

        mpopupWindow.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.popupmenu_background_color)));
        mpopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void initHTML() {
        // When Utils.checkURL accepts murl, it is loaded as is. Otherwise it is treated as a page
        // name, so "news" loads news.html from the asset folder.
        if (Utils.checkURL(this, murl)) {
            mh5WV.loadUrl(murl);
        } else {
            String url = "file:///android_asset/phpwind-native-h5/" + murl + ".html";
            mh5WV.loadUrl(url);
        }
    }

    protected void loadHTML(boolean isAutoFresh) {
        // Records whether this load came from a pull-to-refresh (false), so onPageFinished and
        // onReceivedError know to end the refresh animation.
        misAutoFresh = isAutoFresh;

        if (Utils.checkURL(this, murl)) {
            mh5WV.loadUrl(murl);
        } else {
            String url = "file:///android_asset/phpwind-native-h5/" + murl + ".html";
            mh5WV.loadUrl(url);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the WebView has history, back goes one page back, pausing the WebView around
            // goBack and consuming the key. With no history the activity finishes and the key
            // still reaches the superclass.
            if (mh5WV.canGoBack()) {
                mh5WV.stopLoading();
                mh5WV.onPause();
                mh5WV.goBack();
                mh5WV.onResume();
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a comma-separated list of single-quoted, escaped arguments, so ["a b", "x"] gives 'a
     * b','x'. Returns null when margs is null or empty; onPageFinished turns that into an empty
     * argument list.
     */
    protected String buildParams() {
        if (margs == null) {
            return null;
        }

        String ret = "";
        for (String word : margs) {
            // String.valueOf turns a null element into the text "null" instead of failing.
            ret += "'" + escapeJsString(String.valueOf(word)) + "',";
        }

        // Strips the trailing comma; an empty margs leaves ret empty, which yields null.
        if (ret.length() > 1) {
            ret = ret.substring(0, ret.length() - 1);
        } else {
            ret = null;
        }

        return ret;
    }

    public static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private class PullToRefreshWebViewListener implements PullToRefreshBase.OnRefreshListener<WebView> {
        @Override
        public void onRefresh(final PullToRefreshBase<WebView> listView) {
            // A pull reload passes false, so the spinner closes when the page finishes or fails.
            loadHTML(false);
        }
    }

    private class MyJavaInterface extends JavaInterface {

        public MyJavaInterface(Activity activity) {
            super(activity);
        }

    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Utils.openOutside is consulted first, and when it returns true the WebView does not
            // handle the link.
            if (Utils.openOutside(view, url)) {
                return true;
            }
            boolean ret = false;
            // murl is overwritten for every link that reaches this point, so a later
            // pull-to-refresh reloads the last followed page rather than the first.
            murl = url;
            // http/https links are loaded explicitly and reported as handled; other schemes return
            // false, and the WebView loads them itself.
            if (URLUtil.isHttpUrl(murl) || URLUtil.isHttpsUrl(murl)) {
                view.loadUrl(url);
                ret = true;
            }

            return ret;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only pages that Utils.checkURL rejects, such as bundled assets, are initialized: the
            // font setting goes first, then init with the arguments from buildParams.
            if (!Utils.checkURL(CommonH5Activity.this, url)) {
                String params = buildParams();
                if (params == null) {
                    params = "";
                }

                if (mcs.isFontCustom()) {
                    mh5WV.loadUrl("javascript:wind.setFont(true)");
                } else {
                    mh5WV.loadUrl("javascript:wind.setFont(false)");
                }
                mh5WV.loadUrl("javascript:init(" + params + ")");
            }

            if (!misAutoFresh) {
                mpullWebView.onRefreshComplete();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (!misAutoFresh) {
                mpullWebView.onRefreshComplete();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load, leaving the page unloaded.
            handler.cancel();
        }

    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private int mmoveLen;

        public GestureListener() {
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            // A fling counts as a close gesture once it moves right by more than a third of the
            // screen width, e.g. 360 pixels on a 1080-pixel screen.
            mmoveLen = width / 3;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            float xlen = event2.getX() - event1.getX();

            // Only rightward motion counts; left swipes and short flings are consumed without
            // effect.
            if (xlen > mmoveLen) {
                done();
            }
            return true;
        }

        public boolean onTouchEvent(MotionEvent event) {
            return mgd.onTouchEvent(event);
        }

        public void done() {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

}
