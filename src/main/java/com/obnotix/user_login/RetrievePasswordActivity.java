/*
 * Second step of password recovery: the user enters a code, and OK sends it along with the
 * userName extra from the starting intent. RetrievePasswordThread reports back through mhandler on
 * the main thread. A toast shows the outcome, and the page finishes only when the request
 * succeeds.
 */
package com.obnotix.user_login;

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

public class RetrievePasswordActivity extends UTActivity {

    private Button mokBn;
    /**
     * msg.obj is cast before the status is checked. On a non-OK status rr is not read, and
     * msg.arg1 is used as a string resource id. Otherwise the toast shows the server message on
     * success or errMsg on failure.
     */
    private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            RetrievePasswordThread.RetrieveResult rr = (RetrievePasswordThread.RetrieveResult)msg.obj;
            Toast.makeText(RetrievePasswordActivity.this, msg.what != HttpClientRequest.REQUEST_OK ? getString(msg.arg1) : rr.isOK ? rr.message : rr.errMsg, Toast.LENGTH_SHORT).show();
            if (msg.what == HttpClientRequest.REQUEST_OK && rr.isOK)
                finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.retrieve_password_page);

        mokBn = (Button)findViewById(R.id.ok_button);
        mokBn.setTypeface(mtf);
        mokBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = ((EditText)findViewById(R.id.code_editText)).getText().toString().trim();
                // The code is read and trimmed at click time, and each click starts its own
                // thread.
                new RetrievePasswordThread(mhandler, getIntent().getStringExtra("userName"), code).start();
            }
        });
        EditText codeET = (EditText)findViewById(R.id.code_editText);
        codeET.setTypeface(mtf);
        codeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                 // The length check uses the raw text, while the value sent on click is trimmed.
                 if(s.length() > 0){
                     mokBn.setEnabled(true);
                 }else{
                     mokBn.setEnabled(false);
                 }
            }
        });

        Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Swaps the toolbar contents for the shared common_menu layout, with this page's title and
        // a back button.
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(customMenu,lp);
        TextView titleTV = (TextView)customMenu.findViewById(R.id.title_textView);
        titleTV.setTypeface(mtf);
        titleTV.setText(R.string.retrieve_password_page_title);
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
}
