/*
 * Side-menu header shown when nobody is logged in. initView inflates the layout, shows the
 * logged-out image and makes the login button open LoginActivity. setFont reads the configured
 * typeface and applies it to the button, so initView must have bound the button first.
 */
package com.obnotix.common_ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.user_login.LoginActivity;

public class UserUnloginMenuView extends CommonViewLL {
	private Button mloginBn;
		
	private Typeface mtf;
		
	public UserUnloginMenuView(Activity context) {
		super(context);
	}

	@Override
	public void setFont() {
		// Read fresh on each call, so a changed font setting takes effect the next time this runs.
		mtf = GlobalConfigure.getInstance().getConfigureService().getFont();
			
		// login
		mloginBn.setTypeface(mtf);
	}

	@Override
	protected void initView() {
		// inflate view
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.user_unlogin_menu_view, this);
		
		// unlogin image
		ImageView iv = (ImageView)findViewById(R.id.login_imageView);
		iv.setImageResource(R.drawable.img_unlogin);
		
		// button
		mloginBn = (Button)findViewById(R.id.login_button);
		
		// open login page
		mloginBn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mcontext, LoginActivity.class);
				mcontext.startActivity(intent);
			}
		});
	}
}
