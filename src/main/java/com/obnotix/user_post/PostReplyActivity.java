/*
 * Shows a thread's web page with pull-to-refresh above a native reply input, and posts replies to
 * the server on a background thread. The page comes from a URL or a bundled asset and is started
 * through JavaScript with the launch arguments. Script calls on MyJavaInterface choose which post
 * to answer and open the input. ReplyPostListener checks the text, and sendText starts a
 * ReplyTextThread. Its result comes back through mhandler, which shows a toast, runs the page's
 * success or error callback and reloads the page. A static count of live instances ends the
 * process when the last one is destroyed.
 */
package com.obnotix.user_post;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.obnotix.R;
import com.obnotix.common_ui.HintWaittingDialog;
import com.obnotix.common_ui.UTActivity;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.Utils;
import com.obnotix.h5_activity.WebViewDownloader;
import com.obnotix.js_interface.JSWebChromeClient;
import com.obnotix.js_interface.JavaInterface;
import com.obnotix.js_interface.JavascriptInterface;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.server_interface.ReplyTextThread;

public class PostReplyActivity extends UTActivity{
	
	/**
	 * These three ids name the post being answered. The first three launch arguments seed them,
	 * script calls overwrite them, and sendText passes them to ReplyTextThread.
	 */
	private String mpageID;
	private String mtid;
	private String mpid;
	private String mprefix;	
	
	private ConfigureService mcs;

	private LinearLayout mrootLL;
	private SimpleReplyMultiInputController msrmiController;
	private SimpleReplyMultiInputController.SimpleReplyMultiInputResult msrmr;
	private EditText mnullET;
	
	/**
	 * Set by startReplyInputView. It is true when the script targets a different post than last
	 * time, so the draft is wiped before the input reopens.
	 */
	private boolean mclear;
	private WebView mh5WV;
	/**
	 * Function names and arguments come from the page in startReplyInputView. They stay empty
	 * strings until then and go to JavaInterface.buildCallback after a reply finishes.
	 */
	private String mcallbackSuccessFun;
	private String mcallbackErrorFun;
	private String mcallbackArgs;
	
	private String murl;
	private String[] margs;
	/**
	 * Counts instances created in this process: onCreate adds one and onDestroy removes one.
	 */
	private static int scount = 0;

	private Thread mreplyTextThread = null;
	private HintWaittingDialog mpd;
	
	private GestureDetector mgd; // 手势动作检测辅助类；

	private TextView mtitleTV;
	private String mtitle= "";
	private PullToRefreshWebView mpullWebView;
	
	/**
	 * When false, a page finish or load error also ends the pull-to-refresh animation.
	 */
	private boolean misAutoFresh = true;
	
	/**
	 * Cleared while the reply input reports an active status, so a right fling cannot close the
	 * page during typing.
	 */
	private boolean misFling = true;
	
	private MyJavaInterface mmyJI = null;
	/**
	 * The handler is built during construction on the main thread, so replies from ReplyTextThread
	 * are handled there.
	 */
	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == HttpClientRequest.REQUEST_OK) {
				// A REQUEST_OK message carrying any other object type is ignored, and the waiting
				// dialog stays up.
				if (msg.obj.getClass().equals(ResponseResult.class)) {
					mpd.dismiss();
					ResponseResult rr = (ResponseResult) msg.obj;
					if (rr.isOK) {
						Toast.makeText(PostReplyActivity.this, R.string.reply_ok,Toast.LENGTH_SHORT).show();
						msrmiController.clear();
						// On success the input is cleared and the page's callback runs first, then
						// the page is reloaded so the new reply can appear.
						callbackSuccessJSReply();
						freshH5();
					} else {		
						Toast.makeText(PostReplyActivity.this, rr.errMsg, Toast.LENGTH_SHORT).show();
						callbackErrorJSReply();
					}
				}
			} else {
				// Any other message code is treated as a failure, with arg1 taken as a string
				// resource id.
				Toast.makeText(PostReplyActivity.this,
						getResources().getString(msg.arg1), Toast.LENGTH_SHORT)
						.show();
				if (mpd.isShowing()) {
					mpd.dismiss();
				}
			}

		}
	};

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.post_reply_page);
	        Intent intent = getIntent();
	        murl = intent.getStringExtra("html_file");
	        margs = intent.getStringArrayExtra("html_args");
	        try {	        	
	        	// Only an array of exactly nine launch arguments seeds the post ids; otherwise
	        	// they stay null until the script sets them.
	        	if (margs != null && margs.length == 9) {
	        		mpageID = margs[0];
		        	mtid = margs[1];
		        	mpid = margs[2];
		        	mprefix = "";
					mcallbackSuccessFun = "";
					mcallbackErrorFun = "";
					mcallbackArgs = "";			
	        	}
	        } catch (Exception e) {		}       	
	        
	        mcs = GlobalConfigure.getInstance().getConfigureService();	              
	        
			mrootLL = (LinearLayout) this
					.findViewById(R.id.root_linearLayout);
			msrmiController = (SimpleReplyMultiInputController) this
					.findViewById(R.id.simple_reply_multi_input_controller);
			// The controller gets the root layout, and its finished input goes to
			// ReplyPostListener.
			msrmiController.setLayoutListener(mrootLL);
			msrmiController.setResultListener(new ReplyPostListener());
			
			mnullET = (EditText) this.findViewById(R.id.null_editText);
			mnullET.setTypeface(mtf);
			
			mpullWebView = (PullToRefreshWebView) findViewById(R.id.h5_webView);
			
			// Pulling works only from the top, and a pull asks the page to reload through script.
			mpullWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			mpullWebView.setOnRefreshListener(new PullToRefreshWebViewListener());
			mpullWebView.getLoadingLayoutProxy().setPullLabel(
					getResources().getString(R.string.pull_begin));
			mpullWebView.getLoadingLayoutProxy().setReleaseLabel(
					getResources().getString(R.string.pull_end));
			mpullWebView.getLoadingLayoutProxy().setRefreshingLabel(
					getResources().getString(R.string.pull_refreshing));
			
			mh5WV = mpullWebView.getRefreshableView();
			
			// This must run before loadHTML: it installs the client whose onPageFinished sends
			// init, and it creates mmyJI, which onDestroy uses.
			initWebView();

			mpd = new HintWaittingDialog(this);
	
			loadHTML(true);		
			
			mgd = new GestureDetector(this,new GestureListener()); 
			
			Toolbar actionbar = (Toolbar) findViewById(R.id.actionBar);
			setSupportActionBar(actionbar);
			
			scount++;
		} 
	 
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
		  // Replaces the plain title with a custom bar. Tapping the bar scrolls the page to the
		  // top, and the back image closes with RESULT_CANCELED.
		  final ActionBar bar = getSupportActionBar();
		  bar.setHomeButtonEnabled(false);
		  bar.setDisplayShowCustomEnabled(true);			  
		  bar.setDisplayShowTitleEnabled(false);	 
		  
		  final View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu,null);
		  customMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mh5WV.scrollTo(0, 0);
			}
		});
		  ImageView imageView = (ImageView) customMenu.findViewById(R.id.back_imageView);
		  imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PostReplyActivity.this.setResult(RESULT_CANCELED, null);
				finish();
			}
		});
		  // mtitleTV exists only from here on, so setTitle stores text and lets
		  // onPrepareOptionsMenu copy it in.
		  mtitleTV = (TextView) customMenu.findViewById(R.id.title_textView);
		  mtitleTV.setTypeface(mtf);
		  
		  ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT);
		  bar.setCustomView(customMenu,lp);
		  
		  return super.onCreateOptionsMenu(menu);
	  }
	  
	    @Override
		public boolean onPrepareOptionsMenu(Menu menu) {
	    	mtitleTV.setText(mtitle);
			return super.onPrepareOptionsMenu(menu);
		}
	    
		@Override
		protected void onStop() {
			super.onStop();

		}

		@Override
		protected void onRestart() {
			super.onRestart();

		}

		@Override
		protected void onDestroy() {

			// Interrupts the reply thread, then join blocks the main thread until it ends, so no
			// result arrives after destruction.
			if (mreplyTextThread != null) {
				if (mreplyTextThread.isAlive()) {
					try {
						mreplyTextThread.interrupt();
						mreplyTextThread.join();
					} catch (InterruptedException e) {
					}
					mreplyTextThread = null;
				}
			}
			
			mmyJI.destroy();

			super.onDestroy();
			
			scount--;
			// When the last instance is destroyed, the whole process exits.
			if (scount == 0) {
				System.exit(0);
			}		

		}	
		
		@Override
		public void setTitle(CharSequence title) {
		   mtitle = title.toString();
		   // Invalidating makes onPrepareOptionsMenu run again and write mtitle into the custom
		   // title view.
		   this.invalidateOptionsMenu();
		}
		
		public class MyJavaInterface extends JavaInterface {
			
			@SuppressWarnings("deprecation")
			public MyJavaInterface(Activity activity) {
				super(activity);
			}

			@JavascriptInterface
			public void startReplyInputView(WebView view, String fid, String tid,
					String pid, String prefix, String callbackSuccessFun,
					String callbackErrorFun, String args) {
				// Page script calls this, and view work is posted with runOnUiThread. Example: the
				// same fid, tid and pid as the current post keeps the draft, while any difference
				// clears it. If mpageID is null, fid.equals gives false, so the draft clears.
				if (checkLogin()) {

					if (fid.equals(mpageID) && tid.equals(mtid) && pid.equals(mpid)) {
						mclear = false;
					} else {
						mclear = true;
					}

					mpageID = fid;
					mtid = tid;
					mpid = pid;

					mprefix = prefix;

					mcallbackSuccessFun = callbackSuccessFun;
					mcallbackErrorFun = callbackErrorFun;
					mcallbackArgs = args;

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The security key is checked again on the UI thread before the input
							// opens. Without it, only a toast shows.
							if (mcs.getSecurityKey() == null) {
								Toast.makeText(PostReplyActivity.this,
										R.string.unlogin_error, Toast.LENGTH_SHORT)
										.show();
							} else {
								if (mclear) {
									msrmiController.clear();
								}

								setReplyPrefix(mprefix);

								msrmiController.start();
							}
						}
					});
				}
			}
			
			@JavascriptInterface
			public void setPostInfo(WebView view, String[] args) {
				mpageID = args[0];
				mtid = args[1];
				mpid = args[2];
			}
			
			@JavascriptInterface
			public void loadDataCallback(WebView view, String url,String isTop) {	
				// The page calls this when its data has loaded, which ends the pull-to-refresh
				// animation.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mpullWebView.onRefreshComplete();
					}
				});
			}
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {

			boolean b;
			// The back key first goes back in web history, then lets the controller handle it, and
			// only then finishes the activity.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mh5WV.canGoBack()) {
					mh5WV.stopLoading();
					mh5WV.onPause();
					mh5WV.goBack();
					b = true;
				} else {
					if (msrmiController.backKeyDown()) {
						b = true;
					} else {						
						finish();
						b = super.onKeyDown(keyCode, event);
					}
				}
			} else {
				b = super.onKeyDown(keyCode, event);
			}

			return b;
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// Every touch gets normal dispatch first; the gesture detector's result is what gets
			// returned.
			super.dispatchTouchEvent(ev);
			return mgd.onTouchEvent(ev); // 手势动作分发处理；
		}	
		
		@Override
		protected void viewChangeFont() {
			
			// Sends the font setting into the page through its script function and reapplies the
			// title typeface.
			if (mcs.isFontCustom()) {
				mh5WV.loadUrl("javascript:wind.setFont(true)");
			} else {
				mh5WV.loadUrl("javascript:wind.setFont(false)");
			}
			
			mtitleTV.setTypeface(mtf);
		}	
		
		private void initWebView() {
			mh5WV.setWebViewClient(new MyWebViewClient());
			
			mh5WV.getSettings().setJavaScriptEnabled(true);
			mmyJI = new MyJavaInterface(this);
			
			// The bridge object is handed to the chrome client rather than added to the WebView
			// directly.
			mh5WV.setWebChromeClient(new JSWebChromeClient(mmyJI));
			
			mh5WV.setVerticalScrollBarEnabled(true);
			mh5WV.setHorizontalScrollBarEnabled(true);
			
			mh5WV.setDownloadListener(new WebViewDownloader(this));
		}
		
		private void loadHTML(boolean isAutoFresh) {		
			this.misAutoFresh = isAutoFresh;
			
			// If Utils.checkURL rejects murl, murl is treated as the name of a page in the bundled
			// asset folder, with ".html" appended.
			if (Utils.checkURL(PostReplyActivity.this, murl)) {
				mh5WV.loadUrl(murl);
			} else {
				String path = "file:///android_asset/phpwind-native-h5/" + murl
						+ ".html";
				mh5WV.loadUrl(path);
			}
		}
		
		private class MyWebViewClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links that Utils.openOutside does not take load in this same view and are
				// remembered in murl.
				if (Utils.openOutside(view, url)) {
					return true;
				}
				murl = url;
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {			
				// After every page load, the font setting is applied again and init runs with the
				// launch arguments, if there are any.
				if (mcs.isFontCustom()) {
					mh5WV.loadUrl("javascript:wind.setFont(true)");
				} else {
					mh5WV.loadUrl("javascript:wind.setFont(false)");
				}
				
				String params = buildParams();
				if (params != null) {	
					mh5WV.loadUrl("javascript:init(" + params + ")");
				}	
				
				if (!misAutoFresh) {
					mpullWebView.onRefreshComplete();
				}		
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				
				if (!misAutoFresh) {
					mpullWebView.onRefreshComplete();
				}
				
			}
		}
		
		private class PullToRefreshWebViewListener implements PullToRefreshBase.OnRefreshListener<WebView> {

			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				// Only a script reload is requested here; the animation ends when the page calls
				// loadDataCallback.
				String params = buildParams();
				if (params != null) {		        	
		        	mh5WV.loadUrl("javascript:reload(" + params + ")");
		        }
			}			
		}
		
		private void callbackSuccessJSReply() {
			// buildCallback may return null, and then no script runs.
			String url = JavaInterface.buildCallback(mcallbackSuccessFun, mcallbackArgs);
			if (mh5WV != null && url != null) {
				mh5WV.loadUrl(url);
			}
		}
		
		private void callbackErrorJSReply() {
			String url = JavaInterface.buildCallback(mcallbackErrorFun, mcallbackArgs);
			if (mh5WV != null && url != null) {
				mh5WV.loadUrl(url);
			}
		}
		
		private void freshH5() {		
			String params = buildParams();
			if (params != null) {	
				mh5WV.loadUrl("javascript:reload(" + params + ")");
			}	
		}
		
		/**
		 * Shows the waiting dialog, then starts a ReplyTextThread with the post ids, the text,
		 * null and the security key. mhandler receives the outcome.
		 */
		private void sendText() {

			mpd.setMessage(getResources().getString(
					R.string.replying_text_message));
			if (!mpd.isShowing()) {
				mpd.show();
			}

			StringBuilder text = new StringBuilder();
		
			if (msrmr.text.length() != 0) {
				text.append(msrmr.text);
			}				
			mreplyTextThread = new ReplyTextThread(mhandler, mpageID, mtid,
					mpid, text.toString(), null, mcs.getSecurityKey());
			mreplyTextThread.start();
		}
		
		private boolean checkPost(SimpleReplyMultiInputController.SimpleReplyMultiInputResult input) {

			boolean valid = false;

			// The input must be at least three characters long. msrmr holds the same object that
			// input assigned just before this call.
			if (msrmr.text.length() < 3) {
				Toast.makeText(PostReplyActivity.this,
						R.string.too_less_text, Toast.LENGTH_SHORT).show();
			} else {
				valid = true;
			}
			
			return valid;
		}
		
		private void setReplyPrefix(String replyPrefix) {
			msrmiController.setReplyHint(replyPrefix);
		}
		
		private String buildParams() {
			// Quotes each launch argument and joins them with commas. Example: {"5","12"} gives
			// '5','12' once the trailing comma is cut. A null or empty array gives null.
			String params = null;

			if (margs == null) {
				params = null;
			} else {
				StringBuilder sb = new StringBuilder();
				for (String str : margs) {
					sb.append("'").append(str).append("',");
				}
				// One argument "x" builds "'x'," with length 4, and cutting the last character
				// leaves 'x'.
				params = sb.length() > 1 ? sb.toString().substring(0,
						sb.length() - 1) : null;
			}	
			
			return params;
		}
		
		private class ReplyPostListener implements SimpleReplyMultiInputListener{
			
			@Override
			public void input(SimpleReplyMultiInputController.SimpleReplyMultiInputResult input) {
				// Without a security key, nothing is stored or sent. Text shorter than three
				// characters gets a hint here, so checkPost's own toast never fires on this path.
				if (mcs.getSecurityKey() == null) {
					Toast.makeText(PostReplyActivity.this,
							R.string.unlogin_error, Toast.LENGTH_SHORT)
							.show();
				} else {
					msrmr = input;				
					if (msrmr.text.length() < 3) {
						Toast.makeText(PostReplyActivity.this,
								R.string.post_null_hint,
								Toast.LENGTH_SHORT).show();
					} else {
						if (checkPost(msrmr)) {
							sendText();
						}
					}
				}
			}

			@Override
			public void changeFocus() {
				// Moves focus to the hidden null edit text and asks the input method to show the
				// keyboard for it.
				mnullET.setFocusable(true);		
				mnullET.setFocusableInTouchMode(true);
				mnullET.requestFocus();
				mnullET.requestFocusFromTouch();
				InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);					
			    input.showSoftInput(mnullET, 0);
			}

			@Override
			public void status(boolean status) {
				// status true means the input is active, so fling-to-close is turned off; false
				// turns it back on.
				if (status) {
					misFling = false;
				} else {
					misFling = true;
				}
			}
		}
		
		private class GestureListener extends GestureDetector.SimpleOnGestureListener {
			private int mmoveLen;

			public GestureListener() {
				Display display = getWindowManager().getDefaultDisplay();
				@SuppressWarnings("deprecation")
				int dw = display.getWidth();
				// The threshold is one third of the screen width. Example: 1080 px gives 360, so a
				// fling must move right by more than 360 px.
				mmoveLen = dw / 3;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				// Only the horizontal distance between the first and last points counts; speed and
				// vertical movement are ignored. Every fling is reported as handled.
				float x = e2.getX() - e1.getX();

				if (x > mmoveLen) { // 向右滑动结束主题浏览；
					if (misFling) {
						done();
					}
				}
				return true;
			}

			public boolean onTouchEvent(MotionEvent event) {
				return mgd.onTouchEvent(event);
			}

			public void done() {
				// Closes the page with RESULT_CANCELED and no data, the same as the back image in
				// the bar.
				setResult(RESULT_CANCELED, null);
				finish();
			}

		}
}
