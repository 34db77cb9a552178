/*
 * Hosts the app's main screen: a six-page ViewPager holding four pull-to-refresh web pages, one
 * plain discovery web page and a last page that is either the IM message list or a login prompt,
 * plus a bottom tab bar, three trend sub-tabs in the action bar, a side drawer and a floating
 * write button. Pages are built in onCreate, but their local HTML assets mostly load only when
 * first selected. A per-page init flag tracks this, and onPageSelected, onPageFinished,
 * onReceivedError, the IM listener and freshPage all read or set it. The cached security key
 * stands for login state; onRestart compares it with the stored key and then rebuilds the drawer,
 * swaps the last page and reloads the topic and channel pages when the state changed. Page scripts
 * are driven through javascript: URLs (init, loadData, show, wind.setFont), and a pull-to-refresh
 * ends when the page calls back loadDataCallback.
 */
package com.obnotix;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.wukong.im.Conversation;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.obnotix.common_ui.CircleImageView;
import com.obnotix.common_ui.CommonViewLL;
import com.obnotix.common_ui.FloatPencilView;
import com.obnotix.common_ui.MainSlideMenu;
import com.obnotix.common_ui.UTActivity;
import com.obnotix.common_utils.CommonResultCode;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.LocationService;
import com.obnotix.common_utils.StorageService;
import com.obnotix.h5_activity.WebViewDownloader;
import com.obnotix.im.IMConversationListView;
import com.obnotix.im.MessageListView;
import com.obnotix.im.MessageStatusListener;
import com.obnotix.js_interface.JSWebChromeClient;
import com.obnotix.js_interface.JavaInterface;
import com.obnotix.js_interface.JavascriptInterface;
import com.obnotix.user_login.LoginActivity;
import com.obnotix.user_post.PostActivity;
import com.obnotix.user_private.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

/**
 * Each page index is used in parallel across mpageViews, mwebList, mwebInitList and mwebUrlList,
 * so the order in which onCreate adds pages must match the index constants.
 */
public class MainActivity extends UTActivity
{
	private MenuDrawer mmenuDrawer;

	private ViewPager mTabPager;
	private ImageView mtrendTabIV;
	private ImageView mchannelTabIV;
	private ImageView mdiscoveryTabIV;
	private ImageView mmessageTabIV;

	private ImageView mhotTabIV;
	private ImageView mnewsTabIV;
	private ImageView mtopicTabIV;

	private MainSlideMenu mslideMenu;
	private LinearLayout mrootLayout;
	private LinearLayout mtabLayout;
	private LinearLayout mtabLL;
	
	/**
	 * Page shown before the current selection; onPageSelected reads it to un-highlight the tab
	 * being left and only then overwrites it.
	 */
	private int mcurIndex = 0;
	/**
	 * Text colour for unselected tabs; mtitleColor is the highlight colour used for selected tab
	 * text and the sub-tab underline.
	 */
	private int mtitleUnColor;
	private int mtitleColor;

	private MessageListView mmessageView;
	private LoginView mloginView;

	private View mcustomMenu;
	private CircleImageView mloginRIV;
	private ImageView mwriteIV;
	private ImageView mdddIV;
	private MainJavaInterface mmji;
	private ConfigureService mcs;
	private StorageService mss;
	private LocationService mls;

	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on
	 * CommonResultCode.SETTING_RESULTCODE and ignores these.
	 */
	private final int INTENT_LOGIN = 0;
	private final int INTENT_WRITE = 1;	
	private WebViewDownloader mwvDownloader;
	/**
	 * Views handed to the pager in page order; index 5 is whichever of mmessageView or mloginView
	 * matches the login state.
	 */
	private ArrayList<View> mpageViews = new ArrayList<View>();
	private TabPagerAdapter mpagerAdapter;
	/**
	 * Web views for pages 0 to 4: PullToRefreshWebView wrappers at 0 to 3 and a bare WebView at 4,
	 * so callers cast by index. The message page has no entry.
	 */
	private ArrayList<View> mwebList;
	/**
	 * Asset URLs for pages 0 to 4; the message page has none.
	 */
	private ArrayList<String> mwebUrlList;
	/**
	 * Six flags, one per page, saying whether the page has been initialised or should not be
	 * reloaded; false makes onPageSelected load it.
	 */
	private ArrayList<Boolean> mwebInitList;
	/**
	 * Time in milliseconds of the last back press that showed the exit hint.
	 */
	private long mexitTime = 0;
	private MyOnPageChangeListener mpageChangeListener;
	private Timer mtimer;

	/**
	 * Pager tags: getItemPosition returns POSITION_NONE for CHANGETAG views so the pager
	 * re-creates them after notifyDataSetChanged, while NOCHANGETAG web pages keep their position.
	 */
	private final String NOCHANGETAG = "NOCHANGE";
	private final String CHANGETAG = "CHANGE";

	//页面下标
	private final int HOTINDEX = 0;
	private final int NEWINDEX = 1;
	private final int TOPICINDEX = 2;
	private final int CHANNELINDEX = 3;
	private final int DISCOVERYINDEX = 4;
	/**
	 * Also the slot that holds either the message list or the login prompt.
	 */
	private final int MESSAGEINDEX = 5;

	//当前状态
	private final int STATUS_LOGIN = 0;
	private final int STATUS_LOGOUT = 1;
	private final int STATUS_KEEP_LOGIN = 2;
	private final int STATUS_KEEP_LOGOUT = 3;
	/**
	 * Results of checkStatus, derived from the cached and the stored security keys.
	 */
	private final int STATUS_CHANGE_USER = 4;

	/**
	 * Cached security key; null means logged out. checkStatus replaces it with the stored value,
	 * so each restart compares against the previous one.
	 */
	private String msecurityKey = null;
	private NotificationManager mnm = null;

	private ImageView mmessageIndicator;
	private WebView mdiscoveryWV;
	private FloatPencilView mfpv;
	/**
	 * Set while the float pencil may be shown; onPause clears it so a delayed show posted less
	 * than 500 ms earlier does nothing.
	 */
	private boolean misRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The drawer must be attached first, because buildSlideMenu sets activity_main as the
		// drawer's content view and every findViewById below depends on that.
		mmenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.START, MenuDrawer.MENU_DRAG_CONTENT);
		buildSlideMenu();

		GlobalConfigure gc = GlobalConfigure.getInstance();

		mcs = gc.getConfigureService();
		mss = gc.getStorageService();

		// Captured once here; checkStatus later compares against it to detect login changes.
		msecurityKey = mcs.getSecurityKey();

		// Shared by every web view's chrome client in initWebView, so it must exist before the
		// pages are built.
		mmji = new MainJavaInterface(this);

		mtitleUnColor = getResources().getColor(R.color.actionbar_title_color);
		mtitleColor = getResources().getColor(R.color.blue_style);

		mrootLayout = (LinearLayout) findViewById(R.id.main_layout);
		mtabLayout = (LinearLayout) findViewById(R.id.tab_layout);
		mTabPager = (ViewPager) findViewById(R.id.tabpager);

		mtrendTabIV = (ImageView) findViewById(R.id.view_trend);
		mtrendTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_trend));
		((TextView)findViewById(R.id.text_trend)).setTextColor(mtitleColor);

		mchannelTabIV = (ImageView) findViewById(R.id.view_channel);
		mdiscoveryTabIV = (ImageView) findViewById(R.id.view_discovery);
		mmessageTabIV = (ImageView) findViewById(R.id.view_message);

		((LinearLayout) findViewById(R.id.trend_layout)).setOnClickListener(new MyOnClickListener(0));
		((LinearLayout) findViewById(R.id.channel_layout)).setOnClickListener(new MyOnClickListener(1));
		((LinearLayout) findViewById(R.id.discovery_layout)).setOnClickListener(new MyOnClickListener(2));
		((LinearLayout) findViewById(R.id.message_layout)).setOnClickListener(new MyOnClickListener(3));

		//用于显示消息提示
		mmessageIndicator = (ImageView)findViewById(R.id.message_hint_imageView);
		mmessageIndicator.setVisibility(View.INVISIBLE);

		//加载聊天模块
		View mdiscovery_view = LayoutInflater.from(this).inflate(R.layout.discovery_web_page, null);
		// The discovery page keeps its pager position across data changes.
		mdiscovery_view.setTag(NOCHANGETAG);

		mmessageView = new MessageListView(this);
		mmessageView.setListener(new IMMessageListener());
		// Both candidate occupants of page 5 are tagged CHANGE, so swapping them makes the pager
		// rebuild that slot.
		mmessageView.setTag(CHANGETAG);

		mloginView = new LoginView(this);
		mloginView.setTag(CHANGETAG);

		mwebList = new ArrayList<View>();
		mwebInitList = new ArrayList<Boolean>();
		// Added in index order so each flag sits at its page position.
		mwebInitList.add(HOTINDEX, false);
		mwebInitList.add(NEWINDEX, false);
		mwebInitList.add(TOPICINDEX, false);
		mwebInitList.add(CHANNELINDEX, false);
		mwebInitList.add(DISCOVERYINDEX, false);
		mwebInitList.add(MESSAGEINDEX, false);

		mwebUrlList = new ArrayList<String>();
		mwebUrlList.add("file:///android_asset/phpwind-native-h5/dynamic_hot.html");
		mwebUrlList.add("file:///android_asset/phpwind-native-h5/dynamic_new.html");
		mwebUrlList.add("file:///android_asset/phpwind-native-h5/dynamic_my.html");
		mwebUrlList.add("file:///android_asset/phpwind-native-h5/forumsCategory.html");
		mwebUrlList.add("file:///android_asset/phpwind-native-h5/find.html");

		mwvDownloader = new WebViewDownloader(this);

		// Built in index order so positions 0 to 3 of mwebList and mpageViews match the page
		// constants; isInit false defers loading to onPageSelected.
		buildPullWebView(mwebUrlList.get(0), HOTINDEX, false);
		buildPullWebView(mwebUrlList.get(1), NEWINDEX, false);
		buildPullWebView(mwebUrlList.get(2), TOPICINDEX, false);
		buildPullWebView(mwebUrlList.get(3), CHANNELINDEX, false);
		// The discovery page is a plain WebView inside its layout: the layout goes to the pager
		// and the WebView to mwebList at index 4.
		WebView wview = (WebView)mdiscovery_view.findViewById(R.id.discovery_web);
		initWebView(wview, DISCOVERYINDEX);
		mwebList.add(wview);
		mdiscoveryWV = wview;
		
		mpageViews.add(mdiscovery_view);

		// Which view fills page 5 at startup depends on whether a security key was stored.
		if (msecurityKey != null) 
		{
			mpageViews.add(mmessageView);
			if(gc.getFirstPage() == 4)
			{
				mmessageView.loginIM();
			}
		}
		else
			mpageViews.add(mloginView);

		mpagerAdapter = new TabPagerAdapter();
		mTabPager.setAdapter(mpagerAdapter);

		GlobalConfigure.getInstance().getBackThreadManager().start();

		mls = new LocationService(this);

		//float pencil
		mfpv = new FloatPencilView(this, mrootLayout);
		// Writing needs a login: without a security key the pencil opens LoginActivity, otherwise
		// PostActivity, both for a result.
		mfpv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (msecurityKey == null)
					{
						Intent login_intent = new Intent(MainActivity.this, LoginActivity.class);
						MainActivity.this.startActivityForResult(login_intent, INTENT_LOGIN);
					}
					else
					{
						Intent write_intent = new Intent(MainActivity.this, PostActivity.class);
						MainActivity.this.startActivityForResult(write_intent, INTENT_WRITE);
					}
				}
			});
		// Stays hidden until onResume or onPageSelected shows it after a delay.
		mfpv.hide();

		mnm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
		setSupportActionBar(actionbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		if (msecurityKey != null) 
		{
			mmessageView.loginIM();
		}
		
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		mcustomMenu = LayoutInflater.from(this).inflate(R.layout.main_menu, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		getSupportActionBar().setCustomView(mcustomMenu, lp);
		// Tapping the action bar scrolls the current web page back to its top; the message page
		// has no web view and is left alone.
		mcustomMenu.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					WebView wv = null;
					switch(mcurIndex)
					{
					case HOTINDEX:
					case NEWINDEX:
					case TOPICINDEX:
					case CHANNELINDEX:
						wv = ((PullToRefreshWebView)mwebList.get(mcurIndex)).getRefreshableView();
						break;
					case DISCOVERYINDEX:
						wv = (WebView)mwebList.get(mcurIndex);
						break;
					case MESSAGEINDEX:
					default:
						break;
					}
					if(wv != null)
					{
						wv.scrollTo(0, 0);
					}
				}
			});

		mpageChangeListener = new MyOnPageChangeListener();
		mTabPager.setOnPageChangeListener(mpageChangeListener);

		mtabLL = (LinearLayout)mcustomMenu.findViewById(R.id.tab_LinearLayout);

		mdddIV = (ImageView)mcustomMenu.findViewById(R.id.drawerindicator_imageView);

		mloginRIV = (CircleImageView)mcustomMenu.findViewById(R.id.login_imageView);
		mloginRIV.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (msecurityKey != null)
					{
					}
					// An open or opening drawer is closed; a closed or closing one is toggled
					// open.
					int state = mmenuDrawer.getDrawerState();
					if (state == MenuDrawer.STATE_OPEN || state == MenuDrawer.STATE_OPENING )
					{
						mmenuDrawer.closeMenu();
					}
					else if (state == MenuDrawer.STATE_CLOSED || state == MenuDrawer.STATE_CLOSING)
					{
						mmenuDrawer.toggleMenu();
					}
				}
			});
		
		ImageView drawerindicator_imageView = (ImageView)mcustomMenu.findViewById(R.id.drawerindicator_imageView);
		drawerindicator_imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The drawer indicator reuses the avatar's click handling.
					mloginRIV.performClick();
				}
			});
			
		mwriteIV = (ImageView)mcustomMenu.findViewById(R.id.write_imageView);
		mwriteIV.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (msecurityKey == null)
					{
						Intent login_intent = new Intent(MainActivity.this, LoginActivity.class);
						MainActivity.this.startActivityForResult(login_intent, INTENT_LOGIN);
					}
					else
					{
						Intent write_intent = new Intent(MainActivity.this, PostActivity.class);
						MainActivity.this.startActivityForResult(write_intent, INTENT_WRITE);
					}
				}
			});
			// Starts hidden; onPageSelected also sets it to GONE on the message page.
			mwriteIV.setVisibility(View.GONE);

		mhotTabIV = (ImageView)mcustomMenu.findViewById(R.id.tab_hot_imageView);
		mnewsTabIV = (ImageView)mcustomMenu.findViewById(R.id.tab_news_imageView);
		mtopicTabIV = (ImageView)mcustomMenu.findViewById(R.id.tab_topic_imageView);

		((RelativeLayout)mcustomMenu.findViewById(R.id.hot_RelativeLayout)).setOnClickListener(new TrendTabListener(HOTINDEX));
		((RelativeLayout)mcustomMenu.findViewById(R.id.news_RelativeLayout)).setOnClickListener(new TrendTabListener(NEWINDEX));
		((RelativeLayout)mcustomMenu.findViewById(R.id.topic_RelativeLayout)).setOnClickListener(new TrendTabListener(TOPICINDEX));

		// Page 0 is the default selection, so its sub-tab starts highlighted.
		mhotTabIV.setBackgroundColor(getResources().getColor(R.color.blue_style));
		((TextView)mcustomMenu.findViewById(R.id.tab_hot)).setTextColor(mtitleColor);

		// Loads the avatar about one second after creation; the Timer thread posts the work to the
		// UI thread because it touches views. onDestroy cancels the timer.
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						loadLoginPortrait();
					}
				});
			}
		};
		mtimer = new Timer();
		mtimer.schedule(task, 1000);

		// The first-page setting is 1-based: 1 to 6 map to pages 0 to 5 and anything else to page
		// 0. For example 5 selects page 4, the discovery page, while 0 or 7 select page 0.
		int index = GlobalConfigure.getInstance().getFirstPage();
		if(index > 6 || index < 1)
		{
			index = 0;
		}
		else
		{
			index = index - 1;
		}
		mTabPager.setCurrentItem(index);

		// The pager already sits at page 0, so selecting it fires no onPageSelected and the hot
		// page is loaded here instead. Its flag stays false, so onPageFinished still runs init().
		if(index == 0)
			((PullToRefreshWebView)mwebList.get(0)).getRefreshableView().loadUrl(mwebUrlList.get(HOTINDEX));

		// Handles a launch intent that carries a ConversationID extra.
		doIntent();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// Stored first because doIntent reads getIntent().
		setIntent(intent);

		if(doIntent())
		{
			// Jumps to the message page when the intent named a conversation.
			mTabPager.setCurrentItem(5);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mls.activate();
		// The float pencil appears 500 ms later on every page except the message page.
		if(mTabPager.getCurrentItem() != 5)
		{
			misRunning = true;
			Handler delayHandler = new Handler();	

			delayHandler.postDelayed(new Runnable()
				{
				@Override
				public void run() 
					{
						if(misRunning)
							mfpv.show();
					} 
				}, 500);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		misRunning = false;
		mfpv.hide();
		mls.deactivate();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// checkStatus must run first: it updates msecurityKey, which the later steps and the click
		// handlers read.
		int status = checkStatus();
		checkSlideMenu(status);
		checkIMView(status);
		freshPage(status);
		// The avatar is reloaded on every restart, whatever the status.
		loadLoginPortrait();
		if(status == STATUS_LOGOUT)
		{
			hideMessageIndicator();
		}
	}

	@Override
	protected void onDestroy()
	{
		mmessageView.closeMessageView();
		mls.close();
		mfpv.destory();
		mmji.destroy();
		mtimer.cancel();
		super.onDestroy();
	}

	/**
	 * Pushes the font setting into each initialised web page through wind.setFont(true|false),
	 * then into the native views. Pages whose flag is still false get the setting from
	 * onPageFinished when they load.
	 */
	@Override
	protected void viewChangeFont()
	{
		String s = "";
		if(mcs.isFontCustom())
			s = "true";
		else
			s = "false";
		if(mwebInitList.get(HOTINDEX) == true)
		{
			((PullToRefreshWebView)mwebList.get(HOTINDEX)).getRefreshableView().loadUrl("javascript:wind.setFont(" + s + ")");
		}
		if(mwebInitList.get(NEWINDEX) == true)
		{
			((PullToRefreshWebView)mwebList.get(NEWINDEX)).getRefreshableView().loadUrl("javascript:wind.setFont(" + s + ")");
		}
		if(mwebInitList.get(TOPICINDEX) == true)
		{
			((PullToRefreshWebView)mwebList.get(TOPICINDEX)).getRefreshableView().loadUrl("javascript:wind.setFont(" + s + ")");
		}
		if(mwebInitList.get(CHANNELINDEX) == true)
		{
			((PullToRefreshWebView)mwebList.get(CHANNELINDEX)).getRefreshableView().loadUrl("javascript:wind.setFont(" + s + ")");
		}
		if(mwebInitList.get(DISCOVERYINDEX) == true)
		{
			((WebView)mwebList.get(DISCOVERYINDEX)).loadUrl("javascript:wind.setFont(" + s + ")");
		}
		mpageChangeListener.setFont();
		mloginView.setFont();
		mslideMenu.freshFont();
		mmessageView.changeFont();
	}

	/**
	 * Returns true when the current intent carries a ConversationID extra. The notification whose
	 * id is the other party's open ID, cast to int, is cancelled, and an ID of 0 skips this. The
	 * intent is then passed to the message view with request code 0.
	 */
	private boolean doIntent()
	{
		boolean isTurn = false;
		Intent intent = getIntent();
		String id = intent.getStringExtra("ConversationID");
		if(id != null)
		{
			long otherID = mmessageView.getOtherOpenID(id);
			if(otherID != 0)
			{
				mnm.cancel((int)otherID);
			}
			mmessageView.result(0, intent);
			isTurn = true;
		}
		return isTurn;
	}

	/**
	 * Compares the stored key with the cached one: null to non-null is LOGIN, non-null to null is
	 * LOGOUT, both null is KEEP_LOGOUT, equal strings are KEEP_LOGIN and different strings are
	 * CHANGE_USER. The cache is then overwritten, so a second call with no new login returns
	 * KEEP_LOGIN or KEEP_LOGOUT.
	 */
	private int checkStatus()
	{
		int status = 0;
		String securityKey = mcs.getSecurityKey();
		if (securityKey == null && msecurityKey != null)
		{
			status = STATUS_LOGOUT;
		}
		else if (securityKey != null && msecurityKey == null)
		{
			status = STATUS_LOGIN;
		}
		else if(msecurityKey == null && securityKey == null)
		{
			status = STATUS_KEEP_LOGOUT;
		}
		else
		{
			if (msecurityKey.equals(securityKey))
			{
				status = STATUS_KEEP_LOGIN;
			}
			else
			{
				status = STATUS_CHANGE_USER;
			}
		}
		msecurityKey = securityKey;
		return status;
	}

	/**
	 * Rebuilds the drawer menu when login state changed, using the logged-in variant for LOGIN and
	 * CHANGE_USER, and refreshes its content whenever a user is logged in.
	 */
	private void checkSlideMenu(int status)
	{
		if (status == STATUS_LOGIN || 
			status == STATUS_LOGOUT || 
			status == STATUS_CHANGE_USER)
		{
			if (status == STATUS_LOGIN || 
				status == STATUS_CHANGE_USER)
				mslideMenu.showMenu(true);
			else
				mslideMenu.showMenu(false);
			// Re-sets the menu view after showMenu and keeps touch opening off, as buildSlideMenu
			// does.
			mmenuDrawer.setMenuView(mslideMenu);
			mmenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
		}
		if (status == STATUS_LOGIN || 
			status == STATUS_KEEP_LOGIN || 
			status == STATUS_CHANGE_USER)
		{
			mslideMenu.fresh();
		}
	}

	/**
	 * Keeps page 5 in step with login state. Removing the old view and appending the new one puts
	 * it back at index 5 because it is the last page, and the CHANGETAG on both views makes the
	 * pager replace the slot. A changed user only logs into IM again.
	 */
	private void checkIMView(int status)
	{
		if (status == STATUS_KEEP_LOGOUT || status == STATUS_KEEP_LOGIN)
		{
		}
		else if (status == STATUS_LOGIN)
		{
			// Swaps only when the slot still holds the other view.
			if (mpageViews.get(MESSAGEINDEX).getClass().equals(LoginView.class))
			{
				mpageViews.remove(mloginView);
				mpageViews.add(mmessageView);
				mmessageView.loginIM();
				mpagerAdapter.notifyDataSetChanged();
			}
		}
		else if (status == STATUS_LOGOUT)
		{
			if (mpageViews.get(MESSAGEINDEX).getClass().equals(MessageListView.class))
			{
				mmessageView.logoutIM();
				mpageViews.remove(mmessageView);
				mpageViews.add(mloginView);
				mpagerAdapter.notifyDataSetChanged();
			}
		}
		else 
		{
			mmessageView.loginIM();
			mpagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * On any login change the topic and channel pages are reloaded with their flags cleared, so
	 * onPageFinished runs init() again under the new login state.
	 */
	private void freshPage(int status)
	{
		if (status == STATUS_LOGIN || 
			status == STATUS_LOGOUT || 
			status == STATUS_CHANGE_USER)
		{
			mwebInitList.set(TOPICINDEX, false);
			((PullToRefreshWebView)mwebList.get(TOPICINDEX)).getRefreshableView().loadUrl(mwebUrlList.get(TOPICINDEX));
			mwebInitList.set(CHANNELINDEX, false);
			((PullToRefreshWebView)mwebList.get(CHANNELINDEX)).getRefreshableView().loadUrl(mwebUrlList.get(CHANNELINDEX));
		}
	}
	/**
	 * Bottom tab click handler; the trend tab always returns to the hot page rather than the last
	 * trend sub-tab selected.
	 */
	private class MyOnClickListener implements View.OnClickListener
	{
		private int index = 0;
		public MyOnClickListener(int tabIndex)
		{
			index = tabIndex;
		}

		public void onClick(View v)
		{
			if (index == 0)
			{
				mTabPager.setCurrentItem(HOTINDEX);
			}
			else
			{
				// bottom tabs after the first map to pages 3..5
				mTabPager.setCurrentItem(index + 2);
			}
		}
	}
	/**
	 * Action bar sub-tab handler; the tab number is used directly as the page index, 0 to 2.
	 */
	private class TrendTabListener implements View.OnClickListener
	{
		private int mtabNum;
		public TrendTabListener(int tabNum)
		{
			mtabNum = tabNum;
		}

		@Override
		public void onClick(View view)
		{
			mTabPager.setCurrentItem(mtabNum);
		}
	}

	/**
	 * Wraps a WebView in a pull-from-top refresh container, configures it through initWebView and
	 * appends it to both mwebList and mpageViews, so calls must come in page order.
	 */
	private void buildPullWebView(String url, int index, boolean isInit)
	{
		PullToRefreshWebView pview = new PullToRefreshWebView(this, PullToRefreshBase.Mode.PULL_FROM_START, PullToRefreshBase.AnimationStyle.FLIP);
		pview.setOnRefreshListener(new PullToRefreshWebViewListener(index));
		pview.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.pull_begin));
		pview.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.pull_end));
		pview.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.pull_refreshing));
		WebView wview = pview.getRefreshableView();
		initWebView(wview, index);
		mwebList.add(pview);

		pview.setTag(NOCHANGETAG);
		mpageViews.add(pview);
		if(isInit)
			wview.loadUrl(url);
	}

	/**
	 * Applies the settings shared by all pages: JavaScript, DOM storage, database and a 4 MB app
	 * cache (4*1024*1024 bytes) kept in the app cache directory, a client that knows its page
	 * index, the shared chrome client and the downloader.
	 */
	private void initWebView(WebView v, int index)
	{
		v.setWebViewClient(new MyWebViewClient(index));
		v.getSettings().setJavaScriptEnabled(true);
		v.setVerticalScrollBarEnabled(true);
		v.setHorizontalScrollBarEnabled(true);
		v.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		v.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		v.getSettings().setDomStorageEnabled(true);
		v.getSettings().setDatabaseEnabled(true);

		v.getSettings().setAppCacheEnabled(true);
		v.getSettings().setAppCacheMaxSize(4*1024*1024);
		v.getSettings().setAllowFileAccess(true);

		File cacheDir = getCacheDir();
		if(!cacheDir.exists())
		{
			cacheDir.mkdirs();
		}
		v.getSettings().setDatabasePath(cacheDir.getPath());
		v.getSettings().setAppCachePath(cacheDir.getPath());

		if(index == CHANNELINDEX)
		{
			v.setVerticalScrollBarEnabled(false);
		}

		v.setWebChromeClient(new JSWebChromeClient(mmji));
		v.setDownloadListener(mwvDownloader);
	}

	/**
	 * The drawer owns the activity content view. activity_main is set through it here with touch
	 * dragging off, so the menu is opened by the avatar and indicator taps rather than by swipes.
	 */
	private void buildSlideMenu()
	{
		mslideMenu = new MainSlideMenu(this);
		mmenuDrawer.setDropShadowEnabled(false);
		mmenuDrawer.setMenuView(mslideMenu);
		mmenuDrawer.setContentView(R.layout.activity_main);
		mmenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the conversation list's delete item by list position; other items fall through to
	 * the default handling.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getGroupId() == IMConversationListView.IMCONVERSATIONLISTVIEW_MENU_GROUP)
		{
			if (item.getItemId() == IMConversationListView.IMCONVERSATIONLISTVIEW_MENU_DELETE)
			{
				//delete conversation
				AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				mmessageView.deleteConversationMenuItem(menuInfo.position);
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Back first walks the current page's web history: pages 0 to 4 have web views (page 4 bare,
	 * the others wrapped) and page 5 has none. With no history, a first press shows a hint and a
	 * second within 2000 ms finishes. Example: presses at 10000 and 11500 ms exit; at 10000 and
	 * 12500 ms the second shows the hint again.
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event)
	{
		int tabID = mTabPager.getCurrentItem();
		WebView wv = null;
		if(tabID < mwebList.size())
		{
			if(tabID == 4)
			{
				wv = (WebView)mwebList.get(tabID);
			}
			else
			{
				wv = ((PullToRefreshWebView)mwebList.get(tabID)).getRefreshableView();
			}
		}
		if (keycode == KeyEvent.KEYCODE_BACK)
		{
			if (wv != null && wv.canGoBack()) 
			{
				wv.goBack();
				return true;
			}
			else
			{
				long curTime = System.currentTimeMillis();
				if(curTime - mexitTime > 2000)
				{
					Toast.makeText(this, R.string.exit_app_hint, Toast.LENGTH_SHORT).show();
					mexitTime = curTime;
					return true;
				}
				else
				{
					finish();
				}
			}
		}
		return super.onKeyDown(keycode, event);
	}

	/**
	 * Only the settings result matters here: if it left no security key, IM is logged out and the
	 * message page flag is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode)
		{	
		case CommonResultCode.SETTING_RESULTCODE:
			if (mcs.getSecurityKey() == null)
			{
				mmessageView.logoutIM();
				mwebInitList.set(MESSAGEINDEX, false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Action bar height in pixels from the theme's actionBarSize, or 100 when the attribute does
	 * not resolve.
	 */
	private int getActionBarHeight()
	{
		int actionBarHeight = 100;
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}

	/**
	 * Picks the avatar: the logged-out image without a key or login user, the decoded portrait
	 * file when it decodes, and the logged-in default when the path is empty, decoding returns
	 * null or it throws.
	 */
	private void loadLoginPortrait()
	{
		if(mloginRIV != null)
		{
			String loginUser = mcs.getLoginUser();
			if (msecurityKey != null && loginUser != null) 
			{
				UserInfo ui = mss.getUserInfo(loginUser);
				if (ui.userPortrait != null && !ui.userPortrait.isEmpty())
				{
					try
					{
						Bitmap portrait  = BitmapFactory.decodeFile(ui.userPortrait);
						if(portrait != null)
						{
							mloginRIV.setImageDrawable(new BitmapDrawable(getResources(), portrait));
						}
						else
						{
							mloginRIV.setImageResource(R.drawable.img_login);
						}
					}
					catch(Exception e)
					{
						mloginRIV.setImageResource(R.drawable.img_login);
					}
				}
				else
				{
					mloginRIV.setImageResource(R.drawable.img_login);
				}
			}
			else
			{
				mloginRIV.setImageResource(R.drawable.img_unlogin);
			}	
		}
	}

	private void showMessageIndicator()
	{
		mmessageIndicator.setVisibility(View.VISIBLE);
	}

	private void hideMessageIndicator()
	{
		mmessageIndicator.setVisibility(View.INVISIBLE);
	}

	/**
	 * Relays IM events: new or no messages toggle the tab badge, login success marks page 5
	 * initialised, a failure shows the reason, and a kickout clears the flag so the next visit to
	 * page 5 logs in again.
	 */
	private class IMMessageListener implements MessageStatusListener
	{
		public void hasNewMessage()
		{
			showMessageIndicator();
		}

		public void hasNoneMessage()
		{
			hideMessageIndicator();
		}

		public void loginResult(boolean isLogin, String reason)
		{
			if(isLogin)
			{
				if(mwebInitList.get(MESSAGEINDEX) == false)
					mwebInitList.set(MESSAGEINDEX, true);
			}
			else
			{
				Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.im_login_failed) + ":" + reason, Toast.LENGTH_LONG).show();
			}
		}

		public void kickout()
		{
			mwebInitList.set(MESSAGEINDEX, false);
		}

		public void notification(Conversation c)
		{
		}
	}

	/**
	 * Pages are the stored views themselves, so isViewFromObject is an identity check. destroyItem
	 * detaches a view without discarding it, and instantiateItem re-adds the same instance.
	 */
	private class TabPagerAdapter extends PagerAdapter
	{

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public int getCount()
		{
			return mpageViews.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager)container).removeView((View)object);
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			((ViewPager)container).addView(mpageViews.get(position));
			return mpageViews.get(position);
		}

		/**
		 * Makes the pager drop and re-create CHANGE-tagged views after notifyDataSetChanged; every
		 * page view must carry a String tag or this cast throws.
		 */
		@Override
		public int getItemPosition(Object object)
		{
			View v = (View)object;
			return ((String)v.getTag()).equals(CHANGETAG) ? 
				POSITION_NONE : super.getItemPosition(object);
		}
	}

	/**
	 * Per-page client; the page index picks which mwebList entry and init flag its callbacks
	 * touch.
	 */
	private class MyWebViewClient extends WebViewClient
	{
		private int index;
		public MyWebViewClient(int pageIndex)
		{
			index = pageIndex;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Uri uri = Uri.parse(url);
			if(isAppPage(uri))
			{
				view.loadUrl(url);
			}
			else if(!"file".equalsIgnoreCase(uri.getScheme()))
			{
				try
				{
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
				catch(ActivityNotFoundException e)
				{
				}
			}
			return true;
		}

		private boolean isAppPage(Uri uri)
		{
			String path = uri.getPath();
			return "file".equalsIgnoreCase(uri.getScheme())
				&& path != null
				&& path.startsWith("/android_asset/")
				&& !uri.getPathSegments().contains("..");
		}

		/**
		 * The discovery page gets the current location through init('...') after every load; the
		 * other pages get init() only on their first finished load, which also sets their flag.
		 * Every page then receives the current font setting.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			if(index == DISCOVERYINDEX)
			{
				LocationService.LocationInfo li = LocationService.getLocation();
				view.loadUrl("javascript:init('" + li.location + "')");
			}
			else
			{
				PullToRefreshWebView pv = (PullToRefreshWebView)mwebList.get(index);
				if(mwebInitList.get(index) == false)
				{
					pv.getRefreshableView().loadUrl("javascript:init()");
					mwebInitList.set(index, true);
				}
			}

			if(mcs.isFontCustom())
				view.loadUrl("javascript:wind.setFont(true)");
			else
				view.loadUrl("javascript:wind.setFont(false)");

			super.onPageFinished(view, url);
		}

		/**
		 * A failed load still marks pages 0 to 3 as initialised, so selecting the page again does
		 * not reload it; the discovery flag is left untouched. The error text is shown as a toast.
		 */
		@Override
		public void onReceivedError(WebView view, int errCode, String description, String failingUrl)
		{
			if(index != DISCOVERYINDEX)
			{
				if(mwebInitList.get(index) == false)
				{
					mwebInitList.set(index, true);
				}
			}
			Toast.makeText(MainActivity.this, description, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Pull-to-refresh asks the page script to fetch data through loadData with its page index as a
	 * quoted string, for example loadData('0') on the hot page; the page answers through
	 * MainJavaInterface.loadDataCallback, which ends the refresh.
	 */
	private class PullToRefreshWebViewListener implements PullToRefreshBase.OnRefreshListener<WebView>
	{
		private int index = 0;
		public PullToRefreshWebViewListener(int pageIndex)
		{
			index = pageIndex;
		}

		@Override
		public void onRefresh(PullToRefreshBase<WebView> refreshView)
		{
			refreshView.getRefreshableView().loadUrl("javascript:loadData('" + index + "')");
		}
	}

	/**
	 * Keeps tabs and lazy loading in step with the pager. Its views are looked up once in the
	 * constructor, so it must be created after the custom action bar view is inflated.
	 */
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
	{
		private TextView tabHot;
		private TextView tabNews;
		private TextView tabTopic;
		private TextView textTrend;
		private TextView textChannel;
		private TextView textDiscovery;
		private TextView textMessage;

		public MyOnPageChangeListener()
		{
			tabHot = (TextView)mcustomMenu.findViewById(R.id.tab_hot);
			tabNews = (TextView)mcustomMenu.findViewById(R.id.tab_news);
			tabTopic = (TextView)mcustomMenu.findViewById(R.id.tab_topic);

			textTrend = (TextView)findViewById(R.id.text_trend);
			textChannel = (TextView)findViewById(R.id.text_channel);
			textDiscovery = (TextView)findViewById(R.id.text_discovery);
			textMessage = (TextView)findViewById(R.id.text_message);

			setFont();
		}

		/**
		 * Applies the mtf typeface to all tab labels; viewChangeFont calls it again after a font
		 * change.
		 */
		public void setFont()
		{
			tabHot.setTypeface(mtf);
			tabNews.setTypeface(mtf);
			tabTopic.setTypeface(mtf);

			textTrend.setTypeface(mtf);
			textChannel.setTypeface(mtf);
			textDiscovery.setTypeface(mtf);
			textMessage.setTypeface(mtf);
		}

		/**
		 * Highlights one of the three trend sub-tabs: its underline and text take the highlight
		 * colour while the others lose the underline and get the plain colour. Any other index
		 * leaves them unchanged.
		 */
		private void setTrendTabStatus(int tabID)
		{
			if(tabID == HOTINDEX)
			{
				mhotTabIV.setBackgroundColor(mtitleColor);
				tabHot.setTextColor(mtitleColor);
				tabNews.setTextColor(mtitleUnColor);
				tabTopic.setTextColor(mtitleUnColor);
				mnewsTabIV.setBackgroundColor(Color.TRANSPARENT);
				mtopicTabIV.setBackgroundColor(Color.TRANSPARENT);
			}
			else if(tabID == NEWINDEX)
			{
				mnewsTabIV.setBackgroundColor(mtitleColor);
				tabHot.setTextColor(mtitleUnColor);
				tabNews.setTextColor(mtitleColor);
				tabTopic.setTextColor(mtitleUnColor);
				mhotTabIV.setBackgroundColor(Color.TRANSPARENT);
				mtopicTabIV.setBackgroundColor(Color.TRANSPARENT);
			}
			else if(tabID == TOPICINDEX)
			{
				mtopicTabIV.setBackgroundColor(mtitleColor);
				tabHot.setTextColor(mtitleUnColor);
				tabNews.setTextColor(mtitleUnColor);
				tabTopic.setTextColor(mtitleColor);
				mhotTabIV.setBackgroundColor(Color.TRANSPARENT);
				mnewsTabIV.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		/**
		 * Loads a page on first selection: page 4 loads and sets its flag at once, pages 0 to 3
		 * load and let onPageFinished set theirs, and page 5 starts the IM login when a key
		 * exists. It then toggles the float pencil and swaps the bottom tab highlight, using
		 * mcurIndex as the page being left.
		 */
		@Override
		public void onPageSelected(int position)
		{
			if (mwebInitList.get(position) == false)
			{
				if(position == DISCOVERYINDEX)
				{
					((WebView)mwebList.get(position)).loadUrl(mwebUrlList.get(position));
					mwebInitList.set(position, true);
				}
				else if(position == MESSAGEINDEX)
				{
					if(msecurityKey != null)
					{
						mmessageView.loginIM();
					}
				}
				else
				{
					((PullToRefreshWebView)mwebList.get(position)).getRefreshableView().loadUrl(mwebUrlList.get(position));
				}
			}

			// The pencil is hidden on the message page and shown 500 ms after any other page is
			// selected, unless onPause cleared misRunning in the meantime.
			if(position == MESSAGEINDEX)
			{
				mfpv.hide();
				mwriteIV.setVisibility(View.GONE);
			}
			else
			{
				misRunning = true;
				Handler delayHandler = new Handler();	

				delayHandler.postDelayed(new Runnable()
					{
					@Override
					public void run() 
						{
							if(misRunning)
								mfpv.show();
						} 
					}, 500);
			}
			// Only the previous page's bottom tab is reset, so moving between trend pages, for
			// example 0 to 2, keeps the trend tab highlighted and only changes the sub-tab; the
			// sub-tab strip is visible for pages 0 to 2 only.
			switch (position)
			{
			case HOTINDEX:
			case NEWINDEX:
			case TOPICINDEX:
				mtabLL.setVisibility(View.VISIBLE);
				mtrendTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_trend));
				textTrend.setTextColor(mtitleColor);
				if(mcurIndex == CHANNELINDEX)
				{
					mchannelTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_channel_unselected));
					textChannel.setTextColor(mtitleUnColor);
				}
				else if(mcurIndex == DISCOVERYINDEX)
				{
					mdiscoveryTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_discovery_unselected));
					textDiscovery.setTextColor(mtitleUnColor);
				}
				else if(mcurIndex == MESSAGEINDEX)
				{
					mmessageTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_message_unselected));
					textMessage.setTextColor(mtitleUnColor);
				}
				setTrendTabStatus(position);
				break;
			case CHANNELINDEX:
				mtabLL.setVisibility(View.INVISIBLE);
				mchannelTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_channel));
				textChannel.setTextColor(mtitleColor);
				if(mcurIndex == HOTINDEX || mcurIndex == NEWINDEX || mcurIndex == TOPICINDEX)
				{
					mtrendTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_trend_unselected));
					textTrend.setTextColor(mtitleUnColor);
				}
				else if(mcurIndex == DISCOVERYINDEX)
				{
					mdiscoveryTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_discovery_unselected));
					textDiscovery.setTextColor(mtitleUnColor);
				}
				else if(mcurIndex == MESSAGEINDEX)
				{
					mmessageTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_message_unselected));
					textMessage.setTextColor(mtitleUnColor);
				}
				break;
			case DISCOVERYINDEX:
				mtabLL.setVisibility(View.INVISIBLE);
				mdiscoveryTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_discovery));
				textDiscovery.setTextColor(mtitleColor);
				if(mcurIndex == HOTINDEX || mcurIndex == NEWINDEX || mcurIndex == TOPICINDEX)
				{
					mtrendTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_trend_unselected));
					textTrend.setTextColor(mtitleUnColor);
				}
				else if(mcurIndex == CHANNELINDEX)
				{
					mchannelTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_channel_unselected));
					textChannel.setTextColor(mtitleUnColor);
				}
				else if(mcurIndex == MESSAGEINDEX)
				{
					mmessageTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_message_unselected));
					textMessage.setTextColor(mtitleUnColor);
				}
				break;
			case MESSAGEINDEX:
				mtabLL.setVisibility(View.INVISIBLE);
				mmessageTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_message));
				textMessage.setTextColor(mtitleColor);
				if(mcurIndex == HOTINDEX || mcurIndex == NEWINDEX || mcurIndex == TOPICINDEX)
				{
					mtrendTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_trend_unselected));
					textTrend.setTextColor(mtitleUnColor);
				}
				else if(mcurIndex == CHANNELINDEX)
				{
					mchannelTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_channel_unselected));
					textChannel.setTextColor(mtitleUnColor);
				}
				else if(mcurIndex == DISCOVERYINDEX)
				{
					mdiscoveryTabIV.setImageDrawable(getResources().getDrawable(R.drawable.img_discovery_unselected));
					textDiscovery.setTextColor(mtitleUnColor);
				}
				break;
			default:break;
			}
			// Updated last so the switch above sees the page being left.
			mcurIndex = position;
		}
	}

	/**
	 * Fills page 5 while logged out; its button opens LoginActivity without a result, and
	 * onRestart swaps in the message list once a key is stored.
	 */
	private class LoginView extends CommonViewLL
	{
		private Button loginBn;
		private TextView hintTV;
		public LoginView(Activity context)
		{
			super(context);
		}

		@Override
		public void setFont()
		{
			mtf = GlobalConfigure.getInstance().getConfigureService().getFont();
			loginBn.setTypeface(mtf);
			hintTV.setTypeface(mtf);
		}

		@Override
		protected void initView()
		{
			LayoutInflater inflater = (LayoutInflater)mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.im_login_hint_view, this);
			loginBn = (Button)findViewById(R.id.login_button);
			loginBn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(MainActivity.this, LoginActivity.class);
						MainActivity.this.startActivity(intent);
					}
				});
			hintTV = (TextView)findViewById(R.id.hint_textView);
		}
	}
	
	/**
	 * Script bridge shared by all web views through their chrome client; loadDataCallback finishes
	 * a pull-to-refresh started by PullToRefreshWebViewListener.
	 */
	public class MainJavaInterface extends JavaInterface
	{
		public MainJavaInterface(Activity activity)
		{
			super(activity);
		}

		/**
		 * index is the string sent by loadData and must parse as an int from 0 to 3, because
		 * UIRunnable casts that mwebList entry to PullToRefreshWebView. A result of "0" means the
		 * data is ready; any other value only stops the spinner. The view work is posted to the UI
		 * thread.
		 */
		@JavascriptInterface
		public void loadDataCallback(WebView view, String index, String result)
		{
			int wvindex = Integer.parseInt(index);
			if(result.equals("0"))
			{
				runOnUiThread(new UIRunnable(wvindex, true));
			}
			else
			{
				runOnUiThread(new UIRunnable(wvindex, false));
			}
		}
		
		public class UIRunnable implements Runnable
		{
			private int index;
			private boolean isload;
			public UIRunnable(int pageIndex, boolean load)
			{
				index = pageIndex;
				isload = load;
			}
			
			@Override
			public void run()
			{
				// On success the page's show() runs before the refresh indicator is cleared.
				PullToRefreshWebView pv = (PullToRefreshWebView)mwebList.get(index);
				if(isload)
					pv.getRefreshableView().loadUrl("javascript:show()");
				pv.onRefreshComplete();
			}
		}
	}
}
