/*
 * Runs a one-to-one chat screen. It loads a conversation's stored messages, shows them oldest
 * first in a list that sticks to the bottom, and sends text, face, image and voice input collected
 * by an IMInputController. onCreate wires things in a fixed order: services, views, the
 * conversation from the intent, then listeners; most later code assumes mConversation and
 * mListAdapter are already set. A MessageListener feeds this conversation's added and removed
 * messages into the adapter, and a local kickout broadcast closes the screen. When the other
 * party's ID equals the configured notifier ID, input is hidden and notifier messages are shown
 * and clickable; in other chats such messages are deleted. One AudioStatus object carries voice
 * playback state between the click listener and the play callback.
 */
package com.obnotix.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.audio.AudioMagician;
import com.alibaba.doraemon.audio.OnPlayListener;
import com.alibaba.doraemon.image.ImageMagician;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageBuilder;
import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.MessageService;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserService;
import com.obnotix.MainActivity;
import com.obnotix.R;
import com.obnotix.common_ui.GifView;
import com.obnotix.common_ui.PictureViewActivity;
import com.obnotix.common_ui.UTActivity;
import com.obnotix.common_utils.CacheService;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.FaceMapLoader;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.user_post.PostDetailActivity;
import com.obnotix.user_private.UserInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ChatActivity extends UTActivity {
	private ConfigureService mcs = null;
	private LocalBroadcastManager mLocalBroadcastManager;
	private MessageService mms;
	private ListView mListView;
	private String mLocalUrl;
	private EditText mnullET;
	private UserService mus;

	private TextMessageManager mtmm;

	private MessageBuilder mMessageBuilder;
	/**
	 * Static, so the audio and image helpers are fetched once and reused by later instances of
	 * this screen; the record parameters are set only on that first fetch.
	 */
	private static AudioMagician mAudioMagician = null;
	private static ImageMagician mImageMagician = null;
	private Conversation mConversation;
	private MessageListAdapter mListAdapter;

	private IMInputController minputController;

	private AudioPlayListener maudioPL = null;
	/**
	 * Messages whose asynchronous delete is still pending; clearNotifierMessage creates the list
	 * lazily and MessageDelete removes each entry once its delete succeeds.
	 */
	private List<Message> mdeleteMessageList = null;

	private TextView mtitleTV;

	private Drawable motherPortrait;

	private String motherNickname;

	private static final String TAG = ChatActivity.class.getSimpleName();
	/**
	 * Picture bubble bounds: onCreate sets the width to a quarter of the display width and the
	 * height to twice that; caculateRect fits images inside them.
	 */
	private int defaultWidth;
	private int defaultHeight;
	private MyMessageListener mmListener;
	/**
	 * Width and height in pixels requested from CacheService for the other party's avatar.
	 */
	private static final int mpwidth = 96;
	private Bitmap mhostPortrait;
	/**
	 * Playback state shared by the voice click listener, the play callback and onDestroy, which
	 * stops any running clip.
	 */
	private AudioStatus maudioStatus = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatting_page);

		mtmm = new TextMessageManager();

		mMessageBuilder = IMEngine.getIMService(MessageBuilder.class);
		if (mAudioMagician == null) {
			mAudioMagician = (AudioMagician) Doraemon
					.getArtifact("AUDIO");
			mAudioMagician.setRecordParams(8500, 3);
		}
		if (mImageMagician == null) {
			mImageMagician = (ImageMagician) Doraemon
					.getArtifact("IMAGE");
		}
		maudioPL = new AudioPlayListener();
		
		maudioStatus = new AudioStatus();

		// With a 1080-pixel-wide display this gives defaultWidth 270 and defaultHeight 540.
		Display display = getWindowManager().getDefaultDisplay();
		defaultWidth = display.getWidth() / 4;
		defaultHeight = defaultWidth * 2;
		
		mus = IMEngine.getIMService(UserService.class);
		mms = IMEngine.getIMService(MessageService.class);
		mcs = GlobalConfigure.getInstance().getConfigureService();

		// Runs after mcs is assigned, because loadPortrait reads the login user and security key
		// from it.
		mhostPortrait = loadPortrait();
		// initView must come before handleIntent: restoring the draft needs minputController, and
		// the message callback needs mListAdapter.
		initView();
		handleIntent();
		registerReceiver();

		// Relies on handleIntent having set mConversation from the intent; in the notifier's own
		// conversation the input controller is hidden, so nothing can be sent.
		long nid = mcs.getNotifierID();
		if (nid == mConversation.getOtherOpenId()) {
			minputController.setVisibility(View.GONE);
		}

		Toolbar actionbar = (Toolbar) this
				.findViewById(R.id.actionBar);
		this.setSupportActionBar(actionbar);
		this.getSupportActionBar().setDisplayShowTitleEnabled(false);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Replaces the default title with a custom view. mtitleTV is assigned only here, so
		// setConversationTitle and viewChangeFont depend on this method having run.
		ActionBar bar = getSupportActionBar();
		bar.setHomeButtonEnabled(false);
		bar.setDisplayShowCustomEnabled(true);

		View customMenu = LayoutInflater.from(this).inflate(
				R.layout.common_menu, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);

		bar.setCustomView(customMenu, lp);

		mtitleTV = (TextView) customMenu.findViewById(R.id.title_textView);
		mtitleTV.setTypeface(mtf);
		ImageView nextIV = (ImageView) customMenu
				.findViewById(R.id.back_imageView);
		nextIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		// The intent's nickname is shown right away; the notifier name or the user service result
		// below may replace it.
		motherNickname = getIntent().getStringExtra("nickName");
		if (motherNickname == null) {
			motherNickname = "";
		}
		setConversationTitle();

		if (mcs.getNotifierID() == mConversation.getOtherOpenId()) {
			motherNickname = mcs.getNotifierName();
			setConversationTitle();

			// The notifier's avatar is read from a local file stored under the "system_helper"
			// user info, not from the network.
			UserInfo ui = GlobalConfigure.getInstance().getStorageService()
					.getUserInfo("system_helper");
			if (ui != null) {
				if (ui.userPortrait != null && !ui.userPortrait.isEmpty()) {
					Bitmap bm = BitmapFactory.decodeFile(ui.userPortrait);
					if (bm != null) {
						motherPortrait = new BitmapDrawable(this.getResources(),
								bm);
						mListAdapter.notifyDataSetChanged();
					}
				}
			}
		} else {
			// Looks up the other party asynchronously. An empty nickname clears the title. A
			// cached avatar is shown at once; otherwise LoadUserIcon sets it when the download
			// finishes. Failures are ignored and leave the defaults.
			mus.getUser(new Callback<User>() {
				@Override
				public void onSuccess(User user) {
					if ((user.nickname() != null) && !user.nickname().isEmpty()) {
						motherNickname = user.nickname();
						setConversationTitle();
					} else {
						motherNickname = "";
						setConversationTitle();
					}

					String url = user.avatar();
					motherPortrait = CacheService.getInstance().getImage(url,
							mpwidth, mpwidth, new LoadUserIcon());
					if (motherPortrait != null) {
						mListAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onProgress(User user, int progress) {
				}

				@Override
				public void onException(String code, String reason) {
				}
			}, mConversation.getOtherOpenId());
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_BACK) {
			// The input controller can consume Back first, for example to close its own panel;
			// otherwise the key reaches the activity and onBackPressed ends in goBack.
			if (minputController.backKeyDown()) {
				return true;
			}
		}
		return super.onKeyDown(keycode, event);
	}

	@Override
	protected void viewChangeFont() {
		// Re-applies the current typeface to the title and redraws every row, so each holder's
		// setFont runs again.
		mtitleTV.setTypeface(mtf);
		mListAdapter.notifyDataSetChanged();
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alibaba.wukong.auth.KICKOUT");
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Unregistering first keeps mReceiver registered at most once if this runs again.
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
		mLocalBroadcastManager.registerReceiver(mReceiver, filter);
		// The listener is stored so onDestroy can remove the same instance from the message
		// service.
		mmListener = new MyMessageListener();
		mms.addMessageListener(mmListener);
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.listview);
		// Normal transcript mode together with stacking from the bottom keeps the newest message
		// at the bottom and follows it as rows are added.
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		mListView.setStackFromBottom(true);
		// mnullET is a hidden edit field that InputListener.changeFocus uses to pull up the soft
		// keyboard.
		mnullET = (EditText) findViewById(R.id.null_editText);
		mListAdapter = new MessageListAdapter();
		mListView.setAdapter(mListAdapter);

		minputController = (IMInputController) findViewById(R.id.im_input_controller);
		minputController.setResultListener(new InputListener());
		minputController.setAudioManager(mAudioMagician);
		LinearLayout rootLL = (LinearLayout) findViewById(R.id.root_linearLayout);
		// The root layout is passed so the controller can react to layout changes, such as the
		// keyboard opening.
		minputController.setLayoutListener(rootLL);
	}

	private void handleIntent() {
		mConversation = (Conversation) getIntent().getSerializableExtra(
				"conversation");
		if (mConversation != null) {
			// Syncs the conversation and clears its unread counter before loading, so the list
			// opened from here starts as read.
			mConversation.sync();
			if (mConversation.unreadMessageCount() > 0)
				mConversation.resetUnreadCount();

			recoverConversationDraftText();

			// A near-maximum limit asks for all earlier messages at once, with no paging.
			int sizeLimit = Integer.MAX_VALUE - 1;
			mConversation.listPreviousMessages(
					null, sizeLimit, new Callback<List<Message>>() {

						@Override
						public void onSuccess(List<Message> messages) {
							if (messages != null && messages.size() > 0) {
								// Messages are sorted by createdAt, oldest first, so
								// onBindViewHolder can compare each row with the previous one to
								// decide whether to show a timestamp.
								Collections.sort(messages,
										new Comparator<Message>() {
											@Override
											public int compare(Message lhs,
													Message rhs) {
												return Long.compare(lhs.createdAt(),
														rhs.createdAt());
											}
										});
								long otherID = mConversation.getOtherOpenId();
								long notifierID = mcs.getNotifierID();
								// Notifier messages are removed only in other chats; in the
								// notifier chat they stay and are shown in full.
								if (notifierID != otherID) {
									clearNotifierMessage(messages);
								}
								// An empty or null result leaves the list unchanged; a failure is
								// only logged.
								mListAdapter.setItems(messages, true);
							}
						}

						@Override
						public void onProgress(List<Message> messages,
								int progress) {
						}

						@Override
						public void onException(String code, String reason) {
							Log.e(TAG, "获取会话消息失败！错误码：" + code + "，原因：" + reason);
						}
					});
		}
	}

	// Notifier messages outside the notifier conversation are deleted and dropped from the list.
	private void clearNotifierMessage(List<Message> messages) {
		Iterator<Message> it = messages.iterator();
		while (it.hasNext()) {
			Message msg = it.next();
			if (msg.messageContent().type() == 1) {
				String text = ((MessageContent.TextContent) msg
						.messageContent()).text();
				// Only plain text messages (content type 1) can carry a notifier payload;
				// parserType reads that type from the text.
				int type = mtmm.parserType(text);

				if (NotifierMessage.isNotifierMessage(type)) {
					if (mdeleteMessageList == null) {
						mdeleteMessageList = new ArrayList<Message>();
					}
					mdeleteMessageList.add(msg);
					msg.delete(new MessageDelete(msg));
					// The message leaves the displayed list at once, while the stored copy is
					// deleted asynchronously.
					it.remove();
				}
			}
		}
	}

	private String buildDurationText(long duration) {
		// duration / 1000 is integer division on a long, so 75500 ms gives 75. Any result under
		// one second is raised to 1.
		int second = (int) Math.ceil(duration / 1000);
		if (second < 1) {
			second = 1;
		}
		// min holds the leftover seconds and sec the whole minutes. For 75 seconds min is 15 and
		// sec is 1, giving "1'15\" "; for 9 seconds only "9\" " is built.
		int min = second % 60;
		int sec = second / 60;
		StringBuilder sb = new StringBuilder(10);
		if (sec == 0) {
			sb.append(min).append("\" ");
		} else {
			sb.append(sec).append("'").append(min).append("\" ");
		}

		return sb.toString();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.alibaba.wukong.auth.KICKOUT".equals(action)) {
				handleKickOutEvent();
			}
		}
	};

	/**
	 * After a kickout the screen can only be closed: confirming the dialog finishes the activity.
	 */
	private void handleKickOutEvent() {
		IMUtil.showAlertDialog(ChatActivity.this,
				getResources().getString(R.string.message_kickout_hint),
				new IMUtil.DialogCallback() {
					@Override
					public void onPositive() {
						finish();
					}
				});
	}

	private void goBack() {
		// Goes back through MainActivity, passing this conversation's ID, and clears the
		// conversation list's stored message ID for the other party before finishing.
		Intent intent = new Intent(ChatActivity.this, MainActivity.class);
		intent.putExtra("ConversationID", mConversation.conversationId());
		startActivity(intent);
		IMConversationListView.removeMessageID(mConversation.getOtherOpenId());
		finish();
	}

	private void handleConversationChanged(Conversation conversation) {
		if (conversation.conversationId() != null
				&& conversation.conversationId().equals(
						mConversation.conversationId())) {
			// Only an update for the same conversation ID replaces the held object, so draft and
			// send calls afterwards use the newer instance.
			mConversation = conversation;

			if (Math.abs(mListAdapter.getCount()
					- mListView.getLastVisiblePosition()) < 3) {
				// scroll to last position if existing conversation view is
				// shown and the distance to last message is less than 3
				mListView
						.smoothScrollToPosition(mListView.getLastVisiblePosition() + 1);
			}
		}
	}

	private void setConversationTitle() {
		// Only conversations of type 1 get the other party's nickname as title; any other type
		// leaves the title unchanged.
		if (mConversation.type() == 1) {
			mtitleTV.setText(motherNickname);
		}
	}

	private void send(Message message) {
		// Sending clears the input field and the stored draft, so a sent text is not offered again
		// as a draft.
		minputController.clear();
		if (mConversation != null
				&& !TextUtils.isEmpty(mConversation.draftMessage())) {
			mConversation.updateDraftMessage("");
		}

		if ((message.messageContent().type() == 2)
				|| (message.messageContent().type() == 3)) {
			// Images (type 2) and voice (type 3) start with a local file path; it is copied into a
			// final local variable so each callback uses its own path even if another send changes
			// mLocalUrl first.
			mLocalUrl = ((MessageContent.MediaContent) message
					.messageContent()).url();
		}

		final String localUrl = mLocalUrl;
		message.sendTo(mConversation, new Callback<Message>() {
			@Override
			public void onSuccess(Message msg) {
				// On success the list scrolls to the last row. A sent image's local file is
				// deleted, and the audio helper maps a sent voice clip's local path to its remote
				// URL. Errors in this cleanup are only printed, and the list is redrawn either
				// way.
				mListView.setSelection(mListAdapter.getCount() - 1);
				try {
					if (msg.messageContent().type() == 2) {
						deleteBitmap(localUrl);
						String url = ((MessageContent.ImageContent) msg
								.messageContent()).url();
						localUrl.equals(url);
					} else if (msg.messageContent().type() == 3) {
						mAudioMagician
								.update2RemoteUrl(
										localUrl,
										((MessageContent.MediaContent) msg
												.messageContent()).url());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mListAdapter.notifyDataSetChanged();
			}

			@Override
			public void onProgress(Message msg, int progress) {
			}

			@Override
			public void onException(String code, String reason) {
				// A failed send shows the reason in a toast; the message stays in the list, and
				// its row offers a resend once its status is OFFLINE.
				Log.e(TAG, "消息发送失败！code=" + code + " reason=" + reason);
				Toast.makeText(
						ChatActivity.this,
						getResources().getString(R.string.message_send_failed)
								+ ":" + reason, Toast.LENGTH_SHORT).show();
				mListAdapter.notifyDataSetChanged();
			}
		});
	}

	private void recoverConversationDraftText() {
		if (mConversation != null
				&& !TextUtils.isEmpty(mConversation.draftMessage())) {
			minputController.setInputText(mConversation.draftMessage());
		}
	}

	private void storeConversationDraftText() {
		String draft = minputController.getInputText();
		// A draft made only of whitespace is stored as empty. The draft is written only when it
		// differs from the one already stored.
		if (draft.trim().length() <= 0) {
			draft = "";
		}

		if (mConversation != null && !draft.equals(mConversation.draftMessage())) {
			mConversation.updateDraftMessage(draft);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops a clip that is still playing so playback does not outlive the screen, then saves
		// the draft and detaches the receiver and message listener.
		if (maudioStatus.isRunning && maudioStatus.playUrl != null) {
			mAudioMagician.stop(maudioStatus.playUrl);
		}

		storeConversationDraftText();
		if (mReceiver != null && mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mReceiver);
		}
		mms.removeMessageListener(mmListener);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is forwarded to the input controller.
		minputController.onActivityResult(requestCode, resultCode, data);
	}

	private void deleteBitmap(String filePath) {
		File f = new File(filePath);
		if (f.exists()) {
			f.delete();
		}
	}

	private Bitmap loadPortrait() {
		// The own avatar is loaded only when a security key exists, taken as a sign of login;
		// otherwise null makes rows use the default login image.
		String securityKey = mcs.getSecurityKey();
		String loginUser = mcs.getLoginUser();
		if (securityKey != null) {
			UserInfo ui = GlobalConfigure.getInstance().getStorageService()
					.getUserInfo(loginUser);
			if ((ui.userPortrait != null) && !ui.userPortrait.isEmpty())
				return BitmapFactory.decodeFile(ui.userPortrait);
		}
		return null;
	}

	/**
	 * Scales a drawable to the size from caculateRect by rescaling its bitmap; it assumes the
	 * drawable is a BitmapDrawable.
	 */
	private Drawable resizeDrawable(Drawable d) {
		int width = d.getIntrinsicWidth();
		int height = d.getIntrinsicHeight();
		Rect r = caculateRect(width, height);
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		Bitmap rb = Bitmap.createScaledBitmap(b, r.width(), r.height(), false);
		return new BitmapDrawable(getResources(), rb);
	}

	private Bitmap resizeBitmap(Bitmap b) {
		int width = b.getWidth();
		int height = b.getHeight();
		Rect r = caculateRect(width, height);
		Matrix m = new Matrix();
		// Separate scale factors are chosen so the result gets exactly the width and height from
		// caculateRect.
		float scaleW = (float) r.width() / width;
		float scaleH = (float) r.height() / height;
		m.postScale(scaleW, scaleH);
		return Bitmap.createBitmap(b, 0, 0, width, height, m, false);
	}

	private Rect caculateRect(int width, int height) {
		Rect r = new Rect();
		r.top = 0;
		r.left = 0;
		// Wide images (width more than half the height) are fitted to defaultWidth, the others to
		// defaultHeight. With 270x540 bounds, an 800x600 image becomes 270x202 and a 200x800 image
		// becomes 135x540.
		if (width > height / 2) {
			r.right = defaultWidth;
			r.bottom = (int) ((float) defaultWidth * height / width);
		} else {
			r.bottom = defaultHeight;
			r.right = (int) ((float) defaultHeight * width / height);
		}
		return r;
	}

	private class LoadUserIcon implements CacheService.CacheServiceCallBack {
		@Override
		public void loadImageCallBack(String imgUrl, Drawable drawable) {
			motherPortrait = drawable;
			mListAdapter.notifyDataSetChanged();
		}
	}

	private class MessageListAdapter extends
			ListAdapter<Message> implements CacheService.CacheServiceCallBack {
		public final static int DIRECTION_OTHER = 0;
		public final static int DIRECTION_ME = 1;
		/**
		 * Maps an image URL to the holder waiting for it, so loadImageCallBack can put a
		 * downloaded picture into the right row; a later row with the same URL replaces the
		 * earlier entry.
		 */
		private HashMap<String, MessageViewHolder> mimgMap;
		private int minTXWidth;
		private int maxTXWidth;

		public MessageListAdapter() {
			super(ChatActivity.this, R.layout.chatlist_itemlayout_right,
					R.layout.chatlist_itemlayout_left);
			mimgMap = new HashMap<String, MessageViewHolder>();
			// Voice bubbles are at least minTXWidth wide; maxTXWidth is the larger of a dimension
			// resource and three quarters of the screen width, which is 810 pixels on a
			// 1080-pixel-wide display.
			minTXWidth = (int) getResources().getDimension(
					R.dimen.xbig_view_width);
			maxTXWidth = (int) getResources().getDimension(
					R.dimen.xxxxbig_view_width);

			WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
			int width = manager.getDefaultDisplay().getWidth() / 4 * 3;
			if (width > maxTXWidth) {
				maxTXWidth = width;
			}
		}

		@Override
		public int getItemViewType(int position) {
			Message message = this.getItem(position);
			String openID = GlobalConfigure.getInstance().getConfigureService()
					.getIMOpenId();
			// Compares the sender with the IM open ID parsed as a long; a null open ID puts every
			// message in the second type.
			return (openID != null && message.senderId() == Long
					.parseLong(openID)) ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public ViewHolder onCreateViewHolder(View convertView) {

			// Holders are cached in the view's tag, so a recycled view skips the lookups below and
			// keeps its fonts.
			MessageViewHolder viewHolder = (MessageViewHolder) convertView
					.getTag();
			if (viewHolder == null) {
				viewHolder = new MessageViewHolder();
				viewHolder.ivUserIcon = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				viewHolder.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				viewHolder.tvNickName = ((TextView) convertView
						.findViewById(R.id.tv_username));
				viewHolder.tvContent = (TextView) convertView
						.findViewById(R.id.tv_chatcontent);
				viewHolder.gvLL = (LinearLayout) convertView
						.findViewById(R.id.face_layout);
				viewHolder.gvContent = (GifView) convertView
						.findViewById(R.id.face_gifView);
				viewHolder.ivSendFail = (ImageView) convertView
						.findViewById(R.id.tv_sendFail);
				viewHolder.imContent = (ImageView) convertView
						.findViewById(R.id.iv_imgcontent);
				viewHolder.pbSendStatus = (ProgressBar) convertView
						.findViewById(R.id.pb_sending);
				convertView.setTag(viewHolder);
				viewHolder.setFont();
			}
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, final Message theMessage,
				Message theprevMessage) {
			MessageViewHolder holder = (MessageViewHolder) viewHolder;
			holder.setFont();
			holder.setID(theMessage.messageId());
			String openID = mcs.getIMOpenId();
			// DIRECTION_ME picks the own avatar and login name; DIRECTION_OTHER picks the other
			// party's avatar and nickname, falling back to the helper or login image.
			final int direction = (openID != null && theMessage.senderId() == Long
					.parseLong(openID)) ? DIRECTION_ME : DIRECTION_OTHER;

			if (direction == DIRECTION_ME) {
				if (mhostPortrait != null) {
					holder.ivUserIcon.setImageBitmap(mhostPortrait);
				} else {
					holder.ivUserIcon.setImageResource(R.drawable.img_login);
				}
				holder.tvNickName.setText(mcs.getLoginUser());
			} else {
				if (motherPortrait != null) {
					holder.ivUserIcon.setImageDrawable(motherPortrait);
				} else {
					if (mConversation.getOtherOpenId() == mcs.getNotifierID()) {
						holder.ivUserIcon
								.setImageResource(R.drawable.img_helper_default);
					} else {
						holder.ivUserIcon.setImageResource(R.drawable.img_login);
					}
				}
				holder.tvNickName.setText(motherNickname);
			}
			holder.ivUserIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			// The first row always shows its time. Later rows show it only when more than 60000 ms
			// passed since the previous message, so messages 59 s apart share one stamp. INVISIBLE
			// keeps the row height the same.
			if (theprevMessage == null) {
				holder.tvSendTime.setVisibility(View.VISIBLE);
				SimpleDateFormat sfd = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				holder.tvSendTime.setText(sfd.format(new Date(theMessage
						.createdAt())));
			} else {
				if (theMessage.createdAt() - theprevMessage.createdAt() > 1000 * 60) {
					holder.tvSendTime.setVisibility(View.VISIBLE);
					SimpleDateFormat sfd = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					holder.tvSendTime.setText(sfd.format(new Date(theMessage
							.createdAt())));
				} else {
					holder.tvSendTime.setVisibility(View.INVISIBLE);
				}
			}

			if (theMessage.messageContent().type() == 1) {
				String text = ((MessageContent.TextContent) theMessage
						.messageContent()).text();
				TextMessageManager.TMResult tmResult = mtmm.parser(text);
				// Notifier payloads show their own text only in the notifier chat; anywhere else
				// the row shows the invalid-message string.
				if (NotifierMessage.isNotifierMessage(tmResult.type)) {
					String content;
					if (mConversation.getOtherOpenId() == mcs.getNotifierID()) {
						content = ((NotifierMessage.NMContent) tmResult.content).content;
					} else {
						content = getResources().getString(
								R.string.im_message_invalid);
					}
					holder.tvContent.setText(content);
					formatText(holder, 0);
				} else if (tmResult.type == 6) {
					String path = FaceMapLoader.getInstance()
							.getFaceAssetFile((String) tmResult.content);
					if (path != null) {
						holder.gvContent.setGif(path, true);
						holder.gvContent.play();
						formatText(holder, 1);
					} else {
						holder.tvContent.setText((String) tmResult.content);
						formatText(holder, 0);
					}
				} else {
					String content = (String) tmResult.content;
					holder.tvContent.setText(content);
					formatText(holder, 0);
				}
				// Removes any voice icon left from an earlier voice message that used this
				// recycled holder.
				holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						0, 0);
			} else if (theMessage.messageContent().type() == 2) {
				holder.tvContent.setVisibility(View.GONE);
				holder.gvContent.stop();
				holder.gvLL.setVisibility(View.GONE);
				holder.imContent.setVisibility(View.VISIBLE);
				holder.imContent.setImageResource(android.R.color.transparent);
				String url = ((MessageContent.ImageContent) theMessage
						.messageContent()).url();
				// A placeholder is shown first. A network URL is loaded through CacheService; a
				// cache hit is drawn at once and removed from mimgMap, a miss waits for
				// loadImageCallBack. A path that is not a network URL is decoded as a local file.
				holder.imContent.setImageDrawable(resizeDrawable(getResources()
						.getDrawable(R.drawable.img_unload_picture)));
				if (URLUtil.isNetworkUrl(url)) {
					mimgMap.put(url, holder);
					Drawable d = CacheService.getInstance().getImage(url,
							defaultWidth, defaultHeight, this);
					if (d != null) {
						holder.imContent.setImageDrawable(resizeDrawable(d));
						mimgMap.remove(url);
					}
				} else {
					Bitmap bm = BitmapFactory.decodeFile(url);
					if (bm != null) {
						holder.imContent.setImageBitmap(resizeBitmap(bm));
					}
				}
			} else if (theMessage.messageContent().type() == 3) {
				long duration = ((MessageContent.AudioContent) theMessage
						.messageContent()).duration();
				String dt = buildDurationText(duration);
				// The bubble grows 1 pixel per 50 ms of audio, so a 10 s clip adds 200 pixels to
				// minTXWidth, up to maxTXWidth.
				int tcLen = minTXWidth + (int) (duration / 50);
				if (tcLen > maxTXWidth) {
					tcLen = maxTXWidth;
				}

				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.width = tcLen;

				holder.tvContent.setLayoutParams(lp);
				// Own clips are left-aligned with the play icon on the right; received clips
				// mirror this. AudioPlayListener swaps the icon on the same side.
				if (openID != null && theMessage.senderId() == Long.parseLong(openID)) {
					holder.tvContent.setText(dt);
					holder.tvContent.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 
							R.drawable.img_voice_start, 0);
				} else {
					holder.tvContent.setText(dt);
					holder.tvContent.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
					holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_voice_start,
							0, 0, 0);
				}
				formatText(holder, 2);
			} else {
				holder.tvContent.setText(R.string.chat_unsupport_message);
				formatText(holder, 0);
			}

			// Listeners are set again on every bind, so a recycled view never keeps a previous
			// message's handlers.
			holder.tvContent.setOnClickListener(new AudioTextMessageClickListener(
					theMessage, holder, direction));
			holder.imContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (theMessage.messageContent().type() == 2) {
						Intent intent = new Intent(ChatActivity.this,
								PictureViewActivity.class);
						intent.putExtra(
								PictureViewActivity.PARAM_PICTURE_URL,
								((MessageContent.ImageContent) theMessage
										.messageContent()).url());
						startActivity(intent);
					}

				}
			});

			// OFFLINE shows the failure icon, which asks for confirmation and then sends the same
			// message again; SENDING shows the progress bar; any other status hides both.
			if (theMessage.status() == Message.MessageStatus.OFFLINE) {
				holder.ivSendFail.setVisibility(View.VISIBLE);
				holder.pbSendStatus.setVisibility(View.GONE);
				holder.ivSendFail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IMUtil.showAlertDialog(
								ChatActivity.this,
								getResources().getString(
										R.string.resend_messsage),
								new IMUtil.DialogCallback() {
									@Override
									public void onPositive() {
										send(theMessage);
									}
								});
					}
				});
			} else if (theMessage.status() == Message.MessageStatus.SENDING) {
				holder.ivSendFail.setVisibility(View.GONE);
				holder.pbSendStatus.setVisibility(View.VISIBLE);
			} else {
				holder.ivSendFail.setVisibility(View.GONE);
				holder.pbSendStatus.setVisibility(View.GONE);
			}
		}

		private void formatText(MessageViewHolder holder, int type) {
			holder.imContent.setVisibility(View.GONE);
			// Mode 0 (plain text) resets the width to wrap content, which undoes a fixed
			// voice-bubble width left on a recycled holder. Mode 1 shows the GIF face. Any other
			// mode (voice) keeps the width that was just set.
			if (type == 0) {
				holder.tvContent.setVisibility(View.VISIBLE);
				holder.gvLL.setVisibility(View.GONE);
				holder.gvContent.stop();
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				holder.tvContent.setLayoutParams(lp);
				holder.tvContent.setMaxWidth(maxTXWidth);
				holder.tvContent.setGravity(Gravity.CENTER_VERTICAL
						| Gravity.LEFT);
			} else if (type == 1) {
				holder.tvContent.setVisibility(View.GONE);
				holder.gvLL.setVisibility(View.VISIBLE);
			} else {
				holder.tvContent.setVisibility(View.VISIBLE);
				holder.gvContent.stop();
				holder.gvLL.setVisibility(View.GONE);
			}
		}

		@SuppressWarnings("unused")
		private void readMessage(Message message) {
			message.read();
		}

		@Override
		public void loadImageCallBack(String url, Drawable drawable) {
			// Ignores URLs that have no waiting holder or a null drawable; an entry is removed
			// only after its picture is set.
			MessageViewHolder holder = mimgMap.get(url);
			if (holder != null && drawable != null) {
				holder.imContent.setImageDrawable(resizeDrawable(drawable));
				mimgMap.remove(url);
			}
		}

		private class AudioTextMessageClickListener implements
				View.OnClickListener {
			private Message atMessage;
			private MessageViewHolder audioHolder;
			private int audioDirection;

			public AudioTextMessageClickListener(Message message,
					MessageViewHolder holder, int direction) {
				this.atMessage = message;
				this.audioHolder = holder;
				this.audioDirection = direction;
			}

			@Override
			public void onClick(View v) {
				if (atMessage.messageContent().type() == 3) {
                    // If a clip is playing, it is stopped first. Tapping the message that is
                    // playing only stops it; tapping another one then starts that one.
                    if (maudioStatus.isRunning && maudioStatus.playUrl != null) {
                        mAudioMagician.stop(maudioStatus.playUrl);
                        if (atMessage.messageId() == maudioStatus.messageID) {
                            return;
                        }
                    }
					MessageContent.AudioContent messageContent = (MessageContent.AudioContent) atMessage
							.messageContent();
					maudioStatus.playUrl = messageContent.url();
					maudioStatus.direction = audioDirection;
					maudioStatus.holder = audioHolder;

					// The message ID is stored so the play callback can check whether the holder
					// still shows this message.
					maudioStatus.messageID = atMessage.messageId();

					mAudioMagician.play(maudioStatus.playUrl, maudioPL);

				} else if (atMessage.messageContent().type() == 1) {
					// Text taps work only in the notifier chat, and only notifier types 2 and 3
					// open PostDetailActivity with the payload's URL and arguments.
					if (mConversation.getOtherOpenId() == mcs.getNotifierID()) {
						String text = ((MessageContent.TextContent) atMessage
								.messageContent()).text();
						TextMessageManager.TMResult result = mtmm.parser(text);
						if (NotifierMessage.isNotifierMessage(result.type)) {
							NotifierMessage.NMContent nm = ((NotifierMessage.NMContent) result.content);
							if ((result.type == 2)
									|| (result.type == 3)) {
								String url = nm.url;
								ArrayList<String> argsList = nm.argsList;
								Intent intent = new Intent(ChatActivity.this,
										PostDetailActivity.class);
								intent.putExtra("html_file", url);
								// With a one-slot array, an empty argsList gives an array that
								// holds a single null; a longer list gives a new array of its
								// size.
								String[] args = argsList.toArray(new String[1]);
								intent.putExtra("html_args", args);

								startActivity(intent);
							}
						}
					}
				}
			}
		}

		class MessageViewHolder extends ViewHolder {
			ImageView ivUserIcon;
			TextView tvSendTime;
			TextView tvNickName;
			GifView gvContent;
			LinearLayout gvLL;
			ImageView imContent;
			TextView tvContent;
			ImageView ivSendFail;
			ProgressBar pbSendStatus;
			TextView tvReadStatus;
			/**
			 * The ID of the message last bound to this holder; AudioPlayListener compares it with
			 * the playing message so callbacks for a recycled row change nothing.
			 */
			long messageID;

			public void setID(long id) {
				messageID = id;
			}

			public long getID() {
				return messageID;
			}

			@Override
			public void setFont() {
				tvSendTime.setTypeface(mtf);
				tvNickName.setTypeface(mtf);
				tvContent.setTypeface(mtf);
			}
		}
	}

	private class MyMessageListener implements MessageListener {
		@Override
		public void onAdded(List<Message> messages, DataType dataType) {
			// filterMessage removes other conversations' messages from the given list itself and
			// returns that same list.
			List<Message> messageList = filterMessage(messages);
			Iterator<Message> iter = messageList.iterator();
			TextMessageManager tmm = TextMessageManager.getInstance();

			// Among new notifier messages, the latest createdAt becomes the notifier time, and the
			// ID comes from the last such message's conversation. mcs is updated only when at
			// least one was found.
			long notifierID = -1;
			long notifierTime = -1;
			while (iter.hasNext()) {
				Message msg = iter.next();
				if (msg.messageContent().type() == 1) {
					String text = ((MessageContent.TextContent) msg
							.messageContent()).text();
					TextMessageManager.TMResult tmResult = tmm.parser(text);
					if (NotifierMessage.isNotifierMessage(tmResult.type)) {
						notifierID = msg.conversation().getOtherOpenId();

						if (msg.createdAt() > notifierTime) {
							notifierTime = msg.createdAt();
						}
					}
				}
			}
			if (notifierID != -1 && notifierTime != -1) {
				mcs.setNotifier(notifierID, null, notifierTime);
			}

			// New messages are handed to the adapter and the list jumps to the last row.
			mListAdapter.setItems(messageList, true);
			mListView.setSelection(mListAdapter.getCount() - 1);
		}

		@Override
		public void onRemoved(List<Message> messages) {
			List<Message> messageList = filterMessage(messages);
			mListAdapter.removeItems(messageList);
			mListView.setSelection(mListAdapter.getCount() - 1);
		}

		@Override
		public void onChanged(List<Message> messages) {

		}

		private List<Message> filterMessage(List<Message> messageList) {
			Iterator<Message> iter = messageList.iterator();
			while (iter.hasNext()) {
				Conversation conversation = iter.next().conversation();
				// Keeps only messages whose conversation ID equals the open conversation's.
				if (!mConversation.conversationId().equals(
						conversation.conversationId())) {
					iter.remove();
				}
			}
			return messageList;
		}
	}

	private class InputListener implements IMInputListener {
		@Override
		public void changeFocus() {
			// Focus moves to the hidden edit field so the soft keyboard can be shown for it.
			mnullET.setFocusable(true);
			mnullET.setFocusableInTouchMode(true);
			mnullET.requestFocus();
			mnullET.requestFocusFromTouch();
			InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			input.showSoftInput(mnullET, 0);
		}

		@Override
		public void status(boolean isShow) {

		}

		@Override
		public void inputText(String text) {
			// The text is wrapped by TextMessageManager first; a null result means nothing is
			// sent.
			String sm = mtmm.buildTextMessage(text);
			if (sm != null) {
				Message message = mMessageBuilder.buildTextMessage(sm);
				send(message);
			}
		}

		@Override
		public void inputFace(String ubb) {
			// Faces are sent as text messages holding the wrapped code, which onBindViewHolder
			// later parses as type 6.
			String sm = mtmm.buildFaceMessage(ubb);
			if (sm != null) {
				Message message = mMessageBuilder.buildTextMessage(sm);
				send(message);
			}
		}

		@Override
		public void inputImage(String path) {
			Message messageImg = mMessageBuilder.buildImageMessage(path);
			send(messageImg);
		}

		@Override
		public void inputVoice(String audioPath, List<Integer> volumns,
				long duration) {
			// The recorded file path is sent as is; send records it so a successful upload can map
			// it to the remote URL.
			Message message = mMessageBuilder.buildAudioMessage(audioPath,
					duration, volumns);
			send(message);
		}
	}

	private class AudioStatus {
		public String playUrl = null;
		public ChatActivity.MessageListAdapter.MessageViewHolder holder = null;
		public int direction = 0;
        public long messageID = 0;
		/**
		 * isRunning is changed only by AudioPlayListener, so it reflects the last state the player
		 * reported.
		 */
		public boolean isRunning = false;
	}
	
	private class AudioPlayListener implements OnPlayListener {
		@Override
		public void onPlayStateListener(String url, int status) {
			// Ignores callbacks once the holder shows a different message. Status 1 means playing
			// and shows the stop icon; any other status shows the start icon. For received clips
			// the icon is on the left, for own clips on the right.
			if (maudioStatus.holder.getID() == maudioStatus.messageID) {
				if (status == 1) {
					maudioStatus.isRunning = true;
					if (maudioStatus.direction == ChatActivity.MessageListAdapter.DIRECTION_OTHER) {
						maudioStatus.holder.tvContent
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.img_voice_stop, 0, 0, 0);
					} else {
						maudioStatus.holder.tvContent
								.setCompoundDrawablesWithIntrinsicBounds(
										0, 0, R.drawable.img_voice_stop, 0);
					}
				} else {
					maudioStatus.isRunning = false;
					if (maudioStatus.direction == ChatActivity.MessageListAdapter.DIRECTION_OTHER) {
						maudioStatus.holder.tvContent
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.img_voice_start, 0, 0, 0);
					} else {
						maudioStatus.holder.tvContent
								.setCompoundDrawablesWithIntrinsicBounds(
										0, 0, R.drawable.img_voice_start, 0);
					}
				}
			}
		}

		@Override
		public void onPlayErrorListener(String url, int errorCode,
				String errorMessage) {
		}

		@Override
		public void onRequestStart(String url) {
		}

		@Override
		public void onProgressListener(String url, int current, int total) {
		}

		@Override
		public void onRequestFinsh(String url, int status) {
		}
	}

	private class MessageDelete implements
			com.alibaba.wukong.Callback<Void> {
		private Message mmsg;

		public MessageDelete(Message msg) {
			mmsg = msg;
		}

		@Override
		public void onSuccess(Void result) {
			// Removes the message from the pending-delete list once its delete succeeds; failures
			// leave it there.
			mdeleteMessageList.remove(mmsg);
		}

		@Override
		public void onException(String code, String reason) {

		}

		@Override
		public void onProgress(Void result, int progress) {
		}
	}
}
