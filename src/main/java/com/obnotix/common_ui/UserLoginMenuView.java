/*
 * Side-menu header for a logged-in user, showing a portrait, a sex icon and the user name, and
 * opening UserActivity when tapped. initView inflates the layout, binds the three views and then
 * calls loadData. loadData reads the login user and security key from the configuration and looks
 * up the stored user details. loadData is public so the header can be refreshed later, and setFont
 * reloads the configured typeface and applies it to the name.
 */
package com.obnotix.common_ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnotix.R;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.user_private.UserActivity;
import com.obnotix.user_private.UserInfo;

public class UserLoginMenuView extends CommonViewLL{	
	private TextView muserNameTV;
	private ImageView msexIV;
	private CircleImageView mloginUserCIV;
	
	private Typeface mtf;
	
	public UserLoginMenuView(Activity context) {
		super(context);
	}

	@Override
	public void setFont() {
		mtf = GlobalConfigure.getInstance().getConfigureService().getFont();
		
		// user name
		muserNameTV.setTypeface(mtf);
	}

	@Override
	protected void initView() {
		// inflate view
		LayoutInflater	inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.user_login_menu_view, this);
		
		// login user imageview
		mloginUserCIV = (CircleImageView)findViewById(R.id.login_imageView);
		
		// sex
		msexIV = (ImageView)findViewById(R.id.sex_imageView);
		
		// user name
		muserNameTV = (TextView)findViewById(R.id.username_textView);
		
		// login linearlayout
		LinearLayout loginLL = (LinearLayout)findViewById(R.id.login_menu_linearLayout);
		loginLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mcontext, UserActivity.class);
				mcontext.startActivity(intent);
			}
		});
		
		// Must follow the findViewById calls, since loadData writes into all three views.
		loadData();
	}
	
	/**
	 * load the view's data
	 */
	public void loadData(){
		ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
		String loginUser = cs.getLoginUser();
		String securityKey = cs.getSecurityKey();
		// Only a non-null key and a non-null user count as logged in here; an empty key still
		// passes this check.
		if(securityKey != null && loginUser != null){
			UserInfo ui = GlobalConfigure.getInstance().getStorageService().getUserInfo(loginUser);
			// The portrait is a file path; an empty path, a file that fails to decode or any
			// exception all fall back to img_login.
			if(ui.userPortrait != null && !ui.userPortrait.isEmpty()){
				try{
					Bitmap portrait = BitmapFactory.decodeFile(ui.userPortrait);
					if(portrait != null){
						mloginUserCIV.setImageDrawable(new BitmapDrawable(getResources(),portrait));
					}else{
						mloginUserCIV.setImageResource(R.drawable.img_login);
					}
				}catch(Exception e){
					mloginUserCIV.setImageResource(R.drawable.img_login);
				}
			}else{
				mloginUserCIV.setImageResource(R.drawable.img_login);
			}
			
			// Sex code 0 is male, 1 is female, and any other value is shown as unknown.
			if(ui.userSex == 0){
				msexIV.setImageResource(R.drawable.img_male_color);
			}else if(ui.userSex == 1){
				msexIV.setImageResource(R.drawable.img_female_color);
			}else{
				msexIV.setImageResource(R.drawable.img_unknown);
			}
		}else{
			mloginUserCIV.setImageResource(R.drawable.img_unlogin);
		}
		
		// The name is set whenever a login user exists, even without a key, and is left unchanged
		// otherwise.
		if(loginUser != null){
			muserNameTV.setText(loginUser);
		}
	}
}
