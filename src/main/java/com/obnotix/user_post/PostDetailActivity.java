/*
 * Shows one post as an HTML page in a pull-to-refresh WebView. It loads either a checked URL or a
 * bundled asset page, and after each load it passes the intent's argument strings to the page's
 * init function. The page calls back through MyJavaInterface to set the page, thread and post ids,
 * the author uid, the collect state and the share info. A reply uploads its pictures one at a time
 * on worker threads, collecting attachment ids in mhandler, then sends the text with those ids. On
 * success it adds the reply to the page through addReplyToH5. The page's setPostInfo callback
 * should run before a reply, since replies and collect calls read the ids it sets.
 */
package com.obnotix.user_post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.obnotix.h5_activity.SharePopupWindow;
import com.obnotix.h5_activity.WebViewDownloader;
import com.obnotix.js_interface.JSWebChromeClient;
import com.obnotix.js_interface.JavaInterface;
import com.obnotix.js_interface.JavascriptInterface;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.server_interface.ReplyTextThread;
import com.obnotix.server_interface.SendPraiseThread;
import com.obnotix.server_interface.UploadPictureThread;
import com.obnotix.share_module.ShareUrlManager;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 帖子内容显示页面
 *
 */
public class PostDetailActivity extends UTActivity{
    /**
     * WebView taken from mpullWebView; every JavaScript call to the page goes through it.
     */
    private WebView mh5WV;
	private PullToRefreshWebView mpullWebView;
	private LinearLayout mrootLL;
	private EditText mnullET;
	private TextView mtitleTV;
	private ImageView mmoreIV;

	/**
	 * Argument strings from the intent; the first must parse as the thread id, and all of them are
	 * passed to init after each page load.
	 */
	private String[] margs;
	private ReplyMultiInputController mrmiController;
	private ConfigureService mcs;
	private String muid;
	private GestureDetector mgd;
	/**
	 * Latest reply input, set in ReplyPostListener.input before any upload, then read by
	 * sendPictures, sendText, appendReply and mhandler.
	 */
	private ReplyMultiInputController.ReplyMultiInputResult mrmr;
	/**
	 * mtid starts from margs[0]; setPostInfo later overwrites all three with the page's values,
	 * and all three are sent with a reply.
	 */
	private int mpageID,mtid,mpid;
	/**
	 * Attachment ids in upload order, cleared before each picture batch and handed to
	 * ReplyTextThread.
	 */
	private ArrayList<String> mpictureIDs;
	/**
	 * Worker threads are kept in fields so onDestroy can interrupt and join them.
	 */
	private Thread mreplyTextThread = null;
	private Thread mpictureUploadThread = null;
	private Thread mpraiseThread = null;
	/**
	 * One-based count of the picture being uploaded, shown in the progress dialog.
	 */
	private int muploadingPictureCount;
	/**
	 * Index into mrmr.picsList of the picture currently uploading.
	 */
	private	int msendPosition = 0;
	private HintWaittingDialog mpd;

	private String mtitle = "";
	private final int SHOWALL = 0;
	private final int SHOWHOST = 1;
	/**
	 * SHOWHOST makes reload calls pass muid; SHOWALL passes only the thread id.
	 */
	private int mshowStatus = SHOWALL;
	/**
	 * When false, onPageFinished and onReceivedError end the pull-to-refresh animation; loadHTML
	 * stores its argument here.
	 */
	private boolean misAutoFresh = true;
	private String murl;
	private SharePopupWindow msharePW;
	/**
	 * Share title and URL come from the page's sharePostToAPP and are given to the share popup
	 * each time the title is tapped.
	 */
	private String mshareTitle;
	private String mshareUrl;
	private PopupWindow mpopupWindow = null;
	
	/**
	 * Static count of live instances, raised in onCreate and lowered in onDestroy.
	 */
	private static int scount = 0;
	
	/**
	 * Set only by the page through setCollect; it picks the third popup item's label and the
	 * collectThread flag.
	 */
	private boolean misCollected = false;
	/**
	 * Created in initWebView; onDestroy calls destroy on it, so initWebView must have run.
	 */
	private MyJavaInterface mmyJI = null;
	
	/**
	 * margs must be present with a numeric first element, or parseInt throws and the activity
	 * fails to start.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.post_detail_page);

		Intent intent = getIntent();
		murl = intent.getStringExtra("html_file");
		margs = intent.getStringArrayExtra("html_args");
		
		mtid = Integer.parseInt(margs[0]);
		
		mcs = GlobalConfigure.getInstance().getConfigureService();
		
		mpictureIDs = new ArrayList<String>();
		
		mrootLL = (LinearLayout) this.findViewById(R.id.root_linearLayout);
		mrmiController = (ReplyMultiInputController) this.findViewById(R.id.reply_multi_input_controller);
		
		mrmiController.setLayoutListener(mrootLL);
		mrmiController.setResultListener(new ReplyPostListener());
		// 如果未登陆回复相关布局不显示
		String skey = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
		// Without a security key the reply bar is hidden; ReplyPostListener repeats the check
		// before sending.
		if(skey == null){
			mrmiController.setVisibility(View.GONE);
		}
		mnullET = (EditText) this.findViewById(R.id.null_editText);
		
		mpullWebView = (PullToRefreshWebView) findViewById(R.id.h5_webView);
		mpullWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mpullWebView.setOnRefreshListener(new PullToRefreshWebViewListener());
		mpullWebView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.pull_begin));
		mpullWebView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.pull_end));
		mpullWebView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.pull_refreshing));
		
		// mh5WV must be set here, before initWebView and loadHTML use it.
		mh5WV = mpullWebView.getRefreshableView();
		
		//设置webview
		initWebView();
		
		//创建等待对话框
		mpd = new HintWaittingDialog(this);
		
		// Must exist before onCreateOptionsMenu attaches it to the more icon.
		mmpmListener = new MorePopMenuListener();
		
		// True marks an automatic load, so finishing the page does not try to end a
		// pull-to-refresh.
		loadHTML(true);
		
		Toolbar actionbar = (Toolbar)this.findViewById(R.id.actionBar);
		this.setSupportActionBar(actionbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		// Detector used by dispatchTouchEvent for the swipe-to-close gesture.
		mgd = new GestureDetector(this, new GestureListener());
		//进一个Activity确实是加1，出的时候会少1
		scount ++;
	}
	
	/**
	 * Replaces the toolbar title with a custom view: tapping the bar scrolls the page to the top,
	 * the back icon cancels and finishes, the title opens the share popup, and the more icon opens
	 * the popup menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		ActionBar bar = this.getSupportActionBar();		
		bar.setHomeButtonEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		
		View customMenu = LayoutInflater.from(this).inflate(R.layout.post_detail_menu , null );
        customMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mh5WV.scrollTo(0, 0);
			}
        	
        });
        ImageView backIV = (ImageView) customMenu.findViewById(R.id.back_imageView);
        backIV.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, null);
	        	PostDetailActivity.this.finish();
			}
        	
        });
        mtitleTV = (TextView) customMenu.findViewById(R.id.title_textView);
        mtitleTV.setTypeface(mtf);
        mtitleTV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The popup is built on the first tap and reused afterwards.
				if ( mpopupWindow == null ){
					initPopupWindow();
				}
				mpopupWindow.setFocusable(true);
				mpopupWindow.setOutsideTouchable(true);
				// Share info is refreshed on every tap because the page may have changed it
				// through sharePostToAPP.
				msharePW.setShareInfo(mshareTitle, mshareUrl, "");
				int width = mtitleTV.getWidth();
				// An x offset of half the title width makes the popup's left edge start at the
				// title's centre.
				mpopupWindow.showAsDropDown(mtitleTV , width / 2, 2);
				msharePW.show();
			}
        });
        mmoreIV = (ImageView) customMenu.findViewById(R.id.more_imageView);
        mmoreIV.setOnClickListener(mmpmListener);
        
        ActionBar.LayoutParams  lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT ,ActionBar.LayoutParams.MATCH_PARENT );
        bar.setCustomView(customMenu, lp);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Runs after setTitle invalidates the menu, copying mtitle into the custom title view.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mtitleTV.setText(mtitle);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onStop() {
		if ( mpopupWindow != null && mpopupWindow.isShowing() ){
			mpopupWindow.dismiss();
		}
		super.onStop();
	}
	@Override
	protected void onRestart() {
		
		super.onRestart();
	}
	
	/**
	 * Each live worker thread is interrupted and then joined, which blocks until it ends; an
	 * InterruptedException during the join is ignored.
	 */
	@Override
	protected void onDestroy() {
		if( mpopupWindow != null && mpopupWindow.isShowing()){
			mpopupWindow.dismiss();
		}
		if ( mpictureUploadThread != null && mpictureUploadThread.isAlive() ){
			try{
				mpictureUploadThread.interrupt();
				mpictureUploadThread.join();
			}
			catch (InterruptedException ex){}
			
			mpictureUploadThread = null;
		}
		if ( mreplyTextThread != null && mreplyTextThread.isAlive() ){
			try{
				mreplyTextThread.interrupt();
				mreplyTextThread.join();
			}
			catch (InterruptedException ex){}
			
			mreplyTextThread = null;
		}
		if ( mpraiseThread != null && mpraiseThread.isAlive() ){
			try{
				mpraiseThread.interrupt();
				mpraiseThread.join();
			}
			catch (InterruptedException ex){}
			
			mpraiseThread = null;
		}
		mmyJI.destroy();
		super.onDestroy();
		// When the last instance is destroyed, the count reaches zero and the process is ended.
		scount --;
		if(scount == 0){
		    System.exit(0);
		}
	}
	
	/**
	 * Tells the page which font mode to use through wind.setFont and reapplies the typeface to the
	 * title.
	 */
	@Override
	protected void viewChangeFont(){
		if(mcs.isFontCustom()){
            mh5WV.loadUrl("javascript:wind.setFont(true)");
        }else{
        	mh5WV.loadUrl("javascript:wind.setFont(false)");
        }
		mtitleTV.setTypeface(mtf);
	}
	
	/**
	 * title must be non-null; invalidating the menu makes onPrepareOptionsMenu show the new text.
	 */
	public void setTitle(CharSequence title){
		mtitle = title.toString();
		this.invalidateOptionsMenu();
		
		return ;
	}
	
	/**
	 * Back is handled in order: first WebView history, then the reply controller if backKeyDown
	 * consumes it, otherwise finish.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event){
		boolean ret = true;
		
		if( keycode == KeyEvent.KEYCODE_BACK){
			if ( mh5WV.canGoBack() ){
				mh5WV.stopLoading();
				mh5WV.onPause();
				mh5WV.goBack();
				return ret;
			}
			if ( mrmiController.backKeyDown() ){
				return ret;
			}
			// After finish, control still falls through to super.onKeyDown.
			this.finish();
		}
		ret = super.onKeyDown(keycode, event);
		
		return ret;
	}
	
	/**
	 * Touches strictly inside the reply controller's screen bounds are dispatched normally. All
	 * other touches are dispatched and also fed to the gesture detector, whose result is returned.
	 * Example: with the controller at y 1600 and 200 high, a touch at y 1700 stays inside, while
	 * one at y 500 also reaches the detector.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		boolean ret = false;
		float px = ev.getX();
		float py = ev.getY();
		int[] location = new int[2];
		mrmiController.getLocationOnScreen(location);
		
		if ( px > location[0] && px < location[0] + mrmiController.getWidth() &&
			 py > location[1] && py < location[1] + mrmiController.getHeight() ){
			ret = super.dispatchTouchEvent(ev);
		}
		else{
			super.dispatchTouchEvent(ev);
			ret = mgd.onTouchEvent(ev);
		}
		
		return ret;
	}
	
	private void initWebView(){
		//支持javascript
		mh5WV.setWebViewClient(new MyWebViewClient());
		mh5WV.getSettings().setJavaScriptEnabled(true);
		mmyJI = new MyJavaInterface(this);
		mh5WV.setWebChromeClient(new JSWebChromeClient(mmyJI));
		mh5WV.setVerticalScrollBarEnabled(false);
		mh5WV.setDownloadListener(new WebViewDownloader(this));
	}
	
	/**
	 * With a 1080 by 1920 screen and a 120-high controller, the popup starts 540 wide and 1798
	 * high; setHeight then replaces the height with WRAP_CONTENT.
	 */
	private void initPopupWindow(){
		Display display = this.getWindowManager().getDefaultDisplay();
        int width = display.getWidth(); //屏幕宽度
        int height = display.getHeight(); //屏幕高度
        msharePW = new SharePopupWindow(this, new ShareUrlManager(this));
        int y = height - mrmiController.getHeight();
        mpopupWindow = new PopupWindow(msharePW, width / 2, y - 2 );
        //点击其他地方消失
        mpopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.popupmenu_background_color)));
        mpopupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * 加载主页
	 * isAutoFresh -- 是否是自动刷新
	 */
	private void loadHTML(boolean isAutoFresh){
		// A URL that Utils.checkURL accepts is loaded as is; any other value names a page in the
		// bundled asset folder, so "detail" loads the asset "detail.html".
		misAutoFresh = isAutoFresh;
		if ( Utils.checkURL(this, murl) ){
			mh5WV.loadUrl(murl);
		}
		else{
			String path = "file:///android_asset/phpwind-native-h5/" + murl + ".html";  
			mh5WV.loadUrl(path);
		}
		return ;
	}
	
	/**
	 * The result comes back to mhandler as a PraiseResult.
	 */
	private void sendPraise(){
		mpraiseThread = new SendPraiseThread(mhandler, mtid);
    	mpraiseThread.start();
	}
	
	// 转义后放入javascript单引号字符串
	private static String escapeJs(String s){
		if ( s == null ){
			return s;
		}
		return s.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Builds the same body as sendText, adds the user's id, nickname and avatar, the local picture
	 * paths and the current time, then shows the reply on the page through addReplyToH5.
	 */
	private void appendReply(){
		String content = "";
		if ( mrmr.text.length() != 0 ){
			content += mrmr.text;
		}
		
		// The share tag is built in full before it is appended, so an exception here, such as a
		// null link field, leaves content with the text only.
		try{
			if ( mrmr.link != null ){
				content += "[share=" + URLEncoder.encode(mrmr.link.linkUrl , "UTF-8") + "," +
						   URLEncoder.encode(mrmr.link.picUrl , "UTF-8") + "]" +
						   mrmr.link.title + "[/share]";
			}
		}
		catch (Exception ex){}
		
		ConfigureService cs = GlobalConfigure.getInstance().getConfigureService();
		String nickName = cs.getLoginUser();
		String uid = "" + cs.getLoginUserID();
		String url = cs.getUserPortraitUrl();
		String avatar = "";
		if ( url != null ){
			avatar = url;
		}
		StringBuilder builder = new StringBuilder("");
		// Paths are joined with pipes: [a.jpg, b.jpg] gives "a.jpg|b.jpg|", and the trailing pipe
		// is cut below.
		for ( String path : mrmr.picsList ){
			builder.append(path).append('|');
		}
		String attr = builder.toString();
		if ( attr.length() > 0 ){
			attr = attr.substring(0 , attr.length() - 1);
		}
		
		//调用H5的addReplyToH5接口显示回复
		java.util.Date d = new java.util.Date();
        // HH:mm time on the device clock at the moment the reply is shown.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("HH:mm");
        String post_time = format.format(d);
		mh5WV.loadUrl("javascript:addReplyToH5('" + uid + "' , '" + escapeJs(nickName) + "' , '" + 
		              escapeJs(avatar) + "' , '" + post_time + "' , '" + escapeJs(content) + "' , '" + escapeJs(attr) +"')");
		return ;
	}
	
	/**
	 * Uploads picsList[position] with the page id and security key. The progress text reads
	 * progress_1, the count, then progress_2, so the second picture shows "2". mhandler starts the
	 * next step.
	 */
	private void sendPictures(int position){
		++muploadingPictureCount;
		mpd.setMessage(getResources().getString(R.string.upload_picture_progress_1) +
			((Integer)muploadingPictureCount).toString() +
			getResources().getString(R.string.upload_picture_progress_2));
		if ( !mpd.isShowing() ) mpd.show();
		
		String picturePath = mrmr.picsList.get(position);
		mpictureUploadThread = new UploadPictureThread(mhandler, picturePath,
			((Integer)mpageID).toString(), mcs.getSecurityKey());
		mpictureUploadThread.start();
		return ;
	}
	
	/**
	 * Sends the text plus any share tag along with the collected picture ids; the result arrives
	 * in mhandler as a ResponseResult.
	 */
	private void sendText(){
		mpd.setMessage(getResources().getString(R.string.replying_text_message));
		if ( !mpd.isShowing() ) mpd.show();
		
		String text = "";
		if ( mrmr.text.length() != 0 ){
			text += mrmr.text;
		}
		
		try{
			if ( mrmr.link != null ){
				text += "[share=" + URLEncoder.encode(mrmr.link.linkUrl , "UTF-8") + "," +
						   URLEncoder.encode(mrmr.link.picUrl , "UTF-8") + "]" +
						   mrmr.link.title + "[/share]";
			}
		}
		catch (Exception ex){}
		
		mreplyTextThread = new ReplyTextThread(mhandler, "" + mpageID , 
			                          "" + mtid , "" + mpid, 
			                          text, mpictureIDs, mcs.getSecurityKey());
		mreplyTextThread.start();
		return ;
	}
	
	/**
	 * Picture and camera request codes go to the reply controller; any other code goes to the
	 * share popup if it has been created.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
			case ReplyMultiInputController.SELECTED_PIC_RESULT:
			mrmiController.pictureResult(data , resultCode);
			break;
			case ReplyMultiInputController.SELECTED_CAMERA_RESULT:
			mrmiController.cameraResult(data , resultCode);
			break;
			default:
			if ( msharePW != null ) msharePW.handleActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	/**
	 * Rejects a reply with no picture, no link and fewer than 3 characters: "ok" is refused, "yes"
	 * passes.
	 */
	private boolean checkPost(ReplyMultiInputController.ReplyMultiInputResult input)	{
		boolean ret = true;
		if ( mrmr.picsList.size() == 0 && mrmr.link == null && mrmr.text.length() < 3){
			Toast.makeText(PostDetailActivity.this, R.string.too_less_text, Toast.LENGTH_SHORT).show();
			ret = false;
		}		
		return ret;
	}
	
	//自定义JavaInterface
	public class MyJavaInterface extends JavaInterface{

		public MyJavaInterface(Activity activity){
			super(activity);
		}
		
		@JavascriptInterface
		public void sharePostToAPP(WebView view, String title, String url) {
			mshareTitle = title;
			mshareUrl = url;
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
				   mtitleTV.performClick();
				}
			});
		}
		
		@JavascriptInterface
		public void setPraise(WebView view){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mrmiController.setPraise();
				}
			});
		}
		
		@JavascriptInterface
		public void setCollect(WebView view, String isCollected){
			// Any value above zero means collected; a non-numeric string throws
			// NumberFormatException.
			int ic = Integer.parseInt(isCollected);
			if(ic > 0){
				misCollected = true;
			}else{
				misCollected = false;
			}
		}
		
	    @JavascriptInterface
	    public void setPostInfo(WebView view, String[] infos){
	    	mpageID = Integer.parseInt(infos[0]);
	    	mtid = Integer.parseInt(infos[1]);
	    	mpid = Integer.parseInt(infos[2]);
	    }
	    
	    @JavascriptInterface
	    public void setUidInfo(WebView view, String uid){
	    	// Used by the reload calls that show only the author's posts.
	    	muid = uid;
	    }
		
		@JavascriptInterface
		public void loadDataCallback(WebView view, final String index, final String result){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
			    	mpullWebView.onRefreshComplete();
				}				
			});
		}		
	}
	
	//回复发帖监听器
	private class ReplyPostListener implements ReplyMultiInputListener{
		@Override
		public void input(ReplyMultiInputController.ReplyMultiInputResult input) 
		{
			if(mcs.getSecurityKey() == null){
				Toast.makeText(PostDetailActivity.this, R.string.unlogin_error , Toast.LENGTH_SHORT).show();
			}
			else{
				mrmr = input;
				// Empty input gets its own hint, separate from the too-short message in checkPost.
				if ( mrmr.text.length() == 0 && mrmr.picsList.size() == 0 && mrmr.link == null ){
					Toast.makeText(PostDetailActivity.this, R.string.post_null_hint , Toast.LENGTH_SHORT).show();
				}
				else{
					if ( checkPost(mrmr) == true ){
						// Pictures go first. The counters reset so the chain starts at index 0,
						// and mhandler sends the text after the last upload.
						if ( mrmr.picsList.size() > 0 ){
							muploadingPictureCount = 0;
							mpictureIDs.clear();
							msendPosition = 0;
							sendPictures(msendPosition);
						}
						else{
							sendText();
						}
					}
				}
			}
		}

		@Override
		public void praise() {
			if ( mcs.getSecurityKey() == null ){
				Toast.makeText(PostDetailActivity.this, R.string.unlogin_error, Toast.LENGTH_SHORT).show();
			}
			else{
				sendPraise();
			}
		}

		@Override
		public void changeFocus() {
			//让空输入框获取焦点
			mnullET.setFocusable(true);
			mnullET.setFocusableInTouchMode(true);
			mnullET.requestFocus();
            mnullET.requestFocusFromTouch();
            
            //弹出软键盘
            InputMethodManager input = (InputMethodManager)PostDetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);  
            input.showSoftInput(mnullET, 0);			
		}
	}
	
	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (Utils.openOutside(view, url)) {
				return true;
			}
			murl = url;
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
	        if(mcs.isFontCustom()){
	            mh5WV.loadUrl("javascript:wind.setFont(true)");
	        }else{
	        	mh5WV.loadUrl("javascript:wind.setFont(false)");
	        }
	        
			// Arguments are quoted and comma-joined: {"12","3"} gives init('12','3'). An empty
			// array skips the trim and calls init().
			if(margs != null){
				String params = "";
				for( String arg: margs ){
					params += "'" + arg + "',";
				}
				if ( params.length() > 1 ){
					params = params.substring(0 , params.length() - 1);
				}
				mh5WV.loadUrl("javascript:init(" + params + ")");
				
				if ( misAutoFresh == false ){
					mpullWebView.onRefreshComplete();
				}
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errCode, String description, String failingUrl) {
			if ( misAutoFresh == false ){
		    	mpullWebView.onRefreshComplete();
			}
			return ;
		}
		
	}
	
	@SuppressWarnings("deprecation")
	private class GestureListener extends GestureDetector.SimpleOnGestureListener{
		   private int mmoveLen;
		   
		   public GestureListener(){
			    Display display = PostDetailActivity.this.getWindowManager().getDefaultDisplay();
		        int width = display.getWidth();
		        // A third of the screen width: on a 1080-wide screen, a fling must move more than
		        // 360 pixels to the right.
		        mmoveLen = width / 3;
		   }
		   
		   @Override
		   public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
			   if ( e1 != null && e2 != null ){
				   float dx = e2.getX() - e1.getX();
				   if ( dx > mmoveLen ){
					   done();
				   }
			   }
			   // The fling is always reported as consumed, whether or not it closed the page.
			   return true;
		   }
		   
		   public boolean onTouchEvent(MotionEvent ev){
			   return mgd.onTouchEvent(ev);
		   }
		   
		   public void done(){
			   setResult(RESULT_CANCELED, null);
			   PostDetailActivity.this.finish();			   
		   }
	}
	private MorePopMenuListener mmpmListener;
	/**
	 * A fresh menu is built on each tap, so its labels reflect the current mshowStatus and
	 * misCollected. Items are addressed by position: 0 switches the view and 2 collects, so the
	 * menu resource must keep that order.
	 */
	private class MorePopMenuListener implements View.OnClickListener{
		private PopupMenu pm;
		@Override
		public void onClick(View v) {
			pm = new PopupMenu(PostDetailActivity.this,mmoreIV , Gravity.BOTTOM|Gravity.RIGHT);
			pm.inflate(R.menu.post_detail_popup_menu);
			if ( mshowStatus == SHOWALL ){
				pm.getMenu().getItem(0).setTitle(R.string.post_show_host);
				pm.getMenu().getItem(0).setIcon(getResources().getDrawable(R.drawable.img_host_menu));
			}
			else{
				pm.getMenu().getItem(0).setTitle(R.string.post_show_all);
				pm.getMenu().getItem(0).setIcon(getResources().getDrawable(R.drawable.img_all_menu));
			}

			if(misCollected){
				pm.getMenu().getItem(2).setTitle(R.string.cancel_collection);
				pm.getMenu().getItem(2).setIcon(getResources().getDrawable(R.drawable.img_uncollect_menu));	
			}else{
				pm.getMenu().getItem(2).setTitle(R.string.collection);
				pm.getMenu().getItem(2).setIcon(getResources().getDrawable(R.drawable.img_collect_menu));	
			}
			
			//通过反射获取PopupMenu的私有成员mPopup -- MenuPopupHelper，
        	//再调用setForceShowIcon(true)使菜单显示图标。
			try {
                // Reads the menu's private helper to force icons; if the field is missing or of
                // another type, the exception is swallowed and the menu shows without icons.
                Field popup = pm.getClass().getDeclaredField("mPopup");
                popup.setAccessible(true);
                MenuPopupHelper mPopup = (MenuPopupHelper)popup.get(pm);
                mPopup.setForceShowIcon(true);                       
        	} catch (Exception e){
        		
        	}
			
			pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					int id = item.getItemId();
					// Switches between all posts and the author's posts by reloading the page's
					// list, then records the new mode.
					if ( id == R.id.show_type_menuItem ){
						if ( mshowStatus == SHOWALL ){
							mh5WV.loadUrl("javascript:reload(" + mtid + " , " + muid + ")");
							mshowStatus = SHOWHOST;
						}
						else{
							mh5WV.loadUrl("javascript:reload(" + mtid + " )");
							mshowStatus = SHOWALL;
						}
					}
					else if ( id == R.id.share_menuItem ){
						mtitleTV.performClick();
					} 
					else if ( id == R.id.collect_menuItem ){
						// Sends the opposite of the current state; misCollected itself changes
						// only when the page calls setCollect.
						if(misCollected){
							mh5WV.loadUrl("javascript:Service.collectThread( false , " + mpageID + " , " + mtid + " , null, null)");
						}else{
							mh5WV.loadUrl("javascript:Service.collectThread( true , " + mpageID + " , " + mtid + " , null, null)");
						}
					}
					return true;
				}
				
			});
			pm.show();
		}	
	}
	
	//下拉刷新监听器
	private class PullToRefreshWebViewListener implements PullToRefreshBase.OnRefreshListener<WebView>{
		@Override
		public void onRefresh(PullToRefreshBase<WebView> refreshView) {
			if ( mshowStatus == SHOWALL ){
				mh5WV.loadUrl("javascript:reload(" + mtid + " )");
			}
			else{
				mh5WV.loadUrl("javascript:reload(" + mtid + " , " + muid +")");
			}	
		}
	}
	
	/**
	 * Created on the main thread, so results from worker threads are handled there. Results are
	 * told apart by the exact class of msg.obj.
	 */
	private Handler mhandler = new Handler(){
		@Override
	    public void handleMessage(Message msg){
			super.handleMessage(msg);
			// Any other what value is an error whose arg1 holds a string resource id.
			if ( msg.what == HttpClientRequest.REQUEST_OK ){
				//成功返回消息
                if ( msg.obj.getClass().equals(UploadPictureThread.UploadPictureResult.class) ){
                	UploadPictureThread.UploadPictureResult upr = (UploadPictureThread.UploadPictureResult) msg.obj;
                	// With three pictures, the third success makes msendPosition 3, which is not
                	// below the size, so sendText runs.
                	if ( upr.isOK == true ){
                		mpictureIDs.add(upr.aid);
    					++msendPosition;
    					if ( mrmr.picsList.size() > msendPosition ){
    						sendPictures(msendPosition);
    					}
    					else{
    						sendText();
    					}
                	}
                	else{
                		// A failed upload stops the chain; ids already collected stay in
                		// mpictureIDs until the next batch clears them.
                		mpd.dismiss();
                		Toast.makeText(PostDetailActivity.this, upr.errMsg, 
                      		           Toast.LENGTH_SHORT).show();
                	}
                }
                else if( msg.obj.getClass().equals(ResponseResult.class) ){
                	// Result of the reply text; on success the reply is added to the page and the
                	// input bar is cleared and hidden.
                	mpd.dismiss();
                	ResponseResult rr = (ResponseResult) msg.obj;
                	if ( rr.isOK == true ){
                		Toast.makeText(PostDetailActivity.this, R.string.reply_ok, 
                			           Toast.LENGTH_SHORT).show();                		
                		appendReply();
                		mrmiController.clear();
						mrmiController.hideInputController();
                	}
                	else{
                		Toast.makeText(PostDetailActivity.this, rr.errMsg, 
               			               Toast.LENGTH_SHORT).show();
                	} 
                }
                else if( msg.obj.getClass().equals(SendPraiseThread.PraiseResult.class) ){
                	// A successful praise marks the praise state on the reply controller.
                	SendPraiseThread.PraiseResult pr = (SendPraiseThread.PraiseResult) msg.obj;
                	if( pr.isOK ){
                		mrmiController.setPraise();
                	}
                	else{
                	    Toast.makeText(PostDetailActivity.this, pr.errMsg, 
			                           Toast.LENGTH_SHORT).show();
                	}
                }
			}
			else{
				//出错消息
				Toast.makeText(PostDetailActivity.this, 
            		           getResources().getString(msg.arg1), 
            		           Toast.LENGTH_SHORT).show();
				// Errors can arrive when no dialog is open, as with a praise, so the dialog is
				// dismissed only if it is showing.
				if (mpd.isShowing() == true){
					mpd.dismiss();
			    }
			}
		
	    }
	};
}
