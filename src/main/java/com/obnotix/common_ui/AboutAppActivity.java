/*
 * Shows the app's name and version on an about page, under a custom title bar whose back image
 * closes the screen. onCreate fills the version text and installs the toolbar as the support
 * action bar with its own title hidden. onCreateOptionsMenu then inflates the custom bar and sets
 * the title text. mtitleTV is assigned only in onCreateOptionsMenu, and viewChangeFont reapplies
 * the shared typeface mtf to both text views.
 */
package com.obnotix.common_ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;

/**
 * 关于应用：名称与版本
 */
public class AboutAppActivity extends UTActivity {
    private TextView mversionTV;
    private TextView mtitleTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_app_page);

        mversionTV = (TextView) findViewById(R.id.version_textView);
        mversionTV.setTypeface(mtf);
        // The version line is the app name, a space, then the version string from the global
        // configuration.
        mversionTV.setText(getResources().getString(R.string.app_name) + " " + GlobalConfigure.getInstance().getVesion());

        Toolbar actionbar = (Toolbar) findViewById(R.id.actionBar);
        // The toolbar must be installed before getSupportActionBar is used, both here and in
        // onCreateOptionsMenu.
        setSupportActionBar(actionbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        // The custom view fills the whole bar and supplies its own title text and back image in
        // place of the default title.
        View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
        bar.setCustomView(customMenu, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        mtitleTV = (TextView) customMenu.findViewById(R.id.title_textView);
        mtitleTV.setTypeface(mtf);
        mtitleTV.setText(R.string.about_app);
        // Tapping the back image finishes this activity.
        customMenu.findViewById(R.id.back_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void viewChangeFont() {
        mversionTV.setTypeface(mtf);
        mtitleTV.setTypeface(mtf);
    }
}
