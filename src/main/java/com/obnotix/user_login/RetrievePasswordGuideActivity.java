/*
 * Shows a password-recovery guide whose user-name option opens RetrievePasswrodByNameActivity.
 * onCreate sets up the layout and installs the toolbar as the action bar, and onCreateOptionsMenu
 * then fills that bar with a custom title and back icon.
 */
package com.obnotix.user_login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnotix.R;
import com.obnotix.common_ui.UTActivity;

public class RetrievePasswordGuideActivity extends UTActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.retrieve_password_guide_page);

        TextView userNameTV = (TextView)findViewById(R.id.username_textView);
        userNameTV.setTypeface(mtf);
        // Uses startActivity, not startActivityForResult, so this guide stays underneath and gets
        // no result back.
        userNameTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RetrievePasswordGuideActivity.this, RetrievePasswrodByNameActivity.class);
                startActivity(intent);
            }
        });
        Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
        // The toolbar must become the support action bar before getSupportActionBar can return it
        // here and in onCreateOptionsMenu.
        setSupportActionBar(actionbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT in both directions makes the custom menu layout span the whole bar.
        bar.setCustomView(customMenu,lp);
        TextView titleTV = (TextView)customMenu.findViewById(R.id.title_textView);
        titleTV.setTypeface(mtf);
        titleTV.setText(R.string.retrieve_password_guide_page_title);
        ImageView cancelIV = (ImageView)customMenu.findViewById(R.id.back_imageView);
        cancelIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports RESULT_CANCELED with no data Intent to any caller that started this
                // screen for a result.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
}
