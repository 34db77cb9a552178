/*
 * Lets the user choose one of three sex codes and upload a change. msex keeps the value passed in
 * and msexChange the current choice; tapping a layout updates msexChange and repaints the frames
 * through selected. Pressing OK with an unchanged value returns it at once with RESULT_OK.
 * Otherwise a ChangeSexThread posts its reply to mhandler while a waiting dialog is shown, and a
 * successful reply stores the value locally and returns it. onDestroy stops the worker and drops
 * queued messages so no reply is handled after teardown.
 */
package com.obnotix.user_private;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_ui.HintWaittingDialog;
import com.obnotix.common_ui.UTActivity;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.Utils;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.server_interface.ChangeSexThread;

public class UserSexActivity extends UTActivity implements View.OnClickListener {
    /**
     * Value from the intent's sex extra; compared with msexChange on OK to decide whether an
     * upload is needed.
     */
    private int msex;
    /**
     * Current choice: -1 for the unknown layout, 0 for male, 1 for female.
     */
    private int msexChange;
    private LinearLayout munknownLL;
    private LinearLayout mmaleLL;
    private LinearLayout mfemaleLL;
    private Thread mthread = null;
    /**
     * Created together with mthread on OK; handleMessage dismisses it, and messages only come from
     * that thread.
     */
    private HintWaittingDialog mpd = null;
    /**
     * Built during field initialisation on the main thread, so handleMessage runs on the UI thread
     * and may touch views.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mpd.dismiss();
            // REQUEST_OK means a response arrived and rr.isOK decides the toast. Any other what
            // value is a failure whose msg.arg1 is used as a string resource id for the toast.
            if (msg.what == HttpClientRequest.REQUEST_OK) {
                ResponseResult rr = (ResponseResult) msg.obj;
                if (rr.isOK) {
                    Toast.makeText(UserSexActivity.this, R.string.upload_sex_ok, Toast.LENGTH_SHORT).show();
                    // Saved before finishing so local storage matches the uploaded value.
                    saveSexLocal();
                    // The launching intent is reused to carry the chosen value back to the caller
                    // under "sex".
                    Intent intent = getIntent();
                    intent.putExtra("sex", msexChange);
                    UserSexActivity.this.setResult(Activity.RESULT_OK, intent);
                    UserSexActivity.this.finish();
                } else {
                    Toast.makeText(UserSexActivity.this, R.string.upload_sex_fail, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(UserSexActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_sex_page);

        //确定按钮
        Button bn = (Button) findViewById(R.id.ok_button);
        bn.setTypeface(mtf);
        bn.setOnClickListener(this);
        //性别选择布局
        munknownLL = (LinearLayout) findViewById(R.id.unknown_LinearLayout);
        mmaleLL = (LinearLayout) findViewById(R.id.male_LinearLayout);
        mfemaleLL = (LinearLayout) findViewById(R.id.female_LinearLayout);
        // When pwVersion of the configured site is "9.0", the unknown option is hidden, though it
        // still gets a listener below.
        if (Utils.pwVersion(GlobalConfigure.getInstance().getWebSite()).equals("9.0"))
            munknownLL.setVisibility(View.GONE);
        munknownLL.setOnClickListener(this);
        mmaleLL.setOnClickListener(this);
        mfemaleLL.setOnClickListener(this);
        Intent intent = getIntent();
        // A missing extra gives -1, which selected() paints as the unknown choice.
        msex = intent.getIntExtra("sex", -1);
        msexChange = msex;
        selected(msex);

        final Toolbar actionbar = (Toolbar) findViewById(R.id.actionBar);
        this.setSupportActionBar(actionbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false); //先屏蔽默认标题
    }

    @Override
    public void onDestroy() {
        try {
            // interrupt then join waits for the worker to end so it cannot post afterwards;
            // removeCallbacksAndMessages(null) then drops anything already queued. Exceptions such
            // as InterruptedException are swallowed and mthread is cleared either way.
            if (mthread != null && mthread.isAlive()) {
                mthread.interrupt();
                mthread.join();
            }
            mhandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
        mthread = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar bar = this.getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        View customMenu = inflater.inflate(R.layout.common_menu, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);

        bar.setCustomView(customMenu, lp);
        TextView titleTV = (TextView) customMenu.findViewById(R.id.title_textView);
        titleTV.setTypeface(mtf);
        titleTV.setText(getResources().getString(R.string.select_sex));
        ImageView backIV = (ImageView) customMenu.findViewById(R.id.back_imageView);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserSexActivity.this.setResult(Activity.RESULT_CANCELED, null);
                UserSexActivity.this.finish();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.ok_button:
                // Example: launched with 0, the user taps female (1), so an upload starts; tapping
                // male again restores 0 and OK returns 0 without any network call.
                if (msex != msexChange) {
                    mpd = new HintWaittingDialog(this);
                    mpd.setMessage(getResources().getString(R.string.upload_sex_doing));
                    mthread = new ChangeSexThread(mhandler, msexChange);
                    // The reply is queued to the main thread and handled only after this click
                    // handler returns, so show() always runs before handleMessage calls dismiss().
                    mthread.start();
                    mpd.show();
                } else {
                    Intent intent = getIntent();
                    intent.putExtra("sex", msexChange);
                    this.setResult(Activity.RESULT_OK, intent);
                    this.finish();
                }
                break;
            case R.id.unknown_LinearLayout:
                // Each branch skips the repaint when the tapped option is already chosen.
                if (msexChange != -1) {
                    msexChange = -1;
                    selected(msexChange);
                }
                break;
            case R.id.male_LinearLayout:
                if (msexChange != 0) {
                    msexChange = 0;
                    selected(msexChange);
                }
                break;
            case R.id.female_LinearLayout:
                if (msexChange != 1) {
                    msexChange = 1;
                    selected(msexChange);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Exactly one layout gets the blue frame; any value other than 0 or 1 paints the unknown
     * layout.
     */
    private void selected(int sex) {
        if (sex == 0) {
            mmaleLL.setBackgroundResource(R.drawable.blue_frame_style);
            mfemaleLL.setBackgroundResource(R.drawable.grey_frame_style);
            munknownLL.setBackgroundResource(R.drawable.grey_frame_style);
        } else if (sex == 1) {
            mmaleLL.setBackgroundResource(R.drawable.grey_frame_style);
            mfemaleLL.setBackgroundResource(R.drawable.blue_frame_style);
            munknownLL.setBackgroundResource(R.drawable.grey_frame_style);
        } else {
            mmaleLL.setBackgroundResource(R.drawable.grey_frame_style);
            mfemaleLL.setBackgroundResource(R.drawable.grey_frame_style);
            munknownLL.setBackgroundResource(R.drawable.blue_frame_style);
        }
    }

    private void saveSexLocal() {
        // Keyed by the logged-in user name from the configuration service.
        String userName = GlobalConfigure.getInstance().getConfigureService().getLoginUser();
        GlobalConfigure.getInstance().getStorageService().freshUserSex(userName, msexChange);
    }

}
