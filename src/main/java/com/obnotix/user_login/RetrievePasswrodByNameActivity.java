/*
 * First step of password recovery: the user enters a user name, and Next starts
 * RetrievePasswordThread for it with no code. On success mhandler shows the server message and
 * opens RetrievePasswordActivity, passing the trimmed name in the userName extra. On failure it
 * shows a toast and the page stays open. The Next button is enabled and recoloured as the name
 * field changes between empty and non-empty.
 */
package com.obnotix.user_login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_ui.UTActivity;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.server_interface.RetrievePasswordThread;

public class RetrievePasswrodByNameActivity extends UTActivity {

    private Button mnextBn;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.retrieve_password_by_name_page);

        mnextBn = (Button)findViewById(R.id.next_button);
        mnextBn.setTypeface(mtf);
        mnextBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = ((EditText)findViewById(R.id.userName_editText)).getText().toString().trim();
                // No code is passed here. RetrievePasswordActivity later calls the same thread
                // class with the code the user entered.
                new RetrievePasswordThread(mhandler, userName, null).start();
            }
        });
        EditText userNameET = (EditText)findViewById(R.id.userName_editText);
        userNameET.setTypeface(mtf);
        userNameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both the enabled state and the text colour follow the raw length:
                // main_text_color when the field has text, hint_text_color when it is empty.
                if (s.length() > 0) {
                    mnextBn.setEnabled(true);
                    mnextBn.setTextColor(getResources().getColor(R.color.main_text_color));
                } else {
                    mnextBn.setEnabled(false);
                    mnextBn.setTextColor(getResources().getColor(R.color.hint_text_color));
                }
            }
        });

        // The built-in title is hidden because onCreateOptionsMenu supplies a custom title view.
        Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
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
        bar.setCustomView(customMenu,lp);
        TextView titleTV = (TextView)customMenu.findViewById(R.id.title_textView);
        titleTV.setTypeface(mtf);
        titleTV.setText(R.string.retrieve_password_by_name_page_title);
        ImageView cancelIV = (ImageView)customMenu.findViewById(R.id.back_imageView);
        cancelIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back reports RESULT_CANCELED without data and closes the page.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * msg.obj is cast before the status is checked. A non-OK status, or a server reply with isOK
     * false, only shows a toast and returns, leaving the page open.
     */
    private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            RetrievePasswordThread.RetrieveResult rr = (RetrievePasswordThread.RetrieveResult)msg.obj;
            if (msg.what != HttpClientRequest.REQUEST_OK || !rr.isOK) {
                Toast.makeText(RetrievePasswrodByNameActivity.this, msg.what != HttpClientRequest.REQUEST_OK ? getString(msg.arg1) : rr.errMsg, Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(RetrievePasswrodByNameActivity.this, rr.message, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(RetrievePasswrodByNameActivity.this, RetrievePasswordActivity.class);
            // The name is read from the field again when the result arrives, so an edit made while
            // the request was running is what the next page receives.
            intent.putExtra("userName", ((EditText)findViewById(R.id.userName_editText)).getText().toString().trim());
            // This page is not finished, so leaving the next page returns here.
            startActivity(intent);
        }
    };
}
