/*
 * Exposes app actions to pages shown in a WebView: a parsed call from the page is dispatched by
 * reflection to a public method of this class or a subclass. Each such method takes the WebView
 * first, then only String or String[] parameters. At construction the names of methods carrying
 * the JavascriptInterface annotation are collected for isValid, and a binding to
 * IMNotificationService is started whose Messenger later carries chat requests; destroy releases
 * that binding. The exposed methods read settings from GlobalConfigure, ConfigureService and
 * FaceMapLoader, or start activities with the html file, argument array and title as extras.
 */
package com.obnotix.js_interface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_ui.MultiPictureViewActivity;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.FaceMapLoader;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.IMNotificationService;
import com.obnotix.h5_activity.CommonH5Activity;
import com.obnotix.h5_activity.ForumPostActivity;
import com.obnotix.h5_activity.InnerH5Activity;
import com.obnotix.h5_activity.TopicPostActivity;
import com.obnotix.h5_activity.WapShareActivity;
import com.obnotix.user_login.LoginActivity;
import com.obnotix.user_post.PostActivity;
import com.obnotix.user_post.PostDetailActivity;
import com.obnotix.user_post.PostReplyActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Iterator;

public class JavaInterface {
	/**
	 * Hosting activity, used as the context for every intent, dialog, toast and the service
	 * binding.
	 */
	protected Activity mactivity;
	private GlobalConfigure mgc;
	private ConfigureService mcs;
	private FaceMapLoader mloader;

	public static final String HTMLFILE = "html_file";
	public static final String HTMLARGS = "html_args";
	public static final String PARAM_TITLE = "page_title";
	
	/**
	 * Holds names only, without parameter types, so overloads share one entry and a listed name
	 * says nothing about which argument lists exist.
	 */
	private HashSet<String> mvalidFuns;
	/**
	 * The service binding is asynchronous, so mservice stays null until onServiceConnected runs,
	 * even after the constructor returns.
	 */
	public JavaInterface(Activity activity) {
		mactivity = activity;
		mgc = GlobalConfigure.getInstance();
		mcs = GlobalConfigure.getInstance().getConfigureService();
		mloader = FaceMapLoader.getInstance();
		// getInterfaceClass is a virtual call made inside the constructor, so a subclass override
		// runs before that subclass's own field initializers and must not depend on them.
		initValidInterfaces(getInterfaceClass());
		mactivity.bindService(new Intent(mactivity, IMNotificationService.class), mscon, Context.BIND_AUTO_CREATE);
	}
	/**
	 * Pairs with the constructor's bindService; calling it a second time makes unbindService throw
	 * IllegalArgumentException because the connection is no longer registered.
	 */
	public void destroy() {
		mactivity.unbindService(mscon);
	}
	/**
	 * getMethods returns the public methods of the class and its superclasses, so a subclass also
	 * picks up the annotated methods declared here. A class name that cannot be loaded leaves the
	 * set empty, and then every isValid check is false.
	 */
	private void initValidInterfaces(String className) {
		mvalidFuns = new HashSet<String>();
		Class<?> targetClass;
		try {
			targetClass = Class.forName(className);
			Method[] methods = targetClass.getMethods();
			int lens = methods.length;
	        for(int i = 0; i < lens; i++){ 
	        	// This check works only because the annotation is kept at runtime.
	        	if(methods[i].isAnnotationPresent(JavascriptInterface.class)) {
	        		mvalidFuns.add(methods[i].getName());
	        	}
	        } 
		} catch (ClassNotFoundException e) {
		}		
	}
	public void printValidFunctions() {
		Iterator<String> itr = mvalidFuns.iterator();
		while(itr.hasNext())
		{
			System.out.println("TTTTTTTTTTTTTTTTTT   " + itr.next());
		}
	}
	protected String getInterfaceClass() {
		return getClass().getName();
	}
	/**
	 * Matches on the name alone, so a name found here can still fail in call when the argument
	 * count or types differ, and call then returns null.
	 */
	public boolean isValid(String functionName) {
		return mvalidFuns.contains(functionName);
	}
	/**
	 * Builds the exact reflective signature from the parsed arguments: the WebView first, then
	 * String[] for each array argument and String for every other. For example, func showPictures
	 * with args ["a|b","0"] looks up showPictures(WebView, String, String). The return value
	 * becomes text: "" for void or for a null String, the decimal form for int and long, and null
	 * for any other return type. Any failure is caught and gives null, whether a missing method, a
	 * mismatched argument list, or an exception thrown inside the target.
	 */
	public String call(WebView view, JavaInterfaceParser.JInterfaceInvoke invoke) {
		String result = null;
		try {
			 String name = invoke.functionName;
			 int argsCount = invoke.args.size();
			 if(argsCount > 0) {
				 // One slot more than the page's arguments, because every exposed method takes the
				 // WebView first.
				 Class<?>[] paramTypes = new Class[argsCount + 1];
				 Object[] paramObject = new Object[argsCount + 1];
				 paramTypes[0] = WebView.class;
				 paramObject[0] = view;
				 int i = 0;
				 for(i = 0; i < argsCount; i++) {	
					 
					 if(invoke.args.get(i).isArray) {  // array
						 paramTypes[i + 1] = String[].class;	
						 paramObject[i + 1] = invoke.args.get(i).params;
					 } else {  // string
						 paramTypes[i + 1] = String.class;	
						 paramObject[i + 1] = invoke.args.get(i).param;
					 }				
				 }	
				 // getMethod needs an exact parameter-type match and finds only public methods, so
				 // a method with any parameter type other than String or String[] is never reached
				 // this way.
				 Method method = JavaInterface.this.getClass().getMethod(name, paramTypes);
				 method.setAccessible(true);
				 Object callResult = method.invoke(JavaInterface.this, paramObject);
				 Type t = method.getReturnType();
				 if(t.equals(void.class)) 
					 result = "";
				 else if(t.equals(String.class)) 
					 result = callResult != null ? (String)callResult : "";
				 else if(t.equals(long.class)) 
					 result = Long.toString(((Long)callResult).longValue());
				 else if(t.equals(int.class)) 
					 result = Integer.toString(((Integer)callResult).intValue());  
			 } else {
				 // With no page arguments the WebView is the only parameter, as in
				 // getUID(WebView).
				 Class<?>[] paramTypes = new Class[1];
				 Object[] paramObject = new Object[1];
				 paramTypes[0] = WebView.class;
				 paramObject[0] = view;
				 Method method = JavaInterface.this.getClass().getMethod(name, paramTypes);
				 method.setAccessible(true);
				 Object callResult = method.invoke(JavaInterface.this, paramObject);	
				 Type t = method.getReturnType();
				 if(t.equals(void.class)) 
					 result = "";
				 else if(t.equals(String.class)) 
					 result = callResult != null ? (String)callResult : "";
				 else if(t.equals(long.class)) 
					 result = Long.toString(((Long)callResult).longValue());				 
				 else if(t.equals(int.class)) 
					 result = Integer.toString(((Integer)callResult).intValue());  
			 }
		} catch (Exception e) {
		}
		return result;			
	}
	@JavascriptInterface
	public void setTitle(WebView view, String title) {
		mactivity.setTitle(title);
	}
	@JavascriptInterface
	public String getWebSite(WebView view) {
		return mcs.getWebsiteURL();
	}
	@JavascriptInterface
	public String getPHPWindSite(WebView view) {
		return mgc.getPhpwindUrl();
	}
	@JavascriptInterface
	public int getFirstPage(WebView view) {
		return mgc.getFirstPage();
	}
	@JavascriptInterface
	public int getUID(WebView view) {
		return mcs.getLoginUserID();
	}
	@JavascriptInterface
	public String getSecurityKey(WebView view) {
		// A missing key is mapped to "", so the page gets an empty string and not the null that
		// call returns on failure.
		String key = mcs.getSecurityKey();
		return key != null ? key : "";
	}
	@JavascriptInterface
	public String getFaceFile(WebView view, String s) {
		return mloader.getFaceFile(s);
	}
	@JavascriptInterface
	public void showTip(WebView view, String info) {
		// call does not switch threads, so the toast is posted to the UI thread here.
		mactivity.runOnUiThread(new ShowTipRunnable(info));
	}
	@JavascriptInterface
	public void download(WebView view, String url) {
		// An ActivityNotFoundException from startActivity escapes through invoke and is caught in
		// call, which then yields null.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mactivity.startActivity(intent); 
	}
	
	@JavascriptInterface()
	public void openLoginActivity(WebView view){
		// Opens the login screen only when no security key is stored; unlike checkLogin, it
		// returns nothing to the page.
		String security = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
		if (security == null) {
			Intent intent = new Intent(mactivity, LoginActivity.class); 
			mactivity.startActivity(intent);			
		}
	}
	
	@JavascriptInterface()
	public void sharePostToAPP(WebView view, String title, String text){
		Intent mShareIntent = new Intent();
		mShareIntent.setAction(Intent.ACTION_SEND);
		mShareIntent.putExtra(Intent.EXTRA_TEXT, text);
		mShareIntent.setType("text/plain");
		mactivity.startActivity(Intent.createChooser(mShareIntent, title));
	}

	@JavascriptInterface()
	public void sharePicToAPP(WebView view, String title, String text){
		
	}
	
	protected boolean checkLogin() {
		// A null key counts as logged out: LoginActivity is started and false tells the caller to
		// skip its action. An empty key counts as logged in.
		String security = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
		if (security == null) {
			Intent intent = new Intent(mactivity, LoginActivity.class); 
			mactivity.startActivity(intent);
			return false;
		}
		return true;
	}
	
	@JavascriptInterface
	public void showPictures(WebView view, String urls, String startPos) {
		Intent mainIntent = new Intent(mactivity, MultiPictureViewActivity.class); 
		String url = urls;
		// urls is one string split on '|'; for example "a.jpg|b.jpg" with startPos "1" gives
		// picture_url_list {a.jpg, b.jpg} and show_position 1. A non-numeric startPos throws
		// NumberFormatException before any activity starts.
		String[] urlList = url.split("\\|");
		mainIntent.putExtra("show_position", Integer.parseInt(startPos));
		mainIntent.putExtra("picture_url_list", urlList);
		mactivity.startActivity(mainIntent); 
	}
	@JavascriptInterface
	public void openNewActivity(WebView view, String htmlFile, String[] args) {
		Intent mainIntent = new Intent(mactivity, CommonH5Activity.class); 
		mainIntent.putExtra(HTMLFILE, htmlFile);
		mainIntent.putExtra(HTMLARGS, args);
		mactivity.startActivity(mainIntent); 
	}
	@JavascriptInterface
	public void openInnerH5Activity(WebView view, String htmlFile, String[] args, String title) {
		Intent mainIntent = new Intent(mactivity, InnerH5Activity.class); 
		mainIntent.putExtra(HTMLFILE, htmlFile);
		mainIntent.putExtra(HTMLARGS, args);
		mainIntent.putExtra(PARAM_TITLE, title);
		mactivity.startActivity(mainIntent); 
	}
	@JavascriptInterface
	public void urlShareActivity(WebView view, String htmlFile, String[] args, String title) {
		Intent mainIntent = new Intent(mactivity, WapShareActivity.class); 
		mainIntent.putExtra(HTMLFILE, htmlFile);
		mainIntent.putExtra(HTMLARGS, args);
		mainIntent.putExtra(PARAM_TITLE, title);
		mactivity.startActivity(mainIntent); 
	}
	
	@JavascriptInterface
	public void openBrowser(WebView view, String url) {
		String guessURL = URLUtil.guessUrl(url);
		Uri uri = Uri.parse(guessURL);  
		Intent it = new Intent(Intent.ACTION_VIEW, uri);  
		mactivity.startActivity(it);  
	}
	
	@JavascriptInterface
	public void openForumActivity(WebView view, String htmlFile, 
			String[] args, String title, String forumId, String forumName) {
		Intent mainIntent = new Intent(mactivity, ForumPostActivity.class); 
		mainIntent.putExtra(HTMLFILE, htmlFile);
		mainIntent.putExtra(HTMLARGS, args);
		mainIntent.putExtra(PARAM_TITLE, title);
		mainIntent.putExtra("forum_id", forumId);
		mainIntent.putExtra("forum_name", forumName);
		mactivity.startActivity(mainIntent); 
	}
	@JavascriptInterface
	public void openTopicActivity(WebView view, String htmlFile, 
			String[] args, String title, String topic) {
		Intent mainIntent = new Intent(mactivity, TopicPostActivity.class); 
		mainIntent.putExtra(HTMLFILE, htmlFile);
		mainIntent.putExtra(HTMLARGS, args);
		mainIntent.putExtra(PARAM_TITLE, title);
		mainIntent.putExtra("topic", topic);
		mactivity.startActivity(mainIntent); 
	}
	
	@JavascriptInterface
	public void openPostDetailActivity(WebView view, String htmlFile, String[] args) {
		Intent mainIntent = new Intent(mactivity, PostDetailActivity.class); 
		mainIntent.putExtra(HTMLFILE, htmlFile);
		mainIntent.putExtra(HTMLARGS, args);
		mactivity.startActivity(mainIntent); 
	}	
	@JavascriptInterface
	public void openPostReplyActivity(WebView view, String htmlFile, String[] args) {
		Intent mainIntent = new Intent(mactivity, PostReplyActivity.class); 
		mainIntent.putExtra(HTMLFILE, htmlFile);
		mainIntent.putExtra(HTMLARGS, args);
		mactivity.startActivity(mainIntent); 
	}	
	@JavascriptInterface
	public void openConversationActivity(WebView view, String otherID, String otherName) {
		if(checkLogin()&&otherID != null){	
			long oid;
			String theName = "";
			try{
				oid = Long.parseLong(otherID);
			} catch(NumberFormatException e) {
				return;
			}
			if(otherName != null) {
				theName = otherName;
			}
			Message msg = Message.obtain();
			msg.what = IMNotificationService.MSG_START_CHAT;
			Bundle b = new Bundle();
			b.putString("nickName", theName);
			b.putLong("id", oid);
			msg.setData(b);    
			try {
				mservice.send(msg); 
			} catch(Exception e) {
				
			}					
		}
	}
	@JavascriptInterface()
	public void publishPost(WebView view){
		// If checkLogin fails it has already opened the login screen, so nothing more is done
		// here.
		if(checkLogin()) {
			Intent write_intent = new Intent(mactivity, PostActivity.class);	
			mactivity.startActivity(write_intent);
		}
	}
	// 页面给的回调: 名字须是函数名, 参数转义成JS字符串
	public static String buildCallback(String fun, String arg) {
		// Returns null for a null name or one not shaped like a dotted identifier: "app.onOk"
		// passes, "f();x" does not, and callers then load nothing. The argument is escaped and put
		// inside single quotes; a null arg becomes the text "null" through String.valueOf.
		if (fun == null || !fun.matches("[A-Za-z_$][\\w$.]*")) {
			return null;
		}
		return "javascript:" + fun + "('" + CommonH5Activity.escapeJsString(String.valueOf(arg)) + "')";
	}
	@JavascriptInterface()
	public void confirm(final WebView view, String title, String message, 
			final String okFun, final String cancelFun, final String args){
		View dialogView = LayoutInflater.from(mactivity).inflate(R.layout.alert_dialog_title, null);
	    TextView titleTV = (TextView) dialogView.findViewById(R.id.title_textView);
	    Typeface tf = GlobalConfigure.getInstance().getConfigureService().getFont();
	    titleTV.setTypeface(tf);
	    titleTV.setText(title);
		AlertDialog.Builder builder = new AlertDialog.Builder(mactivity);
		builder.setCustomTitle(dialogView);
		builder.setMessage(message);  
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){  
            public void onClick(DialogInterface dialog, int which) {  
        		String url = buildCallback(okFun, args);
        		if (url != null) view.loadUrl(url); 	
            }  
        });
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){  
            public void onClick(DialogInterface dialog, int which) {  
        		String url = buildCallback(cancelFun, args);
        		if (url != null) view.loadUrl(url); 	
            }  
        });
		AlertDialog dlg = builder.create();
		dlg.show();  
		
		// getButton and findViewById return these views only after show has built the dialog,
		// which is why the font is set here and not on the builder.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(tf);
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(tf);
		TextView messageTV = (TextView) dlg.findViewById(android.R.id.message);    
		// The platform message view may not be found, so it is styled only when present.
		if(messageTV!=null){    
			messageTV.setTypeface(tf);    
		}  		
	}
	/**
	 * Captures the text so the toast can be built later on the UI thread.
	 */
	private class ShowTipRunnable implements Runnable {
		private String message;
		public ShowTipRunnable(String m) {
			message = m;
		}
		@Override
		public void run() {
			Toast.makeText(mactivity, message, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Set and cleared by mscon as the service connects and disconnects.
	 */
	private Messenger mservice = null;
    /**
     * Field initializers run before the constructor body, so mscon already exists when bindService
     * receives it.
     */
    private ServiceConnection mscon = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                mservice = new Messenger(service);
            }

            public void onServiceDisconnected(ComponentName name) {
                mservice = null;
            }
     };
   
}
