/*
 * Builds a composer widget that switches the area under a text field between the soft keyboard and
 * panels for faces, pictures and links, with buttons that start topic selection and the camera.
 * The host must call initFocus with its EditText, call onGlobalLayout with its root layout to
 * track the keyboard, and pass activity results to pictureResult, cameraResult and topicResult.
 * minputStatus records which input is active. The toggle listeners move it between keyboard and a
 * panel, hiding or showing the keyboard and raising a panel frame sized to the measured keyboard
 * height. getResult gathers the text, chosen pictures, link and topic.
 */
package com.obnotix.user_post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obnotix.R;
import com.obnotix.common_ui.FaceControl;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 多功能
 * 
 */

public class MultiInputController extends LinearLayout {
	/* 属性 */
	// 软件盘的高度 必须比状态栏高
	private int mkeyboardHeight = 0;

	// 附加框是否显示
	private boolean mattachmentViewUP;

	// 界面最外面的聚焦控件
	private EditText mfocusView = null;
	// 顶层界面
	private Activity mactivity;

	// 处理 对软键盘上方组件的控制
	private FrameLayout mattachmentViewLayout;
	// Button 条
	private LinearLayout mattachmentButtonLayout;
	// 话题按钮
	private ToggleButton mtopicTB;
	// 话题
	private String mtopic = "";
	// 链接按钮
	private ToggleButton mlinkTB;
	/**
	 * Shown while the link control holds a link and hidden when it is empty, driven by the link
	 * control's state listener.
	 */
	private ImageView mlinkHintIV;
	private LinkControl mlinkControl;
	// 摄像按钮
	private ToggleButton mcameraTB;
	/**
	 * Output location given to the camera; it is kept in the saved instance state so cameraResult
	 * can still read its path if the view is rebuilt while the camera runs.
	 */
	private Uri mcameraFileUri;
	// 图片按钮
	private ToggleButton mpictureTB;
	private ImageView mpictureHintIV;
	private PictureControl mpictureControl;
	//笑脸按钮
	private ToggleButton mfaceTB;
	private FaceControl mfaceControl;
	//图片传送最大张数
	private final int MAX_SEND_PICS = 9;
	// 当前选中的附加控件
	private View mselectedView = null;

	/**
	 * One-shot focus request from setFocus; it is cancelled when replaced or when the view leaves
	 * its window.
	 */
	private Timer mtimer;

	/* 界面的模式 */
	// 发表功能简单模式
	public static final String MODE_SIMPLE = "simple";
	// 发表功能全模式
	public static final String MODE_COMPLEX = "complex";
	// 发表功能带话题
	public static final String MODE_COMPLEX_WITH_TOPIC = "complex_topic";
	
	// 选图片的结果
	public static final int SELECTED_PIC_RESULT = 99;
	// 相机选照片结果
	public static final int SELECTED_CAMERA_RESULT = 100;
	// 选话题结果
	public static final int SELECTED_TOPIC_RESULT = 98;
	
	/**
	 * Reused by every onGlobalLayout call to receive the visible window frame, so no Rect is
	 * allocated per layout pass.
	 */
	private final Rect mvisibleRect = new Rect();
	/* 方法 */

	public MultiInputController(Context context, AttributeSet Attrs) {
		super(context, Attrs);
		initUI(context, Attrs);
	}

	public MultiInputController(Context context, AttributeSet Attrs,
			int defStyle) {
		super(context, Attrs, defStyle);
		initUI(context, Attrs);
	}

	private void initUI(Context context, AttributeSet attrs) {
		// The context must be an Activity or this cast throws ClassCastException; the activity is
		// later used for the keyboard service, startActivityForResult and runOnUiThread.
		mactivity = (Activity) context;

		LayoutInflater mInflater = (LayoutInflater) (this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		// 一、顶层控件
		mInflater.inflate(R.layout.multi_input_view, this);

		// 二、处理 对软键盘上方组件的控制
		// Button 条
		mattachmentButtonLayout = (LinearLayout) findViewById(R.id.attachment_buttons_layout);
		// INVISIBLE keeps the bar's space; upAttachmentView makes it visible.
		mattachmentButtonLayout.setVisibility(View.INVISIBLE);
		// 话题按钮
		mtopicTB = (ToggleButton) findViewById(R.id.topic_toggleButton);
		// The topic and camera buttons start other activities, so they use click listeners; the
		// other toggles switch panels through checked-change listeners.
		mtopicTB.setOnClickListener(new TopicButtonListener());

		// 链接按钮
		mlinkTB = (ToggleButton) findViewById(R.id.link_toggleButton);
		mlinkTB.setOnCheckedChangeListener(new LinkButtonListener());
		mlinkHintIV = (ImageView) findViewById(R.id.link_hint_imageView);
		mlinkHintIV.setVisibility(View.GONE);
		// 摄像按钮
		mcameraTB = (ToggleButton) findViewById(R.id.camera_toggleButton);
		mcameraTB.setOnClickListener(new CameraButtonListener());
		// 图片按钮
		mpictureTB = (ToggleButton) findViewById(R.id.picture_toggleButton);
		mpictureTB.setOnCheckedChangeListener(new PictureButtonListener());
		mpictureHintIV = (ImageView) findViewById(R.id.picture_hint_imageView);
		mpictureHintIV.setVisibility(View.GONE);
		//笑脸按钮
		FaceButtonListener fbl = new FaceButtonListener();
		mfaceTB = (ToggleButton) findViewById(R.id.face_toggleButton);
		mfaceTB.setOnCheckedChangeListener(fbl);
		
		mattachmentViewLayout = (FrameLayout) findViewById(R.id.attachment_view_layout);
		// 三、软件盘上的扩展view
		mfaceControl = (FaceControl) findViewById(R.id.face_View);
		mfaceControl.initView(true);
		mfaceControl.setOnSelectedFaceListener(new FaceSelectedListener());
		// Each panel starts INVISIBLE inside the shared frame, and selectAttachmentView makes
		// exactly one visible.
		mfaceControl.setVisibility(View.INVISIBLE);

		mpictureControl = (PictureControl) findViewById(R.id.picture_View);

		mpictureControl.setMaxCount(MAX_SEND_PICS);
		mpictureControl.setVisibility(View.INVISIBLE);
		mpictureControl.setStateChangeListener(new PictureControlListener() {
			@Override
			public void stateChange(boolean isEmpty) {
				if (isEmpty) {
					mpictureHintIV.setVisibility(View.GONE);
				} else {
					mpictureHintIV.setVisibility(View.VISIBLE);
				}

			}
		});
		mlinkControl = (LinkControl) findViewById(R.id.link_View);
		mlinkControl.setVisibility(View.INVISIBLE);
		mlinkControl.setStateChangeListener(new LinkControlListener() {

			@Override
			public void stateChange(boolean isEmpty) {
				if (isEmpty) {
					mlinkHintIV.setVisibility(View.GONE);
				} else {
					mlinkHintIV.setVisibility(View.VISIBLE);
				}
			}
		});

		// The frame starts GONE with the flag false, so the first upAttachmentView call really
		// shows it.
		mattachmentViewLayout.setVisibility(View.GONE);
		mattachmentViewUP = false;
	}

	public void onRestart() {
		if (minputStatus != INPUTSTATUS.keyboard) {
		}
	}

	/*
	 * 离开聚焦选择其他应用设置状态
	 */
	public void onStop() {
		// While a panel is active the window is told to keep the keyboard hidden, so it does not
		// open over the panel on return.
		if (minputStatus != INPUTSTATUS.keyboard) {
			mactivity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

	/*
	 * 初始化软键盘相关联的的触发介绍
	 */
	public void initFocus(EditText et) {
	    // Must run before getResult, insertEditText and the face listener, which use mfocusView
	    // without a null check.
	    Typeface tf = GlobalConfigure.getInstance().getConfigureService().getFont();
		mfocusView=et;
		mfocusView.setTypeface(tf);
		mfocusView.setFocusable(true);
		mfocusView.setFocusableInTouchMode(true);// 设置以后就能自动弹出键盘
		// Unchecking the panel's button first lets its listener see its own status, switch to
		// keyboard and call showKeyboard; the assignment after it then only confirms the keyboard
		// status.
		mfocusView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (minputStatus != INPUTSTATUS.keyboard) {
					unCheckedButton(minputStatus);
					minputStatus = INPUTSTATUS.keyboard;
				}
			}
		});
		mfocusView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (minputStatus != INPUTSTATUS.keyboard) {
						unCheckedButton(minputStatus);
						minputStatus = INPUTSTATUS.keyboard;
					}
				} 
			}
		});
	}

	/**
	 * Resets pictures, link and topic but leaves the text field as it is.
	 */
	public void clear() {
		mpictureControl.clear();
		mlinkControl.clear();
		mtopic = "";
	}

	public void setInputListener(MultiInputListener listener) {
		mlistener = listener;
	}

	public MultiInputResult getResult() {
		MultiInputResult result = new MultiInputResult();
		result.text = mfocusView.getText().toString();
		result.picsList = mpictureControl.getSelectedPictures();
		result.link = mlinkControl.getLink();
		result.topic = mtopic;
		return result;
	}

	public String getTopic() {
		return mtopic;
	}

	public void pictureResult(Intent intent, int resultCode) {
		mpictureControl.selectResult(intent, resultCode);
	}

	public void topicResult(Intent intent, int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			// The topic is replaced, and its text is written at offset 0 of the field, not at the
			// cursor.
			mtopic = intent.getStringExtra("topic");
			insertEditText(mtopic);
		}
	}

	// 拍照时界面可能被回收重建, 保存照片的地址
	@Override
	protected Parcelable onSaveInstanceState() {
		// The parent's state is wrapped under "super"; onRestoreInstanceState casts back to Bundle
		// and reads the same two keys, so both methods must change together.
		Bundle state = new Bundle();
		state.putParcelable("super", super.onSaveInstanceState());
		state.putParcelable("camera", mcameraFileUri);
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle b = (Bundle) state;
		mcameraFileUri = b.getParcelable("camera");
		super.onRestoreInstanceState(b.getParcelable("super"));
	}

	public void cameraResult(Intent intent, int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			// The path comes from the Uri chosen in CameraButtonListener; on any other result
			// nothing is added, but the picture panel is still opened below.
			mpictureControl.setPicture(mcameraFileUri.getPath());
		}
		// Checking the toggle fires PictureButtonListener, which raises the picture panel; if it
		// is already checked, no change event fires.
		mpictureTB.setChecked(true);
	}

	/**
	 * performClick on a checked toggle unchecks it. For face, FaceButtonListener sees status face,
	 * returns to keyboard and shows it, and hideKeyboard then hides it again. Topic and camera
	 * statuses do nothing here.
	 */
	private void checkStatus() {
		if (minputStatus != INPUTSTATUS.keyboard) {
			switch (minputStatus) {
			case face:
				mfaceTB.performClick();
				hideKeyboard();
				break;
			case picture:
				mpictureTB.performClick();
				hideKeyboard();
				break;
			case link:
				mlinkTB.performClick();
				hideKeyboard();
				break;
			}
		}

	}

	/*
	 * 将附加框高度设为软键盘高度
	 */
	public void setAttachmentView() {
		// If no keyboard height has been measured yet (0), the frame gets zero height.
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				mkeyboardHeight);
		mattachmentViewLayout.setLayoutParams(lp);
	}

	public void setFocus() {
		if (mtimer != null) {
			mtimer.cancel();
		}
		// The Timer runs its task on a background thread, so the focus calls are posted to the UI
		// thread after a 1000 ms delay.
		mtimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				mactivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mfocusView.requestFocus();
						mfocusView.requestFocusFromTouch();
					}
				});
			}
		};
		mtimer.schedule(task, 1000);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mtimer != null) {
			mtimer.cancel();
		}
		super.onDetachedFromWindow();
	}

	private void upAttachmentView() {
		// The flag guard makes mlistener.show fire once per change from hidden to shown, though
		// the flag is set on every call.
		if (!mattachmentViewUP) {
			mattachmentButtonLayout.setVisibility(View.VISIBLE);
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
					mkeyboardHeight);
			mattachmentViewLayout.setLayoutParams(lp);
			mattachmentViewLayout.setVisibility(View.VISIBLE);
			if (mlistener != null) {
				mlistener.show();
			}
		}
		mattachmentViewUP = true;
	}

	private void downAttachmentView() {
		// Only the panel frame is hidden; the button bar keeps the visibility that
		// upAttachmentView gave it.
		if (mattachmentViewUP) {
			mattachmentViewLayout.setVisibility(View.GONE);
			if (mlistener != null) {
				mlistener.hide();
			}
		}
		mattachmentViewUP = false;
	}

	private void selectAttachmentView(View v) {
		// The previous panel becomes INVISIBLE, not GONE, so the frame keeps its size while panels
		// swap.
		if (mselectedView != null) {
			mselectedView.setVisibility(View.INVISIBLE);
		}
		mselectedView = v;
		mselectedView.setVisibility(View.VISIBLE);
	}

	private void hideKeyboard() {
		InputMethodManager input = (InputMethodManager) mactivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mfocusView != null) {
			input.hideSoftInputFromWindow(mfocusView.getWindowToken(), 0); // 隐藏键盘
		}
	}

	public void showKeyboard() {
		InputMethodManager input = (InputMethodManager) mactivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mfocusView != null) {
			// The field gets focus first because showSoftInput acts on the view that is receiving
			// input.
			mfocusView.requestFocus();
			input.showSoftInput(mfocusView, 0); // 显示键盘
		}
	}

	// 当前输入状态
	private INPUTSTATUS minputStatus = INPUTSTATUS.keyboard;

	// 弹出 输入控件 的监听器
	private MultiInputListener mlistener = null;
	// 上一次根状态监听的软件盘高度
	private int mheightDiff = 0;

	public void onGlobalLayout(View rootLayout) {
		rootLayout.getWindowVisibleDisplayFrame(mvisibleRect);
		// Root height minus visible height, less the status bar. Example: root 1920, visible top
		// 63 and bottom 1100 leave 1037 visible, so the difference is 883; with a 63 pixel status
		// bar heightDiff is 820.
		int heightDiff = rootLayout.getRootView().getHeight()
				- (mvisibleRect.bottom - mvisibleRect.top);
		// 扣除状态栏高度
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			heightDiff -= getResources().getDimensionPixelSize(resourceId);
		}
		// The stored height keeps changing while it is 100 or less; the first reading above 100 is
		// kept from then on and sizes the panel frame.
		if (mkeyboardHeight <= 100) {
			mkeyboardHeight = heightDiff;
		}

		// Acts only when the difference changes. Over 100 counts as the keyboard being up. A drop
		// hides the frame only in keyboard status, so an open panel stays up after hideKeyboard.
		if (heightDiff != mheightDiff) { // 显示大小改变
			if (heightDiff > 100) {
				upAttachmentView();
			} else if (minputStatus == INPUTSTATUS.keyboard) {
				downAttachmentView();
			}

		}
		mheightDiff = heightDiff;

	}

	/*
	 * 插入图片
	 */
	private void insertEditText(SpannableString s) {
		int begin = mfocusView.getSelectionStart();
		// Replacing the empty range [begin, begin) inserts the span at the cursor without deleting
		// anything.
		mfocusView.getText().replace(begin, begin, s, 0, s.length());
	}

	/*
	 * 插入文本
	 */
	private void insertEditText(String text) {
		mfocusView.getText().replace(0, 0, text);
	}

	/*
	 * 删除文本
	 */
	private void deleteEditText() {
		KeyEvent delEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_DEL);
		// A synthetic key-down of DEL makes the field delete as if backspace were pressed.
		mfocusView.onKeyDown(KeyEvent.KEYCODE_DEL, delEvent);
	}

	private void unCheckedButton(INPUTSTATUS status) {
		// setChecked(false) fires the checked-change listener of the face, picture or link button.
		// Each listener returns to keyboard only if minputStatus still names its own panel.
		switch (status) {
		case face:
			mfaceTB.setChecked(false);
			break;
		case picture:
			mpictureTB.setChecked(false);
			break;
		case link:
			mlinkTB.setChecked(false);
			break;
		case topic:
			mtopicTB.setChecked(false);
			break;
		case camera:
			mcameraTB.setChecked(false);
			break;
		}

	}
	
	//输入状态：键盘，表情，图片，拍照，链接，话题
	private enum INPUTSTATUS {
		keyboard, face, picture, camera, link, topic
	}

	/**
	 * Snapshot built by getResult; picsList and link are whatever the picture and link controls
	 * return.
	 */
	public static class MultiInputResult {
		public String text;
		public ArrayList<String> picsList;
		public String topic;
		public LinkControl.LinkResult link;
	}

	class FaceSelectedListener implements FaceControl.onSelectedFaceListener {

		@Override
		public void onSelectedItem(Drawable d, String faceString) {
			/**
			 * ImageSpan(Drawable b)功能，代替表示该span的文字的图片
			 * ImageSpan(Drawable b,int verticalAlignment)第二个参数缺省相当于第一个参数，
			 * 传入后者，依情况改变对齐方式
			 */
			/* 因为同一Drawable对象不能用于多个Span，所以必须用newDrawable方法 */
			Drawable nd = d.getConstantState().newDrawable();
			// A new Drawable is taken from the constant state for each span. It is sized to a
			// square of the field's line height, so the face fits one line of text.
			nd.setBounds(0, 0, mfocusView.getLineHeight(),
					mfocusView.getLineHeight());
			ImageSpan span = new ImageSpan(nd, ImageSpan.ALIGN_BASELINE);
			SpannableString spanString = new SpannableString(faceString);
			// The span covers the whole face string, so the text keeps the face code while showing
			// the image in its place.
			spanString.setSpan(span, 0, faceString.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			insertEditText(spanString);
		}

		@Override
		public void delete() {
			deleteEditText();
		}

	};

	private class TopicButtonListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mactivity, TopicSelectActivity.class);
			// The chosen topic returns through topicResult, matched by SELECTED_TOPIC_RESULT.
			mactivity.startActivityForResult(intent, SELECTED_TOPIC_RESULT);
		}
	}

	private class LinkButtonListener implements CompoundButton.OnCheckedChangeListener {
		// 根据 附件切换 软件盘和附件的状态
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				// Coming from the keyboard, it hides the keyboard and raises the panel frame.
				if (minputStatus == INPUTSTATUS.keyboard) {
					minputStatus = INPUTSTATUS.link;
					hideKeyboard();// 隐藏软件盘
					upAttachmentView();
				} else {
					INPUTSTATUS preStatus = minputStatus;
					// The new status is set before the old button is unchecked, so the old
					// button's listener no longer matches its own status and does not reopen the
					// keyboard.
					minputStatus = INPUTSTATUS.link;
					unCheckedButton(preStatus);
				}
				selectAttachmentView(mlinkControl);
			} else {
				// The keyboard comes back only if this panel was the active one. When a switch to
				// another panel unchecks this button, the status already names the new panel and
				// nothing happens.
				if (minputStatus == INPUTSTATUS.link) {
					minputStatus = INPUTSTATUS.keyboard;
					showKeyboard();
				}
			}

		}
	}

	private class CameraButtonListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// isFull reflects the MAX_SEND_PICS limit set in initUI; a full control shows a hint
			// instead of opening the camera.
			if (mpictureControl.isFull()) {
				Toast toast = Toast.makeText(mactivity,
						R.string.picture_max_hint, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				try {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The Uri is stored before launch so cameraResult can read its path; any
					// exception while building or launching the intent shows a camera error toast.
					mcameraFileUri = Utils.getOutpuMediaFileUri(0);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mcameraFileUri);
					mactivity.startActivityForResult(intent,
							SELECTED_CAMERA_RESULT);
				} catch (Exception e) {
					Toast toast = Toast.makeText(mactivity,
							R.string.camera_error, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	}

	private class PictureButtonListener implements CompoundButton.OnCheckedChangeListener {
		// 根据 附件切换 软件盘和附件的状态
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				// Same switching rules as the link listener, with the picture control as the
				// panel.
				if (minputStatus == INPUTSTATUS.keyboard) {
					minputStatus = INPUTSTATUS.picture;
					hideKeyboard();// 隐藏软件盘
					upAttachmentView();
				} else {
					INPUTSTATUS preStatus = minputStatus;
					minputStatus = INPUTSTATUS.picture;
					unCheckedButton(preStatus);
				}
				selectAttachmentView(mpictureControl);
			} else {
				if (minputStatus == INPUTSTATUS.picture) {
					minputStatus = INPUTSTATUS.keyboard;
					showKeyboard();
				}
			}
		}
	}

	private class FaceButtonListener implements CompoundButton.OnCheckedChangeListener {
		// 根据 附件切换 软件盘和附件的状态
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				// Same switching rules as the link listener, with the face control as the panel.
				if (minputStatus==INPUTSTATUS.keyboard) {
					minputStatus = INPUTSTATUS.face;
					hideKeyboard();// 隐藏软件盘
					upAttachmentView();
				} else {
					INPUTSTATUS preStatus=minputStatus;
					minputStatus = INPUTSTATUS.face;
					unCheckedButton(preStatus);
				}
				selectAttachmentView(mfaceControl);
			} else {
				if (minputStatus==INPUTSTATUS.face) {
					minputStatus = INPUTSTATUS.keyboard;
					showKeyboard();
				}
			}
		}
	}
}
