/*
 * Shows an external web page with zoom, a custom action bar and a share button. The bar offers
 * back, scroll to top, share, and return to the main screen. Share needs a security key, else it
 * opens LoginActivity; with one it opens a ShareDialog for the current URL. That dialog starts the
 * page picker through this activity, so onActivityResult forwards PAGE_SELECT_RESULT back to it.
 * The bar title comes from the page_title extra.
 */
package com.obnotix.h5_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnotix.MainActivity;
import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.js_interface.JavaInterface;
import com.obnotix.user_login.LoginActivity;

public class WapShareActivity extends CommonH5Activity {
    private ShareDialog mdlg;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pinch zoom stays on while the on-screen zoom buttons are hidden; wide viewport with
        // overview mode fits wide pages to the screen width.
        mh5WV.getSettings().setBuiltInZoomControls(true);
        mh5WV.getSettings().setDisplayZoomControls(false);
        mh5WV.getSettings().setSupportZoom(true);
        mh5WV.getSettings().setLoadWithOverviewMode(true);
        mh5WV.getSettings().setUseWideViewPort(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar bar = getSupportActionBar();

        // 不要actionbar上显示icon
        bar.setHomeButtonEnabled(false);

        // 需要显示自定义各种按钮的View
        bar.setDisplayShowCustomEnabled(true);

        // 显示按钮的View
        View customMenu = LayoutInflater.from(this).inflate(R.layout.wap_share_page_menu, null);

        // 按钮View相应的布局参数
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        bar.setCustomView(customMenu, lp);

        ImageView backIV = (ImageView)customMenu.findViewById(R.id.back_imageView);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back reports a cancelled result to any caller before closing.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        // Tapping empty parts of the bar scrolls the page back to the top.
        customMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mh5WV.scrollTo(0,0);
            }
        });

        ImageView shareIV = (ImageView)customMenu.findViewById(R.id.share_imageView);
        shareIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String securityKey = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
                if (securityKey == null) {
                    Intent login_intent = new Intent(WapShareActivity.this, LoginActivity.class);
                    startActivity(login_intent); 
                } else {
                    // Each tap creates a new dialog with an empty title, which the dialog fills
                    // from link capture; mdlg keeps only the latest dialog for picker results.
                    mdlg = new ShareDialog(WapShareActivity.this, murl, "");
                    mdlg.show();
                }
            }
        });

        ImageView backMainIV = (ImageView)customMenu.findViewById(R.id.back_main_ImageView);
        backMainIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the main screen and closes this page.
                Intent intent = new Intent(WapShareActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        String title = getIntent().getStringExtra("page_title");        
        mtitleTV = (TextView)customMenu.findViewById(R.id.title_textView);
        mtitleTV.setTypeface(mtf);
        // Without the extra, the inherited mtitle is kept.
        if (title != null) {
            mtitle = title;
        }

        return superOnCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The title is applied each time the menu is prepared, after onCreateOptionsMenu has set
        // mtitle and mtitleTV.
        mtitleTV.setText(mtitle);
        return superOnPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data);  
        switch (requestCode) {
            case ShareDialog.PAGE_SELECT_RESULT:
                // The dialog does not exist if share was never tapped, and then the result is
                // dropped.
                if (mdlg != null)
                    mdlg.setResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * Adds nothing to JavaInterface, so the page gets only the base bridge methods.
     */
    private class MyJavaInterface extends JavaInterface {
        public MyJavaInterface(Activity activity) {
            super(activity);
        }
    }
    
    @Override
    protected JavaInterface loadJavaInterface() {
        return new WapShareActivity.MyJavaInterface(this);
    }
}
