/*
 * Settings screen that lets a logged-in user change the password or log out, and lets anyone clear
 * the cache or toggle the custom font. onCreate sets up each row's label and click handling, and
 * hides the password and logout rows when no security key is stored. onCreateOptionsMenu then
 * builds the custom title bar and restores the font switch. Cache clearing runs on a worker thread
 * and reports back through mhandler, which closes the wait dialog and resets the shown size. The
 * font switch stores the choice, reloads the typeface into mtf and reapplies it to every label
 * through viewChangeFont.
 */
package com.obnotix.common_ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.LayoutParams;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnotix.MainActivity;
import com.obnotix.R;
import com.obnotix.common_utils.CacheService;
import com.obnotix.common_utils.GlobalConfigure;

public class SettingActivity extends UTActivity{
	private TextView mclearCacheTV;
	private TextView mpasswordTV;
	private TextView mfontTV;
	private SwitchButton mfontSB;
	private TextView mtitleTV;
	private TextView mlogoutTV;
	private TextView mcacheCountTV;
	/**
	 * Created on the first cache clear and reused afterwards; mhandler dismisses it when clearing
	 * finishes.
	 */
	private WaittingDialog mwd = null;
	
	/**
	 * Cache size in bytes as last read; zero makes the clear-cache row do nothing.
	 */
	private long mcacheCount;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_page);
		
		// login state
		String securityKey = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
		boolean islogin = false;
		// A key that is null or empty counts as logged out.
		if(securityKey != null && !securityKey.isEmpty()){
			islogin = true;
		}
		
		// change password
		View passwordV = findViewById(R.id.change_password);
		mpasswordTV = (TextView)passwordV.findViewById(R.id.item_text);
		mpasswordTV.setText(R.string.change_login_password);
		mpasswordTV.setTextColor(this.getResources().getColor(R.color.text_black_color));
		mpasswordTV.setGravity(Gravity.CENTER);
		mpasswordTV.setWillNotDraw(false);
		passwordV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, ChangePasswordActivity.class);
				startActivity(intent);
			}
		});
		// When logged out, hides both the password row and the separate view_1 view beside it.
		if(!islogin){
			findViewById(R.id.view_1).setVisibility(View.GONE);
			passwordV.setVisibility(View.GONE);
		}
		ImageView passwordIV = (ImageView)passwordV.findViewById(R.id.item_image);
		passwordIV.setImageDrawable(getResources().getDrawable(R.drawable.img_directive));
				
		// clear cache
		View clearCacheV = findViewById(R.id.clear_cache);
		mclearCacheTV = (TextView)clearCacheV.findViewById(R.id.item_text);
		mclearCacheTV.setText(R.string.clear_cache);
		mclearCacheTV.setTextColor(this.getResources().getColor(R.color.text_black_color));
		mclearCacheTV.setGravity(Gravity.CENTER);
		mclearCacheTV.setWillNotDraw(false);
		mcacheCountTV = (TextView)clearCacheV.findViewById(R.id.item_content);
		mcacheCountTV.setGravity(Gravity.CENTER);
		mcacheCountTV.setTextColor(getResources().getColor(R.color.text_black_color));
		mcacheCount = CacheService.getInstance().getCacheSize();
		// Integer division by 1024 truncates, so 5000 bytes shows as 4 KB; anything under 1024
		// bytes shows as 0 KB, yet mcacheCount stays nonzero and the row still clears.
		String cacheCount = (mcacheCount/1024)+" KB";
		mcacheCountTV.setText(cacheCount);
		mcacheCountTV.setWillNotDraw(false);
		clearCacheV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skips the work when the cache is already known to be empty, including after a
				// finished clear has set the count to 0.
				if(mcacheCount != 0){
					// wait dialog
					if(mwd == null){
						mwd = new WaittingDialog(SettingActivity.this);
					}
					mwd.show();
					
					// Clearing runs off the UI thread; the result goes through mhandler, which was
					// created with the activity on the main thread, so the dialog and label are
					// updated there.
					Thread thread = new Thread(new Runnable() {  
						@Override
						public void run() {
							CacheService.getInstance().clearCache();
							Message message = Message.obtain();
							message.what = 1;
							mhandler.sendMessage(message);
						}
					});
					thread.start();
				}
			}
		});
		
		// custom font
		View fontV = findViewById(R.id.font_setting);
		mfontTV = (TextView)fontV.findViewById(R.id.title_textView);
		mfontTV.setGravity(Gravity.CENTER);
		mfontTV.setTextColor(this.getResources().getColor(R.color.text_black_color));
		mfontTV.setText(R.string.start_custom_font);
		mfontTV.setWillNotDraw(false);
		mfontSB = (SwitchButton)fontV.findViewById(R.id.font_switch);
		mfontSB.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GlobalConfigure.getInstance().getConfigureService().setFont(isChecked);
				// Re-reads the typeface after storing the flag, so mtf matches the new setting
				// before it is applied.
				mtf = GlobalConfigure.getInstance().getConfigureService().getFont();
				viewChangeFont();
			}
		});
		
		// logout
		View logoutV = findViewById(R.id.logout);
		mlogoutTV = (TextView)logoutV.findViewById(R.id.item_text);
		mlogoutTV.setText(R.string.quit_login);
		mlogoutTV.setTextColor(this.getResources().getColor(R.color.text_black_color));
		mlogoutTV.setGravity(Gravity.CENTER);
		mlogoutTV.setWillNotDraw(false);
		logoutV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login data is cleared before MainActivity starts, and this screen finishes so
				// that Back does not return to it.
				GlobalConfigure.getInstance().getConfigureService().clearLogin();
				Intent intent = new Intent(SettingActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		if(!islogin){
			findViewById(R.id.view_4).setVisibility(View.GONE);
			logoutV.setVisibility(View.GONE);
		}
		
		// add actionbar
		Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
		setSupportActionBar(actionbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The action bar
		ActionBar bar = getSupportActionBar();
		bar.setHomeButtonEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		
		// custom view
		LayoutInflater inflator = LayoutInflater.from(this);
		// Inflated with no parent, so its size comes from the MATCH_PARENT params passed to
		// setCustomView.
		View customMenu = inflator.inflate(R.layout.common_menu, null);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bar.setCustomView(customMenu, lp);
		
		// title
		mtitleTV = (TextView)customMenu.findViewById(R.id.title_textView);
		mtitleTV.setText(R.string.app_setting);
		mtitleTV.setWillNotDraw(false);
		
		// back button
		ImageView backIV = (ImageView)customMenu.findViewById(R.id.back_imageView);
		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back icon returns RESULT_CANCELED with no data to the caller.
				SettingActivity.this.setResult(Activity.RESULT_CANCELED, null);
				finish();
			}
		});
		
		// set font
		if(GlobalConfigure.getInstance().getConfigureService().isFontCustom()){
			mfontSB.setChecked(true);
		}else{
			mfontSB.setChecked(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void viewChangeFont() {
		setTextFont();		
	}
	
	/**
	 * Applies the current mtf to all six labels; mtitleTV exists only once onCreateOptionsMenu has
	 * run.
	 */
	private void setTextFont(){
		// textview
		mclearCacheTV.setTypeface(mtf);
		mpasswordTV.setTypeface(mtf);
		mfontTV.setTypeface(mtf);
		mtitleTV.setTypeface(mtf);
		mlogoutTV.setTypeface(mtf);
		mcacheCountTV.setTypeface(mtf);
	}
	
	
	// called when the cache has been cleared
	private Handler mhandler = new Handler(){   
        // Ignores msg.what and treats any message as a finished clear; mwd is non-null here
        // because it is assigned before the worker starts.
        @Override  
        public void handleMessage(Message msg) {   
            super.handleMessage(msg);  
            // clear wait
            mwd.dismiss();
            
            // count
            mcacheCount = 0;
			mcacheCountTV.setText("0 KB");
        }  
    }; 
}
