/*
 * Lets a signed-in user change the login password. A click on OK shows a waiting dialog and starts
 * a ChangePasswordThread with the old password, the new password and the repeated new password.
 * That thread reports back through mhandler on the main thread. The handler closes the dialog,
 * then either toasts success and closes the page or toasts the error. The title view is only built
 * in onCreateOptionsMenu, so viewChangeFont must cope with it still being null, and onDestroy
 * stops a request that is still running.
 */
package com.obnotix.common_ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.server_interface.ChangePasswordThread;

/**
 * 修改登录密码：原密码、新密码、确认新密码
 */
public class ChangePasswordActivity extends UTActivity {
    private EditText moldET;
    private EditText mnewET;
    private EditText mrenewET;
    private Button mokBn;
    private TextView mtitleTV;
    /**
     * Rebuilt on every OK click, before the request thread starts, so the handler always has a
     * dialog to dismiss.
     */
    private HintWaittingDialog mpd;
    /**
     * Holds only the most recently started request, which is the one onDestroy can stop.
     */
    private Thread mthread = null;

    /**
     * This handler is built with the default constructor while the activity is created, so it runs
     * on the main thread. A what of REQUEST_OK carries a ResponseResult in obj. Any other what
     * carries a string resource id in arg1.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The dialog is dismissed first on every outcome, so it never stays up after a reply
            // arrives.
            mpd.dismiss();
            if (msg.what == HttpClientRequest.REQUEST_OK) {
                ResponseResult rr = (ResponseResult) msg.obj;
                if (rr.isOK) {
                    Toast.makeText(ChangePasswordActivity.this, R.string.change_password_ok, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(ChangePasswordActivity.this, rr.errMsg, Toast.LENGTH_SHORT).show();
                }
            } else {
                // For transport failures the message text is a resource id, so it is looked up
                // here rather than shown directly.
                Toast.makeText(ChangePasswordActivity.this, getResources().getString(msg.arg1), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_page);

        moldET = (EditText) findViewById(R.id.old_password_editText);
        mnewET = (EditText) findViewById(R.id.new_password_editText);
        mrenewET = (EditText) findViewById(R.id.renew_password_editText);
        mokBn = (Button) findViewById(R.id.ok_button);
        mokBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three fields are sent as plain text with no local checks, so a mismatch
                // between the new passwords is left for the request's reply to report.
                mpd = new HintWaittingDialog(ChangePasswordActivity.this);
                mpd.setMessage(getResources().getString(R.string.waiting));
                mthread = new ChangePasswordThread(mhandler, moldET.getText().toString(),
                        mnewET.getText().toString(), mrenewET.getText().toString());
                // The thread starts before the dialog is shown, and the dialog was already built
                // above, so a fast reply still finds mpd set.
                mthread.start();
                mpd.show();
            }
        });
        // This runs before the menu exists, so mtitleTV is still null here and is styled
        // separately in onCreateOptionsMenu.
        viewChangeFont();

        Toolbar actionbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
        // The app's own title view in the custom action bar replaces the default title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
        bar.setCustomView(customMenu, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        // Kept in a field so that later viewChangeFont calls restyle the title as well.
        mtitleTV = (TextView) customMenu.findViewById(R.id.title_textView);
        mtitleTV.setTypeface(mtf);
        mtitleTV.setText(R.string.change_login_password);
        customMenu.findViewById(R.id.back_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Interrupts a request that is still in flight and waits for its thread to end before the
        // activity is torn down. An interrupt of this wait is ignored.
        if (mthread != null && mthread.isAlive()) {
            mthread.interrupt();
            try {
                mthread.join();
            } catch (InterruptedException e) {
            }
        }
        super.onDestroy();
    }

    @Override
    protected void viewChangeFont() {
        moldET.setTypeface(mtf);
        mnewET.setTypeface(mtf);
        mrenewET.setTypeface(mtf);
        mokBn.setTypeface(mtf);
        // Null until the options menu has been created.
        if (mtitleTV != null)
            mtitleTV.setTypeface(mtf);
    }
}
