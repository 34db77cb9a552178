/*
 * Collects the details a user still has to give after signing in through an external platform,
 * then registers that account with the server. The platform identity arrives in the launching
 * intent, and two text watchers enable the OK button only when both the username and the email
 * pass their checks. Tapping OK starts ThirdRegisterThread, whose result returns through mhandler
 * on the main thread; a success saves the session and user record, uploads a portrait the user
 * picked if there is one, and finishes with RESULT_OK. The portrait view shows either the platform
 * picture, which is downloaded in the background and polled by a Timer, or a picture the user
 * picked, which is compressed and cropped square first. The back key and the toolbar arrow both
 * open a confirmation before the activity finishes with RESULT_CANCELED.
 */
package com.obnotix.user_login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.background_service.BackThreadManager;
import com.obnotix.common_ui.HintWaittingDialog;
import com.obnotix.common_ui.SelectPictureActivity;
import com.obnotix.common_ui.SyncCompressImageTask;
import com.obnotix.common_ui.UTActivity;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.GlobalLimitDefine;
import com.obnotix.common_utils.StorageService;
import com.obnotix.common_utils.Utils;
import com.soundcloud.android.crop.Crop;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.server_interface.ThirdRegisterThread;
import com.obnotix.server_interface.UploadPortraitThread;
import com.obnotix.user_private.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ThirdLoginRegisterActivity extends UTActivity {

	/**
	 * Intent extra keys read once in onCreate. A missing open ID becomes an empty string, and a
	 * missing or empty portrait URL skips the background download.
	 */
	public static final String PARAMS_USERNAME = "thirdUserName";
	public static final String PARAMS_SEX = "thirdSex";
	public static final String PARAMS_PORTRAIT = "portrait";
	public static final String PARAMS_PLATFORMNAME = "platformName";
	public static final String PARAMS_PLATFORM_TOKEN = "accessToken";
	public static final String PARAMS_PLATFORM_OPENID = "openID";
	
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult. A crop result
	 * is accepted under either RESULT_SELECT_PICTURE_CUT or Crop.REQUEST_CROP.
	 */
	public static final int RESULT_SELECT_PORTRAIT = 0;
	public static final int RESULT_SELECT_CAMERA = 1;
	//for picture cut
	public static final int RESULT_SELECT_PICTURE_CUT = 2;
	
	/**
	 * Set only when a cropped portrait decodes. While it is true, the handler uploads
	 * mportraitPath after registering, and loadPortrait no longer replaces the image the user
	 * chose.
	 */
	private boolean misSelectPortrait = false;
	private String mportraitPath;
	
	private Button mok;

	private ImageView miv;	
	private EditText musernameET;
	private AutoCompleteTextView memailET;
	/**
	 * Backing list of memailsAdapter. buildEmails refills it in place, so the adapter shows the
	 * new entries once notifyDataSetChanged is called.
	 */
	private ArrayList<String> memails;  //email suggestion list
	private ArrayAdapter<String> memailsAdapter;
	
	private LinearLayout mmaleLL;
	private LinearLayout mfemaleLL;
	
	//login check
	private boolean mcheckNameOK = false;
	/**
	 * Both flags are updated by the text watchers and read together in checkUpload to decide
	 * whether OK is enabled.
	 */
	private boolean mcheckEmailOK = false;
	
	/**
	 * 0 means male and any other value means female. The click listeners only ever store 0 or 1,
	 * but the value from the intent is copied as given.
	 */
	private int msex;
	
	//now I just wait unil the file loading finished
	private Timer mtimer = null;
	
	/**
	 * Set when the user cancels the quit dialog. From then on, onKeyDown consumes every key other
	 * than back instead of passing it to the superclass.
	 */
	private boolean misBack = false;
	
	private HintWaittingDialog mpd;
	
	/**
	 * Camera output file, set just before the capture intent is sent and read back when the camera
	 * result arrives.
	 */
	private Uri mportraitUri = null;
	/**
	 * Destination of the square crop, set in the compress callback. Its path becomes mportraitPath
	 * once the image decodes.
	 */
	private Uri msavePortraitUri = null; 
	
	private String mthirdUserName;
	private String mplatformName;
	private String maccessToken;
	private String mopenID;
	
	//for crop image
	private SyncCompressImageTask msciTask;
	/**
	 * File name under getFilesDir() that holds the compressed copy of a picked picture before
	 * cropping. Every pick reuses and overwrites it.
	 */
	private static String TEMPFILE = "compress_file.jpg";
	
	//for handler signal
	private Handler mhandler = new Handler(){
		// The handler is created on the UI thread, so worker and timer messages all run here.
		// Branches are checked in this order: the registration result, a request exception, the
		// timer refresh, and then any other code, which is treated as an upload outcome.
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			// This runs for every message, including the timer's refresh, so the dialog is closed
			// before a branch may show it again for the upload.
			mpd.dismiss();
			
			if (msg.what == HttpClientRequest.REQUEST_OK){
				ThirdRegisterThread.RegisterResult rr = (ThirdRegisterThread.RegisterResult)msg.obj;
				if (rr.isOK){
					// The session and user record are saved before the upload decision, so both
					// paths reach gotoMainActivity with the login already stored.
					saveLoginInfo(rr);
					
					//if user set portrait, upload the portrait
					if (misSelectPortrait){
						// The upload thread reports to this same handler, and its message falls
						// through to the final else branch.
						muploadThread = new UploadPortraitThread(mportraitPath, mhandler);
						muploadThread.start();
						
						mpd.show();
					}
					else
						gotoMainActivity();
				}
				else{
					//notify the error 
					Toast.makeText(ThirdLoginRegisterActivity.this, rr.errMsg, Toast.LENGTH_SHORT).show();
				}
			}
			else if(msg.what == HttpClientRequest.REQUEST_EXCEPTION){
				// arg1 is passed to Toast.makeText as an int, so it has to hold a string resource
				// id.
				Toast.makeText(ThirdLoginRegisterActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == LoadPortraitTask.FRESH_PORTRAIT){
				loadPortrait();
			}
			else{
				//upload portrait successfully or failed
				if (msg.what == UploadPortraitThread.UPLOAD_FAIL){
					// Any remaining code, success or failure, ends with RESULT_OK. Only
					// UPLOAD_FAIL first shows obj as a String message.
					Toast.makeText(ThirdLoginRegisterActivity.this,(String)msg.obj, Toast.LENGTH_SHORT).show();
				}
				
				gotoMainActivity();
			}
		}
	};
	
	//register thread
	private Thread mregisterThread = null;
	
	//upload portrait thread
	private UploadPortraitThread muploadThread = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.third_login_register);
	    
	    mok = (Button)findViewById(R.id.ok_button);
	    mok.setTypeface(mtf);
	    // OK starts disabled and is enabled only by checkUpload once both the name flag and the
	    // email flag are true.
	    mok.setEnabled(false);
	    
	    miv = (ImageView)findViewById(R.id.userportrait_imageView);
	    miv.setOnClickListener(new UserPortraitListener());
	    
	    musernameET = (EditText)findViewById(R.id.username_editText);
	    musernameET.setTypeface(mtf);
        // A name of 3 or more characters passes: "ab" clears the flag and "abc" sets it. The OK
        // click separately checks the length against GlobalLimitDefine.REGISTER_USERNAME_LENGTH.
        musernameET.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                String username = s.toString();
                int length = username.length();
                if (TextUtils.isEmpty(username) || length < 3){
                    if (mcheckNameOK){
                        mcheckNameOK = false;
                    }
                }
                else{
                    if (!mcheckNameOK){
                        mcheckNameOK = true;
                    }
                }
                
                checkUpload();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
            }
        });
        
        memailET = (AutoCompleteTextView)findViewById(R.id.email_editText);
        memailET.setTypeface(mtf);
        memails = new ArrayList<String>();
        memailsAdapter = new ArrayAdapter<String>(this, R.layout.autocompletetextview_item, memails);
        memailET.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                String email = s.toString();
                // The whole text must match Patterns.EMAIL_ADDRESS. A partial entry such as "tom@"
                // fails, so OK stays disabled while suggestions are showing.
                if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                    if (mcheckEmailOK){
                        mcheckEmailOK = false;
                    }
                }
                else {
                    if (!mcheckEmailOK){
                        mcheckEmailOK = true;
                    }
                }
                
                int len = s.length();
                // Suggestions appear only when the last character is '@'. For "tom@", buildEmails
                // fills the list and the dropdown opens. The next character typed detaches the
                // adapter by setting it to null, so the dropdown stops offering entries.
                if (len > 0 && email.charAt(len - 1) == '@'){
                    memailET.setAdapter(memailsAdapter);
                    buildEmails(s.toString());
                    memailsAdapter.notifyDataSetChanged();
                    memailET.showDropDown();
                }
                else{
                    ArrayAdapter<String> adapter = null;
                    memailET.setAdapter(adapter);
                }
                
                checkUpload();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }           
        });
        
        mmaleLL = (LinearLayout)findViewById(R.id.male_LinearLayout);
        mmaleLL.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Clicking male does nothing when msex is already 0. Otherwise it swaps the two
                // frame backgrounds.
                if (msex != 0){
                    msex = 0;
                    mmaleLL.setBackgroundResource(R.drawable.blue_frame_style);
                    mfemaleLL.setBackgroundResource(R.drawable.grey_frame_style);
                }
            }
        });
       
        ((TextView)findViewById(R.id.male_textView)).setTypeface(mtf);
        mfemaleLL = (LinearLayout)findViewById(R.id.female_LinearLayout);
        mfemaleLL.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // This acts only when msex is 0, so any nonzero value taken from the intent
                // already counts as female.
                if (msex == 0){
                    msex = 1;
                    mfemaleLL.setBackgroundResource(R.drawable.blue_frame_style);
                    mmaleLL.setBackgroundResource(R.drawable.grey_frame_style);
                }
            }            
        });
        ((TextView)findViewById(R.id.female_textView)).setTypeface(mtf);
        
        //load third platform info
        Intent intent = getIntent();
        mthirdUserName = intent.getStringExtra(PARAMS_USERNAME);
        msex = intent.getIntExtra(PARAMS_SEX, 0);
        String purl = intent.getStringExtra(PARAMS_PORTRAIT);
        mplatformName = intent.getStringExtra(PARAMS_PLATFORMNAME);
        maccessToken = intent.getStringExtra(PARAMS_PLATFORM_TOKEN);
        mopenID = intent.getStringExtra(PARAMS_PLATFORM_OPENID);
        // The empty string keeps info.openID non-null when the registration request is built.
        if (mopenID == null)
        	mopenID = "";
        
        if (mthirdUserName != null && !mthirdUserName.isEmpty())
        	musernameET.setText(mthirdUserName);
        
        // Only the selected panel is highlighted here; the other panel keeps the background from
        // the layout.
        if (msex == 0)
        	mmaleLL.setBackgroundResource(R.drawable.blue_frame_style);
        else
        	mfemaleLL.setBackgroundResource(R.drawable.blue_frame_style);
        
        //start download portrait immediatelly
        if (purl != null && !purl.isEmpty()){
        	//notify download portrait immediately 
        	BackThreadManager.DownloadPortraitInfo pinfo = new BackThreadManager.DownloadPortraitInfo();
        	pinfo.portraitUrl = purl;
        	pinfo.userName = mthirdUserName;
        	
        	//addDownloadPortraitTask need call after GlobalConfigure.getInstance().getStorageService().addUserInfo(ui)
        	UserInfo ui = new UserInfo();
        	ui.userName = mthirdUserName;
        	ui.userSex = msex;
        	ui.userPortrait = null;
        	// The record is keyed by mthirdUserName, and loadPortrait and LoadPortraitTask read
        	// the same key. It starts with no portrait path, which the download task fills in
        	// later.
        	GlobalConfigure.getInstance().getStorageService().addUserInfo(ui);
        	GlobalConfigure.getInstance().getBackThreadManager().addDownloadPortraitTask(pinfo);
        }
        
        mok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //make user input valuable
                String username = musernameET.getText().toString();
                String email = memailET.getText().toString();
                // The checks are repeated at click time. The username length is compared with
                // GlobalLimitDefine.REGISTER_USERNAME_LENGTH, while the email is only checked for
                // being empty.
                if (username.equals("") || email.equals("") 
                        || username.length() < GlobalLimitDefine.REGISTER_USERNAME_LENGTH){
                    Toast.makeText(ThirdLoginRegisterActivity.this, 
                            R.string.register_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
                
                ThirdRegisterThread.ThirdRegisterInfo info = new ThirdRegisterThread.ThirdRegisterInfo();
                info.platformName = mplatformName;
                // thirdUserName keeps the platform name from the intent. localUserName is whatever
                // the user typed, which may differ from it.
                info.thirdUserName = mthirdUserName;
                info.localUserName = username;
                info.accessToken = maccessToken;
                info.openID = mopenID;
        		info.email = email;
            	info.sex = msex;
            	
            	// The outcome comes back to mhandler as REQUEST_OK carrying a RegisterResult, or
            	// as REQUEST_EXCEPTION.
            	mregisterThread = new ThirdRegisterThread(mhandler, info);
            	mregisterThread.start();
            	
            	//popup wait dialog
            	mpd.show();
            }
        });
        
        // loadPortrait returns true only when a stored record points to a file that decodes.
        // Otherwise the default image is shown, and LoadPortraitTask polls first after 1000 ms and
        // then every 3000 ms until it cancels itself or onDestroy cancels the timer.
        if (!loadPortrait()){
            //if the user portrait is not finished downloading, load the local default user icon
            //then use a timer check whether the user portrait is downloaded
            miv.setImageResource(R.drawable.img_login);
            
            mtimer = new Timer();
            mtimer.schedule(new LoadPortraitTask(mhandler), 1000, 3000);
        }
        
        //HintDialog init
        mpd = new HintWaittingDialog(this);
        // mpd is created after the listeners are registered. The OK click and mhandler only use it
        // after onCreate has returned.
        mpd.setMessage(getResources().getString(R.string.registering));
        
        //init actionbar
        Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	@Override
	public void onDestroy(){
	    // Cancelling the timer stops any further FRESH_PORTRAIT messages from reaching the handler
	    // after destruction.
	    if (mtimer != null){
	        mtimer.cancel();
	        mtimer = null;
	    }
	    
	    // join blocks the main thread until the interrupted registration thread has exited.
	    if (mregisterThread != null && mregisterThread.isAlive()){
    		try {
				mregisterThread.interrupt();
				mregisterThread.join();
			} catch (InterruptedException e) {
			}
    		mregisterThread = null;
    	}
	    
	    // stop is called whenever an upload thread was created, whether or not it is still
	    // running.
	    if (muploadThread != null)
	    	muploadThread.stop();
	    
	    super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu){
        // The custom bar is built when the options menu is created, which comes after
        // setSupportActionBar in onCreate.
        buildActionBar();
        
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here. The activity finishes only through the dialog's positive
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			AlertDialog.Builder dlgbuilder = new AlertDialog.Builder(this);
			dlgbuilder.setTitle(R.string.confirmation);
			dlgbuilder.setMessage(R.string.quit_third_register);
			dlgbuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which){
					ThirdLoginRegisterActivity.this.setResult(RESULT_CANCELED);
					ThirdLoginRegisterActivity.this.finish();
					misBack = false;
			    }
			});
			dlgbuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			    public void onClick(DialogInterface dialog, int which){
			    	misBack = true;
			    }
			});
			dlgbuilder.show();
			return true;
		}

		// Only keys other than back reach this line.
		return misBack ? true : super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == RESULT_SELECT_PORTRAIT){
			if (resultCode == RESULT_OK) {
				// SelectPictureActivity returns file paths under "realpic". It is limited to one
				// image, and only the first path is used.
				ArrayList<String> real = intent.getStringArrayListExtra("realpic");
				if (real != null && real.size() > 0){
					Uri uri = Uri.fromFile(new File(real.get(0)));
					startPictureCut(uri);
				}
			}
		}
		else if (requestCode == RESULT_SELECT_CAMERA){
			if (resultCode == RESULT_OK){
				// mportraitUri was set to the capture file just before the camera intent was sent.
				Uri uri = Uri.fromFile(new File(mportraitUri.getPath()));
				startPictureCut(uri);
			}
		}
		else if ((requestCode == RESULT_SELECT_PICTURE_CUT
				|| requestCode == Crop.REQUEST_CROP) && resultCode == RESULT_OK){
			//show the image view
			Bitmap bm = BitmapFactory.decodeFile(msavePortraitUri.getPath());
			// A portrait counts as selected only when the crop output decodes. A failed decode
			// leaves the previous image and flags unchanged.
			if (bm != null){
				miv.setImageBitmap(bm);
				misSelectPortrait = true;
				mportraitPath = msavePortraitUri.getPath();
				// If the size check fails, a toast is shown but the selection and its path are
				// kept.
				if (!Utils.CheckPortraitSize(mportraitPath)){
					//decode picture error
					Toast.makeText(this, R.string.deal_portrait_error, 
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * 显示注册/登录按钮是否可用
	 */
	private void checkUpload(){
	    if (mcheckNameOK && mcheckEmailOK){
	        mok.setEnabled(true);
	    }
	    else{
	        mok.setEnabled(false);
	    }
	}
	
	//check the user icon is set
    private boolean loadPortrait(){
        // Succeeds only when the stored record's path decodes and the user has not picked a
        // portrait of their own, so a timer refresh never replaces a chosen picture.
        UserInfo ui = GlobalConfigure.getInstance().getStorageService().getUserInfo(mthirdUserName);
        if (ui != null && ui.userPortrait != null && !ui.userPortrait.isEmpty()){
            //load the user portrait icon
            Bitmap portrait = BitmapFactory.decodeFile(ui.userPortrait);
            if (portrait != null && !misSelectPortrait){
                miv.setImageBitmap(portrait);
                return true;
            }
        }
        
        return false;
    }
	
	//build custome action bar
    private void buildActionBar(){
		//init actionbar
        ActionBar bar = getSupportActionBar();
        
        //display options menu
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        
        // The view is inflated with no parent. Its layout comes from the params passed to
        // setCustomView below.
        View v = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
        TextView title = (TextView)v.findViewById(R.id.title_textView);
        title.setText(R.string.last_step);
        
        ImageView back = (ImageView)v.findViewById(R.id.back_imageView);
        back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//send key back to me
				KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				// A synthetic ACTION_DOWN back key is sent so the arrow goes through the same
				// confirmation dialog in onKeyDown.
				dispatchKeyEvent(back);
			}        	
        });
        
        TextView clause = (TextView)v.findViewById(R.id.function_textView);
        clause.setText(R.string.service_clause);
        clause.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//skip into service service_clause_textView
				Intent intent = new Intent(ThirdLoginRegisterActivity.this, ServiceClauseActivity.class);
				startActivity(intent);
			}
        });
               
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        bar.setCustomView(v, lp);
        bar.setDisplayShowCustomEnabled(true);
    }
    
    /**
     * Writes the login user, security key, user ID and IM settings into ConfigureService, then
     * stores the user record. pinfo captures the server's portrait URL before rr.ui.userPortrait
     * is overwritten with a local path or null.
     */
    private void saveLoginInfo(ThirdRegisterThread.RegisterResult rr){
        //login result
        ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
        cs.setLoginUser(rr.ui.userName);
        cs.setSecurityKey(rr.securityKey);
        cs.setLoginUserID(rr.ui.userID);
        
        cs.setIMORG(rr.ii.org);
        cs.setIMDomain(rr.ii.domain);
        cs.setIMAppKey(rr.ii.appKey);
        cs.setIMOpenId(rr.ii.openID);
        cs.setIMSecretToken(rr.ii.secretToken);
        // The IM registration flag is reset, so IM registration is treated as not yet done for
        // this new login.
        cs.setIsRegisterIM(false);
        
        //storage service save user info
        //storage service save pictrue information
        StorageService ss = GlobalConfigure.getInstance().getStorageService();
        
        //need to store user portrait, write into file and use portrait path
        BackThreadManager.DownloadPortraitInfo pinfo = new BackThreadManager.DownloadPortraitInfo();
        pinfo.portraitUrl = rr.ui.userPortrait;
        pinfo.userName = rr.ui.userName;
        
        // pd becomes false only when a stored local portrait already exists. When the user picked
        // a portrait, or no file is stored, the download task is still queued with the server URL.
        boolean pd = true;
        if (misSelectPortrait){
            //user select portrait as himself
            rr.ui.userPortrait = null;
        }
        else{
            //user not select portrait as himself
            //check wether exist
            UserInfo ui = ss.getUserInfo(mthirdUserName);
            if (ui != null && ui.userPortrait != null && !ui.userPortrait.isEmpty()){
                //already exist, use the existing portrait
                rr.ui.userPortrait = ui.userPortrait;
                pd = false;
            }
            else
                rr.ui.userPortrait = null;
        }
        
        // The record is keyed by rr.ui.userName from the server, which may differ from
        // mthirdUserName.
        ss.addUserInfo(rr.ui);
        
        //start the download portrait operation
        if (pd)
        	GlobalConfigure.getInstance().getBackThreadManager().addDownloadPortraitTask(pinfo);
    }
    
	private void gotoMainActivity(){
		// RESULT_OK tells the caller that registration has completed; the back dialog reports
		// RESULT_CANCELED instead.
		setResult(RESULT_OK);
		finish();
	}
	
	//check the file
	private class LoadPortraitTask extends TimerTask {
        /**
         * Message code handled by mhandler. It has to differ from the HttpClientRequest and
         * UploadPortraitThread codes, because the handler checks this code before its final
         * catch-all branch.
         */
        public static final int FRESH_PORTRAIT = 100;
        
        private Handler mhandler;
        
        public LoadPortraitTask(Handler handler){
            mhandler = handler;
        }
        
        /**
         * Runs on the Timer's background thread and only posts a message. The ImageView is updated
         * later by loadPortrait on the main thread, and cancel() stops this task from running
         * again.
         */
        public void run(){
            //check whether the portrait is downloaded finished
            UserInfo ui = GlobalConfigure.getInstance().getStorageService().getUserInfo(mthirdUserName);
            if (ui != null && ui.userPortrait != null && !ui.userPortrait.isEmpty()){
                //now the UserInfo is updated
                cancel();
                
                Message msg = Message.obtain();
                msg.what = FRESH_PORTRAIT;
                mhandler.sendMessage(msg);
            }
        }
    }
	
	private class UserPortraitListener implements View.OnClickListener{
		public void onClick(View v) {
			PopupMenu pm = new PopupMenu(ThirdLoginRegisterActivity.this, miv, Gravity.BOTTOM | Gravity.RIGHT);
			pm.getMenuInflater().inflate(R.menu.portrait_pop_menu, pm.getMenu());
			pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The item is identified by comparing its title with a string resource. Any
					// other item opens the camera.
					if (TextUtils.equals(item.getTitle(), getResources().getString(R.string.user_picture))){
						//start picture alibum
						Intent intent = new Intent(ThirdLoginRegisterActivity.this, SelectPictureActivity.class);
						intent.putExtra("MAX_IMAGES", 1);
						startActivityForResult(intent, RESULT_SELECT_PORTRAIT);
					}
					else{
						//start system camera  
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
						// The file name is fixed, so each capture overwrites the previous one in
						// the public Pictures subfolder.
						mportraitUri = Uri.fromFile(getOutputPortraitFile("portrait_tmp_.jpg"));
				    	intent.putExtra(MediaStore.EXTRA_OUTPUT, mportraitUri);
				    	startActivityForResult(intent, RESULT_SELECT_CAMERA);
					}
					
					return true;
				}
			});
			pm.show();
		}
	}
	
	//used to save local file to picture folder and show the save file of camera 
	private File getOutputPortraitFile(String fileName){
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES), getPackageName());
	    
	    // Returns null when the folder cannot be created. Otherwise it returns a File that may not
	    // exist yet.
	    if (!mediaStorageDir.exists()){
	        if (!mediaStorageDir.mkdirs())
	            return null;
	    }
	    
	    File mediaFile = new File(mediaStorageDir.getPath() + File.separator + fileName);
	    
	    return mediaFile;
	}
	
	private void startPictureCut(Uri pictureUri){
        //crop the image
        Uri outFile = Uri.fromFile(new File(getFilesDir() + "/" + TEMPFILE));
        // Cropping happens in two stages. First the compress task writes a copy to TEMPFILE, and
        // its callback then starts a square Crop into save_portrait_cut.jpg. The crop result
        // returns to onActivityResult under Crop.REQUEST_CROP.
        msciTask = new SyncCompressImageTask(this, outFile, 
                new SyncCompressImageTask.SyncCompressImageTaskListener(){
                    @Override
                    public void finished(Uri outfile){
                        if (outfile != null){
                            msavePortraitUri = Uri.fromFile(getOutputPortraitFile("save_portrait_cut.jpg"));
                            new Crop(outfile).output(msavePortraitUri).asSquare().start(ThirdLoginRegisterActivity.this);
                        }
                        else{
                            Toast.makeText(ThirdLoginRegisterActivity.this,
                                    R.string.crop_copy_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        msciTask.execute(pictureUri);
    }
	
	private void buildEmails(String prefix){
	    // The list is cleared first, so typing '@' again does not duplicate entries. Each entry is
	    // the prefix followed by one Utils.emailSuffix element, in array order.
	    memails.clear();
	    for (int i = 0; i < Utils.emailSuffix.length; ++i){
	        memails.add(prefix + Utils.emailSuffix[i]);
	    }
	}
}
