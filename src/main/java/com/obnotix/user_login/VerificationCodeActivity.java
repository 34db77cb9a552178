/*
 * Shows a verification code image fetched from the server and returns the user's typed answer to
 * the activity that started it. On creation, and again on each tap of the change text, a
 * DownloadFileThread downloads the image into a fixed file under the app files directory while a
 * waiting dialog is shown. The thread reports back through mhandler, which dismisses the dialog
 * and decodes the file into the image view. The OK button, enabled only while the input is
 * non-empty, finishes with RESULT_OK and the code under VCODE; the toolbar back icon finishes with
 * RESULT_CANCELED.
 */
package com.obnotix.user_login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.obnotix.common_ui.HintWaittingDialog;
import com.obnotix.common_ui.UTActivity;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.Utils;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.server_interface.DownloadFileThread;

import java.util.Date;
import java.util.Random;

public class VerificationCodeActivity extends UTActivity {
    /**
     * Intent extra key under which the typed code is returned to the caller with RESULT_OK.
     */
    public static final String VCODE="vcode";

    private ImageView mcodeIV=null;
    private EditText mcodeET=null;
    private TextView mchangeTV=null;
    private Button mokBn=null;

    /**
     * Each download writes to this same file name, so a new code replaces the previous image file.
     */
    private final String scodeFileName="login_verifycode";
    private String mcodeFilePath;
    private Thread mdownloadVCThread=null;

    private HintWaittingDialog mpd;

    /**
     * The handler is created with the activity on the main thread, so handleMessage runs there and
     * may touch views; every branch dismisses the dialog, since any reply ends the wait.
     */
    private Handler mhandler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == HttpClientRequest.REQUEST_OK){
                mpd.dismiss();
                // On REQUEST_OK the payload is a DownloadFileResult, and the file is decoded only
                // when isOK is set.
                DownloadFileThread.DownloadFileResult dfr=(DownloadFileThread.DownloadFileResult)msg.obj;
                if (dfr.isOK){
                    loadVerifyCode(mcodeFilePath);
                }else{
                    Toast.makeText(VerificationCodeActivity.this,R.string.get_verify_code_error,Toast.LENGTH_SHORT).show();
                }
            }else{
                mpd.dismiss();
                // For any other message type, arg1 is passed to getString, so the sender must put
                // a string resource id there or Resources.NotFoundException is thrown.
                Toast.makeText(VerificationCodeActivity.this,getResources().getString(msg.arg1),Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verification_code_page);

        mcodeIV=(ImageView)findViewById(R.id.code_imageView);
        mcodeET=(EditText)findViewById(R.id.code_editText);
        mcodeET.setTypeface(mtf);
        mcodeET.addTextChangedListener(new CodeTextWatcher());

        mchangeTV=(TextView)findViewById(R.id.change_textView);
        mchangeTV.setTypeface(mtf);
        mchangeTV.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Clearing the input fires CodeTextWatcher, which disables OK until a new code is
                // typed.
                mcodeET.setText("");

                String cookieStr="csrf_token=aaa; PHPSESSID="+Utils.getUUID();
                String urlString= GlobalConfigure.getInstance().getConfigureService().getWebsiteURL()+"/index.php?m=native&c=user&a=showVerifycode&_json=1&rand="+getRandom();
                // Each tap starts a new thread and replaces the stored reference; an earlier
                // thread is not stopped.
                mdownloadVCThread=new DownloadFileThread(mhandler,urlString,mcodeFilePath,cookieStr);
                mdownloadVCThread.start();
                mpd.show();
            }
        });

        mokBn=(Button)findViewById(R.id.ok_button);
        mokBn.setEnabled(false);
        mokBn.setTypeface(mtf);
        mokBn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // This is reachable only with non-empty text, because CodeTextWatcher enables the
                // button solely when the input has characters.
                Intent callerintent=new Intent();
                callerintent.putExtra(VCODE,mcodeET.getText().toString());
                setResult(Activity.RESULT_OK,callerintent);
                finish();
            }
        });

        Toolbar actionbar=(Toolbar)findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // This must be set before the first download below. The change listener also reads it, but
        // only on a click, which cannot happen before onCreate returns.
        mcodeFilePath=GlobalConfigure.getInstance().getFilesDir().getPath()+"/"+scodeFileName;
        mpd=new HintWaittingDialog(this);
        mpd.setMessage(getResources().getString(R.string.get_verify_code));

        // The initial fetch uses the same request as the change listener, so the page opens with a
        // code already loading.
        String urlString=GlobalConfigure.getInstance().getConfigureService().getWebsiteURL()+"/index.php?m=native&c=user&a=showVerifycode&_json=1&rand="+getRandom();
        String cookieStr="csrf_token=aaa; PHPSESSID="+Utils.getUUID();
        mdownloadVCThread=new DownloadFileThread(mhandler,urlString,mcodeFilePath,cookieStr);
        mdownloadVCThread.start();
        mpd.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Replaces the toolbar title, hidden in onCreate, with an inflated custom view that holds
        // the page title and a back icon.
        ActionBar ab=getSupportActionBar();
        ab.setHomeButtonEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        View mTitleView= LayoutInflater.from(this).inflate(R.layout.common_menu,null);
        ActionBar.LayoutParams lp=new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT
        );
        ab.setCustomView(mTitleView,lp);
        TextView titleTV=(TextView)mTitleView.findViewById(R.id.title_textView);
        titleTV.setText(getResources().getString(R.string.verification_code_page_title));

        ImageView cancelIV=(ImageView)mTitleView.findViewById(R.id.back_imageView);
        cancelIV.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // The back icon cancels with no data, so the caller receives RESULT_CANCELED and a
                // null Intent.
                setResult(Activity.RESULT_CANCELED,null);
                finish();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }
    private void loadVerifyCode(String codeFilePath){
        // decodeFile returns null when the file is missing or is not a decodable image; the old
        // image then stays in place with no message.
        Bitmap bm= BitmapFactory.decodeFile(codeFilePath);
        if (bm!=null){
            mcodeIV.setImageBitmap(bm);
        }
    }
    /**
     * Seeds a new Random with the current millisecond time and returns its first long as text,
     * giving each request a different rand value. Two calls within the same millisecond return the
     * same value because the seeds match.
     */
    private String getRandom(){
        Date d=new Date();
        Random rd=new Random(d.getTime());
        String rand=""+rd.nextLong();
        return rand;
    }
    private class CodeTextWatcher implements TextWatcher{
        @Override
        public void beforeTextChanged(CharSequence s,int start,int count,int after){

        }

        @Override
        public void onTextChanged(CharSequence s,int start,int before,int count){

        }

        @Override
        public void afterTextChanged(Editable s){
            // Length is the only check: one typed character enables OK, and clearing the field
            // disables it.
            if (s.length()>0){
                mokBn.setEnabled(true);
            }else {
                mokBn.setEnabled(false);
            }
        }
    }
}
