package com.obnotix.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.doraemon.audio.AudioMagician;
import com.alibaba.doraemon.audio.OnRecordListener;
import com.obnotix.R;
import com.obnotix.common_ui.FaceControl;
import com.obnotix.common_ui.SelectPictureActivity;
import com.obnotix.common_utils.ConfigureService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Chat input bar with text, face panel, picture, camera and voice input. Most handlers call
 * mlistener without a null check, so setResultListener must be called before the user interacts.
 */
public class IMInputController extends LinearLayout
{
	public static final int SELECTED_CAMERA_RESULT = 2;		// 选择相机返回requestCode
	
	private static final int SELECTED_PICTURE_RESULT = 1;	// 选择图库返回requestCode
		
	AudioMagician mAudioMagician;							// 语音输入接口

	private Activity mactivity;									// Activity实例
	private Uri mcameraFileUri;									// 拍照文件地址										
	private Typeface mtf;											// 设置标签样式
		
	private IMInputListener mlistener;						// 输入监听
		
	private ImageView mpictureIV;								// 图片输入	
	private ImageView mpopupIV;								// 显示键盘
	private ImageView mfaceIV;									// 表情键盘显示/隐藏					
	
	private Button msendBn;										// 点击发送					
	
	private EditText minputET;									// 输入消息			
	
	private FaceControl mfaceControl;						// 表情选择

	private TextView mvoiceTV;									// 语音输入
	
	private FrameLayout mattachmentFL;					// 附件布局
	
	private RelativeLayout minputRL;						// 输入布局			
	
	private boolean btn_voice = false;							// voice and keyboard flag

	// 输入状态
	private enum STATUS {nul, face, keyboard};
	private STATUS mstatus = STATUS.nul;  			
	
	private int mkeyboardHeight = 0;							// 记录键盘高度				
	private boolean misTransfer = true;					// 判断EditText是否Transfer
	private boolean mupFlag = false;  					// 状态上下标记，true为上
	private Timer mfocusTimer;

	
	private OnRecordListener recordListener = new OnRecordListener() 
	{
		@Override
		public void onRecordStart(String filePath) {}

		@Override
		public void onRecordCompleted(String filePath, List<Integer> volumn, long audioLength) 
		{
			// Recordings with a length below 200 are rejected with a message and never reach the
			// listener.
			if (audioLength < 200)
			{
				Toast.makeText(mactivity, R.string.record_too_short, Toast.LENGTH_SHORT).show();
			}
			else 
			{
				mlistener.inputVoice(filePath, volumn, audioLength);
			}
		}

		@Override
		public void notifySampleResult(long sampleTimes, List<Integer> volumnValueList){}

		@Override
		public void onRecordErrorListener(int code, String errorMsg) {

			Toast.makeText(mactivity, R.string.record_error, Toast.LENGTH_SHORT).show();
		}

	};
	
	/*********************************************************************************************************
	* Description:init IM input controller 
	*
	* Input: Context context NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public IMInputController(Context context)
	{
		super(context);
		
		// The context is cast to Activity, so this view can only be created with an Activity
		// context. The same holds for every constructor.
		mactivity = (Activity)context;
		initUI();
	}
	
	/*********************************************************************************************************
	* Description:init IM input controller 
	*
	* Input: Context context NULL
	*				 AttributeSet attrs NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public IMInputController(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		mactivity = (Activity)context;
		initUI();
	}

	/*********************************************************************************************************
	* Description:init IM input controller 
	*
	* Input: Context context NULL
	* 				 			 AttributeSet attrs NULL
	*								 int defStyle NULL											
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public IMInputController(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		mactivity = (Activity)context;
		initUI();
	}
	
	/*********************************************************************************************************
	* Description:设置全局布局变化监听器 
	*
	* Input: View layout 全局高度变化监听需要的布局					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public void setLayoutListener(View layout)
	{
		// Each call adds another listener. Pass a view whose visible frame shrinks when the
		// keyboard opens.
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new WindowSizeChange(layout));
	}
	
	/*********************************************************************************************************
	* Description: add result listener
	*
	* Input: IMInputListener listener NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public void setResultListener(IMInputListener listener)
	{
		mlistener = listener;
	}
	
	/*********************************************************************************************************
	* Description: set audio magician
	*
	* Input: AudioMagician am NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public void setAudioManager(AudioMagician am)
	{
		mAudioMagician = am;
	}
	
	/*********************************************************************************************************
	* Description: clear input data
	*
	* Input: void NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public void clear()
	{
		minputET.setText("");
	}
	
	/*********************************************************************************************************
	* Description: start EditText
	*
	* Input: void NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public void start()
	{
		minputET.performClick();
	}
	
	/*********************************************************************************************************
	* Description: get input text
	*
	* Input: void NULL					
	* Output: String NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public String getInputText()
	{
		return minputET.getText().toString();
	}
	
	/*********************************************************************************************************
	* Description: set input text
	*
	* Input: String text NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public void setInputText(String text)
	{
		minputET.setText(text);
	}
	
	/*********************************************************************************************************
	* Description: set reply hint
	*
	* Input: String prefix NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public void setReplyHint(String prefix)
	{
		// Produces "@name:", for example "@Tom:" for "Tom". The capacity of 15 only presizes the
		// buffer; longer names still fit.
		StringBuffer sb = new StringBuffer(15);
		sb.append("@").append(prefix).append(":");
		minputET.setText(sb.toString());
	}
	
	/*********************************************************************************************************
	* Description: hide Input Controller
	*
	* Input: void NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public void hideInputController()
	{
		// In the idle state there is nothing to hide.
		if (mstatus == STATUS.keyboard) 
		{
			hideKeyboard();
		}
		else if (mstatus == STATUS.face)
		{
			downAttachmentView();
		}
	}
	
	/*********************************************************************************************************
	* Description: handler back key
	*
	* Input: void NULL					
	* Output: void NULL							
	* Return: true if handler has completed false otherwise									   				
	* Throws: void NULL
	*********************************************************************************************************/
	public boolean backKeyDown()
	{
		// Returns true only when it closed the attachment panel. Otherwise the caller should
		// handle back itself.
		if (mupFlag) 
		{
			downAttachmentView();
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/*********************************************************************************************************
	* Description: set input(EditText) focus
	*
	* Input: void NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public void setFocus()
	{
		// Only the latest request runs, because any pending timer is cancelled first. The work
		// runs 500 ms later on a Timer thread and is posted back to the UI thread, since views may
		// only be touched there.
		if (null != mfocusTimer)
		{
			mfocusTimer.cancel();
		}
		mfocusTimer = new Timer();
		TimerTask task = new TimerTask() 
		{
			@Override
			public void run() 
			{
				mactivity.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						minputET.requestFocus();
						minputET.requestFocusFromTouch();
						minputET.setSelection(minputET.length());
						
						// Taking focus in face mode would bring up the keyboard over the face
						// panel, so it is hidden again.
						if (mstatus == STATUS.face)
						{
							hideKeyboard();
						}
					}
				});
				
			}
		};
		mfocusTimer.schedule(task, 500);
	}
	
	/*********************************************************************************************************
	* Description: init input controller UI
	*
	* Input: void NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	private void initUI()
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.im_input_view, this);
		
		ConfigureService mCS = GlobalConfigure.getInstance().getConfigureService();
		
		mtf = mCS.getFont();
		mattachmentFL = (FrameLayout)findViewById(R.id.attachment_view_layout);
		// The panel stays hidden until a keyboard height is known and it is raised.
		mattachmentFL.setVisibility(GONE);
		
		minputRL = (RelativeLayout)findViewById(R.id.input_relativeLayout);
		
		
		msendBn = (Button)findViewById(R.id.send_Button);
		msendBn.setTypeface(mtf);
		msendBn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String data = minputET.getText().toString();
				// Passes the text unchanged, including empty text. The field is not cleared here;
				// callers use clear().
				mlistener.inputText(data);
			}
		});
		
		mpictureIV = (ImageView)findViewById(R.id.picture_imageView);
		mpictureIV.setOnClickListener(new PictureListener());
		mpictureIV.setOnLongClickListener(new CameraListener());
		
		mfaceIV = (ImageView)findViewById(R.id.face_imageView);
		mfaceIV.setOnClickListener(new FaceButtonStatusListener());
		
		mfaceControl = (FaceControl)findViewById(R.id.face_View);
		mfaceControl.initView(false);
		mfaceControl.setOnSelectedFaceListener(new FaceSelectedListener());
		
		minputET = (EditText)findViewById(R.id.message_editText);
		minputET.setTypeface(mtf);
		
		minputET.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				String text = minputET.getText().toString();
				// The picture button and the send button are mutually exclusive. Empty text shows
				// picture; any text shows send.
				if ("".equals(text))
				{
					mpictureIV.setVisibility(VISIBLE);
					msendBn.setVisibility(GONE);
				}
				else
				{
					mpictureIV.setVisibility(GONE);
					msendBn.setVisibility(VISIBLE);
				}
			}
		});
		
		minputET.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (hasFocus) 
				{
					// misTransfer swallows one focus gain after a path that has already called
					// changeFocus, such as the click handler or the face button. This keeps the
					// listener from being notified twice. The next focus gain flips it back to
					// true.
					if(misTransfer)
					{
						mstatus = STATUS.keyboard;
						
						mlistener.changeFocus();
						misTransfer = false;
						mfaceIV.setImageResource(R.drawable.img_face_reply);
					}
					else 
					{ 
						misTransfer = true;
					}
				}
			}
		});
		
		minputET.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The listener is told about focus only while the attachment panel is down.
				// misTransfer is cleared so the focus change that follows does not notify it
				// again.
				if (!mupFlag) 
				{
					mlistener.changeFocus();
					misTransfer = false;
				}
				
				mstatus = STATUS.keyboard;
				mfaceIV.setImageResource(R.drawable.img_face_reply);
			}
		});
		
		mvoiceTV = (TextView)findViewById(R.id.voice_textView);
		mvoiceTV.setTypeface(mtf);
		
		mpopupIV = (ImageView)findViewById(R.id.popup_imageView);
		mpopupIV.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Toggles between voice mode and keyboard mode. On the way back, the send and
				// picture buttons are restored by the same empty-text rule as the TextWatcher.
				if (btn_voice) 
				{
					mvoiceTV.setVisibility(View.GONE);
					if (minputET.getText().length()>0)
					{
						msendBn.setVisibility(View.VISIBLE);
						mpictureIV.setVisibility(View.GONE);
					}
					else
					{
						msendBn.setVisibility(View.GONE);
						mpictureIV.setVisibility(View.VISIBLE);
					}
					minputRL.setVisibility(View.VISIBLE);
					btn_voice = false;
					mpopupIV.setImageResource(R.drawable.img_voice);
				}
				else
				{
					mvoiceTV.setVisibility(View.VISIBLE);
					mpictureIV.setVisibility(View.VISIBLE);
					msendBn.setVisibility(View.GONE);
					minputRL.setVisibility(View.GONE);
					mpopupIV.setImageResource(R.drawable.img_keyboard);
					
					btn_voice = true;
				}
			}
		});
		
		mvoiceTV.setOnTouchListener(new OnTouchListener()
		{
			// 1 means idle and 2 means recording. This stops a second DOWN from starting another
			// recording, and stops an UP without a DOWN from calling stopRecord.
			private int recordFlag = 1;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean isConsume = false;
				
	            if (event.getAction() == MotionEvent.ACTION_DOWN && recordFlag == 1)
	            {
	            	recordFlag = 2;
	            	
	            	// Consuming DOWN makes the following MOVE, UP and CANCEL events come to this
	            	// view, so release always ends the recording.
	            	isConsume = true;
	            	
	            	// mAudioMagician is set only through setAudioManager and must be set before
	            	// voice input is touched.
	            	mAudioMagician.record(recordListener);
	            	mvoiceTV.setBackgroundResource(R.drawable.deep_grey_button_style);
	            }
	            else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && recordFlag == 2)
	            {
	            	recordFlag = 1;
	            	
	            	isConsume = false;
	            	
	            	mAudioMagician.stopRecord();
	            	mvoiceTV.setBackgroundResource(R.drawable.grey_frame_line);
	            }
	            
	            return isConsume;
			}
		});
	}
	
	
	/*********************************************************************************************************
	* Description: delete EditText
	*
	* Input: void NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	private void deleteEditText()
	{
		// A synthetic delete key press lets the EditText remove the character before the cursor,
		// the same way backspace does, for the face panel's delete button.
		KeyEvent delEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
		minputET.onKeyDown(KeyEvent.KEYCODE_DEL, delEvent);
	}
	
	/*********************************************************************************************************
	* Description: hide soft keyboard
	*
	* Input: void NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	private void hideKeyboard()
	{
		InputMethodManager input = (InputMethodManager)mactivity.getSystemService( mactivity.INPUT_METHOD_SERVICE);
		input.hideSoftInputFromWindow(minputET.getWindowToken(), 0);
	}


	/*********************************************************************************************************
	* Description: show soft keyboard
	*
	* Input: void NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	private void showKeyboard()
	{
		InputMethodManager input = (InputMethodManager)mactivity.getSystemService( mactivity.INPUT_METHOD_SERVICE);
		minputET.requestFocus();
		input.showSoftInput(minputET, 0);
	}
	
	/*********************************************************************************************************
	* Description: show the attachment view with the keyboard height
	*
	* Input: void NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	private void upAttachmentView()
	{
		// The panel takes the recorded keyboard height, so switching between the keyboard and the
		// face panel keeps the input bar in place. It is shown and reported only once while up,
		// but focus is refreshed every time.
		if (!mupFlag)
		{
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					mkeyboardHeight);
			mattachmentFL.setLayoutParams(lp);
			mattachmentFL.setVisibility(View.VISIBLE);
			
			mupFlag = true;
			mlistener.status(mupFlag);
		}
		
		setFocus();
	}

	/*********************************************************************************************************
	* Description: set default view
	*
	* Input: void NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	private void downAttachmentView()
	{
		mattachmentFL.setVisibility(View.GONE);
		mupFlag = false;
		mlistener.status(mupFlag);
		mfaceIV.setImageResource(R.drawable.img_face_reply);
	}
	
	/*********************************************************************************************************
	* Description: save bitmap
	*
	* Input: String filepath	NULL
	* 				 Bitmap bitmap NULL								
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	private boolean saveBitmap(String filepath, Bitmap bitmap)
	{
		// Writes the bitmap as PNG and returns false on any failure after deleting the partial
		// file. PNG is lossless, so the quality of 100 has no effect.
		File f = new File(filepath);
		try
		{
			f.createNewFile();
			
			FileOutputStream fOut = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
			return true;
		}
		catch (Exception e){
			e.printStackTrace();
			f.delete();
			return false;
		}
	}
	
	/*********************************************************************************************************
	* Description: scale image
	*
	* Input: String picturePath	NULL					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	private String compressBitmap(String picturePath) throws IOException 
	{
	    Bitmap bitmap1;
	    String scalePath = null;
	    
	    // An empty path skips decoding and returns null, so no image is reported.
	    if (!picturePath.equals("")) 
	    {
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	    	// The first decode reads only the dimensions into options and allocates no pixels.
	    	options.inJustDecodeBounds = true;
	    	BitmapFactory.decodeFile(picturePath, options);
	    	// inSampleSize is the width divided by 300, truncated, and at least 1. For example,
	    	// 1200 px gives 4, a bitmap about 300 px wide. A 250 px image gives 0, which becomes
	    	// 1.
	    	float sizeW = options.outWidth / 300F;
	    	int t1 = (int) sizeW;
	    	int t2 = t1 > 0 ? t1 : 1;
	    	
	    	options.inSampleSize = t2;
	    	options.inJustDecodeBounds = false;
	    	bitmap1 = BitmapFactory.decodeFile(picturePath, options);
	    	   
	    	// The copy is written to the external storage root under a timestamped name. If the
	    	// storage is not mounted, the user is told and null is returned.
	    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	    	{
	    		scalePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wukong_" + System.currentTimeMillis() + "_tmp.png";
	    		if (!saveBitmap(scalePath, bitmap1))
	    			scalePath = null;
	    	}
	    	else
	    	{
		        Toast.makeText(mactivity, R.string.check_sd_available, Toast.LENGTH_LONG).show();
			}
	    }
	    
	    return scalePath;
	}
	
	/**
	 * The host Activity must forward its results here, because both pickers are started on
	 * mactivity. Request codes 1 and 2 are handled; others are ignored. Exceptions are dropped,
	 * and a failure stops the remaining pictures of the batch.
	 */
	public void 
	onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) 
		{
		case SELECTED_PICTURE_RESULT:
			if (Activity.RESULT_OK == resultCode && null != data) 
			{
				// SelectPictureActivity returns the chosen file paths under "realpic".
				ArrayList<String> picList = data.getStringArrayListExtra("realpic");
				int size = picList.size();
				
				try {
					for (int i=0;i<size;i++) {
						String picture = compressBitmap(picList.get(i));
						if (null != picture) {
						if (null != mlistener)
						{
							
								mlistener.inputImage(picture);
						}
						}
					}
				}
				catch (Exception e) {}
			}
			
			break;
		case SELECTED_CAMERA_RESULT:
			// The camera writes to mcameraFileUri, so no result Intent is needed. That URI must
			// have been set by the long click that started the capture.
			if (Activity.RESULT_OK == resultCode) 
			{
				try 
				{
					String picture = compressBitmap(mcameraFileUri.getPath());
					if (null != picture)
					{
						
						if (null != mlistener) 
						{
							mlistener.inputImage(picture);
						}
					}
				}
				catch (Exception e){}
			}
			
			break;
			
		default:
			break;
		}
	}
	
	/*********************************************************************************************************
	* Description: 处理全局布局变化监听器
	*
								
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	private class WindowSizeChange implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private View mlayout;
		private final Rect mvisibleRect = new Rect();
		private int mheightDiff = 0;
		
		/*********************************************************************************************************
		* Description: 设置全局布局监听
		*
		*	Input: View layout layout要监听的布局				
		* Output: void NULL							
		* Return: void NULL											   				
		* Throws: void NULL
		*********************************************************************************************************/
		public WindowSizeChange(View layout)
		{
			mlayout = layout;
		}
		
		/*********************************************************************************************************
		* Description: 全局高度变化监听
		*
		* Input: void NULL					
		* Output: void NULL							
		* Return: void NULL											   				
		* Throws: void NULL
		*********************************************************************************************************/
		@Override
		public void onGlobalLayout() 
		{
			mlayout.getWindowVisibleDisplayFrame(mvisibleRect);
            // The gap between the root height and the visible frame is the keyboard plus the
            // status bar. For example, with a root of 1920, a visible frame from 75 to 1100 and a
            // 75 px status bar, the gap is 1920 - 1025 - 75 = 820. With the keyboard closed, the
            // frame runs from 75 to 1920, so the gap is 75 - 75 = 0.
            int heightDiff = mlayout.getRootView().getHeight() - (mvisibleRect.bottom - mvisibleRect.top);
             
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) 
            {
            	heightDiff -= getResources().getDimensionPixelSize(resourceId);
            }
             
            // The keyboard height is recorded only while it is still 100 or less, so the first
            // real keyboard opening fixes it. Later changes to the gap no longer resize the
            // attachment panel.
            if (mkeyboardHeight <= 100)
            {
                mkeyboardHeight = heightDiff;
            }
             
            // onGlobalLayout fires on every layout pass, so this reacts only when the gap actually
            // changes. More than 100 px is treated as the keyboard being open.
            if (heightDiff != mheightDiff)
            {
            	// keyboard status changed
                if (heightDiff > 100)
                {
                	upAttachmentView();
                	
                }
                
                else if (mstatus == STATUS.keyboard)
                {
                	downAttachmentView();
                }
                 
                mheightDiff = heightDiff;
             }
		}
		
	}	
	
	/*********************************************************************************************************
	* Description: 处理图库监听
	*
								
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	private class PictureListener implements OnClickListener
	{
		/*********************************************************************************************************
		* Description: 点击图库触发
		*
		* Input: View v NULL					
		* Output: void NULL							
		* Return: void NULL											   				
		* Throws: void NULL
		*********************************************************************************************************/
		@Override
		public void onClick(View v) 
		{
			Intent mpictureIntent = new Intent(mactivity, SelectPictureActivity.class);
			mactivity.startActivityForResult(mpictureIntent, SELECTED_PICTURE_RESULT);
		}
		
	}
	
	/*********************************************************************************************************
	* Description: 处理照相监听
	*
								
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	private class CameraListener implements OnLongClickListener
	{
		/*********************************************************************************************************
		* Description: 长按相机按钮触发
		*
		* Input: View v NULL					
		* Output: void NULL							
		* Return: void NULL											   				
		* Throws: void NULL
		*********************************************************************************************************/
		@Override
		public boolean onLongClick(View v)
		{
			// Long press takes a photo. The output URI is kept in a field for onActivityResult.
			Intent mcameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			mcameraFileUri = Utils.getOutpuMediaFileUri(0);
			mcameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mcameraFileUri);
			
			mactivity.startActivityForResult(mcameraIntent, SELECTED_CAMERA_RESULT);
			
			return false;
		}
		
	}
	
	/*********************************************************************************************************
	* Description: 表情键盘隐藏/显示监听
	*
								
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	private class FaceButtonStatusListener implements OnClickListener
	{
		/**
		 * Tracks the face icon state and flips on every click, whatever the current status.
		 */
		private boolean isSelected = false;
		
		@Override
		public void onClick(View v) 
		{
			if (!isSelected) 
			{
				if (mstatus == STATUS.keyboard)
				{
					mstatus = STATUS.face;
					hideKeyboard();
					
					upAttachmentView();
				}
				else if (mstatus == STATUS.nul)
				{
					mstatus = STATUS.face;
					misTransfer = false;
					
					mlistener.changeFocus();
				}
				
				mfaceIV.setImageResource(R.drawable.img_face_reply_active);
			}
			else 
			{
				if (mstatus == STATUS.face)
				{
					showKeyboard();
					mstatus = STATUS.keyboard;
				}
				
				mfaceIV.setImageResource(R.drawable.img_face_reply);
			}
			
			isSelected = !isSelected ? true : false;
		}
		
	}

	
	/*********************************************************************************************************
	* Description: 选择表情图片监听
	*
								
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	class FaceSelectedListener implements FaceControl.onSelectedFaceListener
	{
		@Override
		public void onSelectedItem(Drawable d, String name) 
		{
			// Inserting the face into the text is left to the listener, which receives only the
			// name.
			mlistener.inputFace(name);
		}
		
		@Override
		public void delete() 
		{
			deleteEditText();
		}	
	}
}
