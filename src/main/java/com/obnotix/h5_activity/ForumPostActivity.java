/*
 * Specializes the H5 page for a forum listing by adding a floating pencil button and a custom
 * action bar with a portrait, a title bar that scrolls the page to the top, and a hidden write
 * button. Tapping the pencil or the write button sends a user without a security key to login and
 * everyone else to the post screen. Pull-to-refresh calls the page's own loadData function, and
 * the page answers through the bridge's loadDataCallback, which ends the spinner and calls show.
 * The pencil appears half a second after resume and is hidden on pause.
 */
package com.obnotix.h5_activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnotix.R;
import com.obnotix.common_ui.CircleImageView;
import com.obnotix.common_ui.FloatPencilView;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.js_interface.JavaInterface;
import com.obnotix.js_interface.JavascriptInterface;
import com.obnotix.user_login.LoginActivity;
import com.obnotix.user_post.PostActivity;
import com.obnotix.user_private.UserActivity;
import com.obnotix.user_private.UserInfo;

public class ForumPostActivity extends CommonH5Activity {

    /**
     * Intent extra keys read when opening the post screen; their values are forwarded only when
     * both are non-empty.
     */
    public static final String PARAM_FORUMID = "forum_id";
    public static final String PARAM_FOURMNAME = "forum_name";

    private CircleImageView mportraitIV;
    private FloatPencilView mfpv;
    /**
     * True between onResume and onPause; the delayed task checks it so the pencil stays hidden if
     * the activity paused during the 500 ms delay.
     */
    private boolean misRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mrootLayout is ready here because the superclass onCreate has already set the content
        // view.
        mfpv = new FloatPencilView(this, mrootLayout);
        mfpv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null security key is treated as logged out.
                String key = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
                if (key == null) {
                    Intent intent = new Intent(ForumPostActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ForumPostActivity.this, PostActivity.class);
                    String fid = ForumPostActivity.this.getIntent().getStringExtra(PARAM_FORUMID);
                    String fName = ForumPostActivity.this.getIntent().getStringExtra(PARAM_FOURMNAME);
                    // The forum id and name go to the post screen only when both are non-empty;
                    // otherwise the screen opens without them.
                    if (!fid.isEmpty()&&!fName.isEmpty()) {
                        intent.putExtra("page_id", fid);
                        intent.putExtra("page_name", fName);
                    }
                    startActivity(intent);
                }
            }

        });
    }


    @Override
    public void onRestart() {
        // Refreshes the portrait on return, so a login or logout done on a screen opened from here
        // shows in the action bar.
        loadPortrait();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // For example, a pause 300 ms after resume sets misRunning to false, so the task firing at
        // 500 ms skips show.
        Handler delayHandler = new Handler();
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds its own action bar view instead of the superclass's, so the title share popup is
        // not wired. It ends with superOnCreateOptionsMenu, which skips CommonH5Activity's
        // version.
        final ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);

        LayoutInflater inflate = LayoutInflater.from(this);
        View customMenu = inflate.inflate(R.layout.city_forum_page_menu, null);
        android.support.v7.app.ActionBar.LayoutParams lp = new android.support.v7.app.ActionBar.LayoutParams(
                android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT, android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(customMenu, lp);

        // A tap anywhere on the bar that no child handles scrolls the WebView back to the top.
        customMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mh5WV.scrollTo(0, 0);
            }

        });

        ImageView backIV = (ImageView) customMenu.findViewById(R.id.back_imageView);
        backIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ForumPostActivity.this.setResult(Activity.RESULT_CANCELED, null);
                ForumPostActivity.this.finish();
            }

        });

        ImageView writeIV = (ImageView) customMenu.findViewById(R.id.write_imageView);

        writeIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String key = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
                if (key == null) {
                    Intent intent = new Intent(ForumPostActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ForumPostActivity.this, PostActivity.class);
                    String fid = ForumPostActivity.this.getIntent().getStringExtra(PARAM_FORUMID);
                    String fName = ForumPostActivity.this.getIntent().getStringExtra(PARAM_FOURMNAME);
                    if (!fid.isEmpty()&&!fName.isEmpty()) {
                        intent.putExtra("page_id", fid);
                        intent.putExtra("page_name", fName);
                    }
                    startActivity(intent);
                }
            }

        });

        // The write button has a listener but is hidden, so the floating pencil is the visible way
        // to post.
        writeIV.setVisibility(View.GONE);

        Intent intent = getIntent();
        String title = intent.getStringExtra("page_title");

        // mtitleTV must be assigned here because the inherited viewChangeFont and
        // onPrepareOptionsMenu below both use it.
        mtitleTV = (TextView) customMenu.findViewById(R.id.title_textView);
        mtitleTV.setTypeface(mtf);
        if (title != null) {
            mtitle = title;
        }

        mportraitIV = (CircleImageView) customMenu.findViewById(R.id.portrait_imageView);
        mportraitIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String key = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
                if (key != null) {
                    Intent intent = new Intent(ForumPostActivity.this, UserActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ForumPostActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }

        });


        return superOnCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu invalidation, for example after setTitle, refreshing portrait and
        // title together. It then calls superOnPrepareOptionsMenu to bypass the parent's override.
        loadPortrait();
        mtitleTV.setText(mtitle);
        return superOnPrepareOptionsMenu(menu);
    }

    @Override
    protected JavaInterface loadJavaInterface() {
        return new MyJavaInterface(this);
    }

    @Override
    protected void loadHTML(boolean isAutoFresh) {
        // Pull-to-refresh hands the reload to the page's loadData function instead of reloading
        // the URL. misAutoFresh stays true, so loadDataCallback ends the spinner, not
        // onPageFinished.
        String url = "javascript:loadData()";
        mh5WV.loadUrl(url);
    }

    private void loadPortrait() {
        ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
        String key = cs.getSecurityKey();
        String user = cs.getLoginUser();
        // A logged-in user gets their stored portrait file, with a fallback to the logged-in icon
        // when the path is empty or the file cannot be decoded. Without both a key and a user
        // name, the logged-out icon is shown.
        if (key != null && user != null) {
            UserInfo ui = GlobalConfigure.getInstance().getStorageService().getUserInfo(user);
            if (ui.userPortrait != null && !ui.userPortrait.isEmpty()) {
                Bitmap b = BitmapFactory.decodeFile(ui.userPortrait);
                if (b != null) {
                    mportraitIV.setImageBitmap(b);
                } else {
                    mportraitIV.setImageResource(R.drawable.img_login);
                }
            } else {
                mportraitIV.setImageResource(R.drawable.img_login);
            }
        } else {
            mportraitIV.setImageResource(R.drawable.img_unlogin);
        }
    }

    private class MyJavaInterface extends JavaInterface {

        public MyJavaInterface(Activity activity) {
            super(activity);
        }

        @JavascriptInterface
        @Override
        public void publishPost(final WebView view) {
            // checkLogin comes from JavaInterface; the post screen opens here without the forum
            // extras.
            if (checkLogin()) {
                Intent intent = new Intent(mactivity, PostActivity.class);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void loadDataCallback(WebView view, String json, String error) {
            // The spinner and the JavaScript call are posted to the UI thread, where views must be
            // touched.
            ForumPostActivity.this.runOnUiThread(new Runnable() {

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
