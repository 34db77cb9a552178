package com.obnotix.common_ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.obnotix.common_utils.GlobalConfigure;
import com.ut.mini.UTPageHitHelper;

public class UTActivity extends ActionBarActivity{
	protected Typeface mtf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// typeface
		mtf = GlobalConfigure.getInstance().getConfigureService().getFont();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// push ut pagename
		UTPageHitHelper.getInstance().pageAppear(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// leave ut pagename
		UTPageHitHelper.getInstance().pageDisAppear(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if(fontChanged()){
			viewChangeFont();
		}
	}
	
	/**
	 * viewChangeFont (for override) :adapt the new font
	 */
	protected void viewChangeFont(){
		
	}
	
	/**
	 * Update the cached font from the configured font
	 * 
	 * @return true for the font is changed, otherwise, no change
	 */
	private boolean fontChanged(){
		boolean changed = false;
		
		// get font
		Typeface tf = GlobalConfigure.getInstance().getConfigureService().getFont();
		if(mtf != tf){
			changed = true;
			mtf = tf;
		}

		return changed;
	}
}
