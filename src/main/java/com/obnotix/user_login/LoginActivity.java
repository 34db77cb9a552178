/*
 * Signs a user in, either with a user name and password or through an external account, and
 * finishes with RESULT_OK once the session data is stored. Pressing the login button first runs
 * LoginVerifyCodeThread. Its result reaches mhandler on the main thread and either opens
 * VerificationCodeActivity for a code or starts LoginThread at once; a code returned in
 * onActivityResult also starts LoginThread. The external-account rows come from the storage
 * service, cut down to two app names, and a tapped row builds a ThirdLoginClass whose callbacks
 * arrive in loginOK, loginError or loginCancel. Both successful paths share saveLoginInfo, and
 * onDestroy stops the worker threads and drops pending handler messages.
 */
package com.obnotix.user_login;

import android.content.Context;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.background_service.BackThreadManager;
import com.obnotix.common_ui.HintWaittingDialog;
import com.obnotix.common_ui.UTActivity;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.StorageService;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.server_interface.LoginThread;
import com.obnotix.server_interface.LoginVerifyCodeThread;

import java.util.ArrayList;

public class LoginActivity extends UTActivity implements ThirdLoginListener{

    private EditText musernameET;
    private EditText mpasswordET;
    private Button mloginBn;
    private ListView mthirdLoginLV;
    private HintWaittingDialog mpd;

    /**
     * Worker threads are held so onDestroy can interrupt and join them. handleMessage resets
     * mloginThread to null on every message it receives.
     */
    private Thread mloginVCThread = null;
    private Thread mloginThread = null;

    private ArrayList<ThirdLoginInfo> mthirdLoginList;
    /**
     * Current external-login connection. connectThirdLogin closes any earlier one, and
     * onActivityResult hands it every request code not listed below.
     */
    private ThirdLoginClass mtlc = null;
    /**
     * Request codes for startActivityForResult. onActivityResult compares against these two values
     * and routes any other code to mtlc.
     */
    private int INTENTRESULT_THIRDLOGINREGISTER = 0;
    private int INTENTRESULT_VERIFYCODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_page);

        // Keeps the field non-null until loadInitThirdLogin replaces it with the stored entries.
        mthirdLoginList = new ArrayList<ThirdLoginInfo>();

        // One watcher serves both fields because afterTextChanged reads both of them, not only the
        // field that changed.
        CheckInputValid civ = new CheckInputValid();
        musernameET = (EditText)findViewById(R.id.username_text);
        musernameET.setTypeface(mtf);
        musernameET.addTextChangedListener(civ);
        mpasswordET = (EditText)findViewById(R.id.password_text);
        mpasswordET.setTypeface(mtf);
        mpasswordET.addTextChangedListener(civ);

        ImageView cue = (ImageView)findViewById(R.id.clear_username_imageView);
        cue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musernameET.getText().clear();
            }
        });
        ImageView cpe = (ImageView)findViewById(R.id.clear_password_imageView);
        cpe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpasswordET.getText().clear();
            }
        });
        mloginBn = (Button)findViewById(R.id.login_button);
        mloginBn.setTypeface(mtf);
        mloginBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click starts the verification-code check, not the login itself; mhandler
                // decides the next step. Each click creates a new thread and overwrites the
                // previous reference.
                mloginVCThread = new LoginVerifyCodeThread(mhandler);
                mloginVCThread.start();
                mpd.show();
            }
        });

        TextView forgetTV = (TextView)findViewById(R.id.forgetpw_textview);
        forgetTV.setTypeface(mtf);
        forgetTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RetrievePasswordGuideActivity.class);
                startActivity(intent);
            }
        });
        mthirdLoginLV =  (ListView)findViewById(R.id.thirdlogin_listView);

        // The waiting dialog stays up across both network steps. The handler dismisses it on every
        // outcome except the no-code branch, which goes straight on to LoginThread.
        mpd = new HintWaittingDialog(this);
        mpd.setMessage(getResources().getString(R.string.loginning));

        // Runs after mthirdLoginLV is found, because the adapter is attached to that list here.
        loadInitThirdLogin();


        Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
        // The title is hidden because onCreateOptionsMenu puts its own title view into the
        // toolbar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Replaces the toolbar contents with the common_menu layout, which carries the page title
        // and a back button.
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(customMenu,lp);
        TextView titleTV = (TextView)customMenu.findViewById(R.id.title_textView);
        titleTV.setTypeface(mtf);
        titleTV.setText(getResources().getString(R.string.login_page_title));
        ImageView cancelIV = (ImageView)customMenu.findViewById(R.id.back_imageView);
        cancelIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back reports RESULT_CANCELED, so the caller can tell it apart from a completed
                // login.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onDestroy(){
        // Teardown order: close the external connection, then interrupt each live worker thread
        // and wait for it. join blocks the main thread until that thread ends, and an
        // InterruptedException is swallowed.
        if(mtlc != null){
            mtlc.close();
            mtlc = null;
        }

        if(mloginThread != null && mloginThread.isAlive()){
            try {
                mloginThread.interrupt();
                mloginThread.join();
            }catch (InterruptedException e){
            }

            mloginThread = null;
        }
        if(mloginVCThread != null && mloginVCThread.isAlive()){
            try {
                mloginVCThread.interrupt();
                mloginVCThread.join();
            }catch (InterruptedException e){
            }
            mloginVCThread = null;
        }
        // Drops results still queued, so handleMessage cannot run after the activity is gone.
        mhandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void loadInitThirdLogin(){
        // The list replaces the placeholder from onCreate and is filtered before the adapter reads
        // it.
        mthirdLoginList =  GlobalConfigure.getInstance().getStorageService().getThirdLoginInfos();
        filterThirdLogin();

        MyListViewAdapter adapter = new MyListViewAdapter();
        mthirdLoginLV.setAdapter(adapter);

        mthirdLoginLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the filtered list directly. doThirdLogin runs only when
                // connectThirdLogin has built a connection for that app name.
                if(connectThirdLogin(mthirdLoginList.get(position))){
                    mtlc.doThirdLogin();
                }
            }
        });

    }

    /**
     * getItem and getItemId return placeholder values because the click listener works from the
     * position alone.
     */
    private class MyListViewAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mthirdLoginList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is cast back to ThirdLoginListViewHolder and reloaded with the new
            // entry. A new holder is built only when nothing is recycled.
            View view = null;
            if(convertView == null){
                ThirdLoginListViewHolder tlvh = new ThirdLoginListViewHolder(LoginActivity.this, mthirdLoginList.get(position));
                view = tlvh;
            }else{
                ThirdLoginListViewHolder tlvh = (ThirdLoginListViewHolder)convertView;
                tlvh.loadImg(mthirdLoginList.get(position));
                view = convertView;
            }
            return view;
        }
    }

    /**
     * Row view for one external-login entry. It inflates third_login_listview_holder into itself.
     */
    private class ThirdLoginListViewHolder extends LinearLayout implements View.OnClickListener{

        private ImageView mimage;
        private TextView mtext;

        private  ThirdLoginInfo minfo;

        public ThirdLoginListViewHolder(Context context, ThirdLoginInfo info){
            super(context);
            minfo = info;
            initUI();
        }

        private void initUI(){
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.third_login_listview_holder, this);
            mimage = (ImageView)findViewById(R.id.third_login_imageView);
            mtext = (TextView)findViewById(R.id.third_login_textView);
            mtext.setTypeface(mtf);
            // Must follow the two findViewById calls, because loadImg writes to mimage and mtext.
            loadImg(minfo);
        }

        /**
         * Chooses the icon and label by exact appName match among four names. For an unknown name
         * minfo is still updated, but the method returns before changing the image or text. A
         * recycled row would therefore keep the previous entry's icon and label.
         */
        public void loadImg(ThirdLoginInfo info){
            minfo = info;
            String name;
            if(minfo.appName.equals("qq")){
                mimage.setImageResource(R.drawable.img_login_qq);
                name = getResources().getString(R.string.login_qq);
            }else if(minfo.appName.equals("weibo")){
                mimage.setImageResource(R.drawable.img_login_weibo);
                name = getResources().getString(R.string.login_weibo);
            }else if(minfo.appName.equals("weixin")){
                mimage.setImageResource(R.drawable.img_login_weixin);
                name = getResources().getString(R.string.login_weixin);
            }else if(minfo.appName.equals("taobao")) {
                mimage.setImageResource(R.drawable.img_login_taobao);
                name = getResources().getString(R.string.login_taobao);
            }else{
                return;
            }
            // The label is the app's display string followed by the shared login string.
            mtext.setText(name + getResources().getString(R.string.login));
        }

        @Override
        public void onClick(View v) {
        }
    }
    /**
     * Builds a new list holding only entries whose appName is one of two names, in their stored
     * order. Every other entry is dropped, including two names that loadImg and connectThirdLogin
     * also recognize.
     */
    private void filterThirdLogin(){
        ArrayList<ThirdLoginInfo> newList = new ArrayList<ThirdLoginInfo>();
        for(ThirdLoginInfo info : mthirdLoginList){
            if(info.appName.equals("weibo")|| info.appName.equals("qq")) {
                newList.add(info);
            }
        }
        mthirdLoginList = newList;
    }

    /**
     * Closes any current connection, then creates a connection for either of two names, passing
     * this activity as both context and listener. Every other name returns false, and the item
     * click listener then skips doThirdLogin.
     */
    private boolean connectThirdLogin(ThirdLoginInfo info){
        if(mtlc != null){
            mtlc.close();
        }

        if(info.appName.equals("qq")){
            mtlc = new ThirdLoginQQ(info, this, this);
        } else if (info.appName.equals("weixin")) {
            return false;
        } else if (info.appName.equals("taobao")) {
            return false;
        } else if (info.appName.equals("weibo")) {
            mtlc = new ThirdLoginWeibo(info, this, this);
        }else{
            return false;
        }
        return true;
    }

    private class CheckInputValid implements TextWatcher{
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
                // The button is enabled only while both fields hold at least one character. For
                // example, a typed name with an empty password leaves it disabled.
                if(musernameET.getText().length() > 0 && mpasswordET.getText().length() > 0){
                    mloginBn.setEnabled(true);
                }else{
                    mloginBn.setEnabled(false);
                }
        }
    }

    /**
     * Runs on the main thread and receives the results of both worker threads, which it tells
     * apart by the exact class of msg.obj.
     */
    private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The reference is cleared first. The no-code branch below sets it again when it
            // starts LoginThread.
            mloginThread = null;

            // Any status other than REQUEST_OK goes to the final branch, which uses msg.arg1 as a
            // string resource id for the toast.
            if(msg.what == HttpClientRequest.REQUEST_OK) {
                if(msg.obj.getClass().equals(LoginVerifyCodeThread.VerifyCodeResult.class)){
                    LoginVerifyCodeThread.VerifyCodeResult vcr = (LoginVerifyCodeThread.VerifyCodeResult)msg.obj;
                    if(vcr.isOK){
                        // When isShow is set, a code is required: the dialog closes, and
                        // VerificationCodeActivity hands the code back through onActivityResult.
                        if(vcr.isShow) {
                            mpd.dismiss();
                            Intent intent = new Intent(LoginActivity.this, VerificationCodeActivity.class);
                            startActivityForResult(intent, INTENTRESULT_VERIFYCODE);
                        }else{
                            // The user name is trimmed but the password is sent exactly as typed.
                            mloginThread = new LoginThread(mhandler, musernameET.getText().toString().trim(), mpasswordET.getText().toString(),"");
                            mloginThread.start();
                        }
                    }else{
                        mpd.dismiss();
                        Toast.makeText(LoginActivity.this, vcr.errMsg, Toast.LENGTH_SHORT).show();
                    }
                }else if(msg.obj.getClass().equals(LoginThread.LoginResult.class)){
                    mpd.dismiss();
                    LoginThread.LoginResult lr = (LoginThread.LoginResult)msg.obj;
                    if(lr.isOK){
                        // The session is stored before finishing, so it is already saved when the
                        // caller receives RESULT_OK.
                        saveLoginInfo(lr);
                        setResult(RESULT_OK);
                        finish();
                    }else{
                        Toast.makeText(LoginActivity.this, lr.errMsg, Toast.LENGTH_SHORT).show();
                    }
                }

            }else{
                mpd.dismiss();
                Toast.makeText(LoginActivity.this, getResources().getString(msg.arg1), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Copies the user and IM fields into ConfigureService and resets the IM registration flag. The
     * portrait URL is moved into a download task and set to null on lr.ui before addUserInfo, so
     * the stored record has no URL. The background manager then fetches the image, keyed by
     * userName.
     */
    private void saveLoginInfo(LoginThread.LoginResult lr){
        ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
        cs.setLoginUser(lr.ui.userName);
        cs.setSecurityKey(lr.securityKey);
        cs.setLoginUserID(lr.ui.userID);
        cs.setUserPortraitUrl(lr.ui.userPortrait);
        cs.setIMORG(lr.ii.org);
        cs.setIMDomain(lr.ii.domain);
        cs.setIMAppKey(lr.ii.appKey);
        cs.setIMOpenId(lr.ii.openID);
        cs.setIMSecretToken(lr.ii.secretToken);
        cs.setIsRegisterIM(false);
        StorageService ss = GlobalConfigure.getInstance().getStorageService();
        BackThreadManager.DownloadPortraitInfo pinfo = new BackThreadManager.DownloadPortraitInfo();
        pinfo.portraitUrl = lr.ui.userPortrait;
        pinfo.userName = lr.ui.userName;
        lr.ui.userPortrait = null;
        ss.addUserInfo(lr.ui);
        GlobalConfigure.getInstance().getBackThreadManager().addDownloadPortraitTask(pinfo);
    }

    /**
     * Result from the external-login connection. A success without a securityKey sends the
     * external profile and auth data to ThirdLoginRegisterActivity. A success with a key is
     * finished the same way as a password login.
     */
    @Override
    public void loginOK(ThirdLoginClass.ThirdLoginAuthInfo authInfo, LoginThread.LoginResult lr) {
        if(lr.isOK){
            if(lr.securityKey == null){
                Intent intent = new Intent(LoginActivity.this, ThirdLoginRegisterActivity.class);
                intent.putExtra("thirdUserName", lr.ui.userName);
                intent.putExtra("thirdSex",lr.ui.userSex);
                intent.putExtra("portrait",lr.ui.userPortrait);
                intent.putExtra("platformName",authInfo.appName);
                intent.putExtra("accessToken",authInfo.accessToken);
                intent.putExtra("openID",authInfo.openID);
                startActivityForResult(intent, INTENTRESULT_THIRDLOGINREGISTER);
            }else{
                saveLoginInfo(lr);
                setResult(RESULT_OK);
                finish();
            }
        }else{
            // Falls back to the generic response_error string when the server gave no message.
            if(lr.errMsg != null){
                Toast.makeText(LoginActivity.this, lr.errMsg, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void loginError(String platformName, String error) {
        Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void loginCancel(String platformName) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // If registration succeeds, this page finishes with RESULT_OK; any other result clears the
        // stored login data.
        if(requestCode == INTENTRESULT_THIRDLOGINREGISTER){
            if(resultCode == RESULT_OK){
                setResult(RESULT_OK);
                finish();
            }else{
                GlobalConfigure.getInstance().getConfigureService().clearLogin();
            }
        }else if(requestCode == INTENTRESULT_VERIFYCODE){
            if(resultCode == RESULT_OK) {
                // Only a RESULT_OK that carries a non-null vcode extra restarts the login, with
                // that code. Otherwise the dialog stays closed and nothing is sent.
                String code = intent.getStringExtra("vcode");
                if(code != null){
                    mloginThread = new LoginThread(mhandler, musernameET.getText().toString().trim(), mpasswordET.getText().toString(),code);
                    mloginThread.start();
                    mpd.show();
                }
            }
        }else{
            // Request codes not handled above are passed to the current connection, if there is
            // one.
            if(mtlc != null){
                mtlc.onAcitivityResult(requestCode, resultCode, intent);
            }
        }
    }
}
