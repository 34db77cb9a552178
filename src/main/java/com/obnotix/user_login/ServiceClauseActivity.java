/*
 * Shows the service clause text. onCreate builds a scrollable text view and starts a
 * ServiceClauseThread that reports back through mhandler. mhandler renders the returned HTML on
 * success or shows a toast otherwise. onCreateOptionsMenu replaces the toolbar title with a custom
 * header whose back button closes the screen, and onDestroy stops the worker thread if it is still
 * running.
 */
package com.obnotix.user_login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_ui.UTActivity;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.server_interface.ServiceClauseThread;

public class ServiceClauseActivity extends UTActivity {

	private TextView mclauseTV;
	private Thread mclauseThread;
	/**
	 * Created without a looper argument, so it binds to the thread that constructs the activity,
	 * and handleMessage may update views directly.
	 */
	private Handler mhandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == HttpClientRequest.REQUEST_OK) {
				ServiceClauseThread.ClauseResult cr = (ServiceClauseThread.ClauseResult)msg.obj;
				mclauseTV.setText(Html.fromHtml(cr.clause));
			} else {
				// On failure arg1 carries a string resource id, which this Toast.makeText overload
				// resolves to text.
				Toast.makeText(ServiceClauseActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
			}
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.service_clause_page);
		
		mclauseTV =(TextView)findViewById(R.id.clause_textView);
		mclauseTV.setTypeface(mtf);
		// Lets the text view scroll by itself when the clause is longer than the screen.
		mclauseTV.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
		setSupportActionBar(actionbar);
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		// Started only after mclauseTV is assigned, because the handler writes into that view when
		// the result arrives.
		mclauseThread = new ServiceClauseThread(mhandler);
		mclauseThread.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		ActionBar bar = getSupportActionBar();
		
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		View v = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
		
		((TextView)v.findViewById(R.id.title_textView)).setTypeface(mtf);
		((TextView)v.findViewById(R.id.title_textView)).setText(R.string.service_clause);
		
		ImageView back = (ImageView)v.findViewById(R.id.back_imageView);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		  
		ActionBar.LayoutParams lp=new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		bar.setCustomView( v ,  lp );
		bar.setDisplayShowCustomEnabled(true);
	
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		// Interrupting and then joining means the worker has ended before the activity is torn
		// down; if the join itself is interrupted, the exception is ignored and the reference is
		// still cleared.
		if((mclauseThread != null)&&(mclauseThread.isAlive())) {
			try {
				mclauseThread.interrupt();
				mclauseThread.join();
			} catch(InterruptedException e) {
				
			}
			mclauseThread = null;
		}
		super.onDestroy();
	}
	
}
