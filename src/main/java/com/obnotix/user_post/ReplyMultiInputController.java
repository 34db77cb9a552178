/*
 * A reply input bar that combines a text field, send and praise buttons, and a panel below it
 * showing an emoji picker, a picture picker, a link editor or an add menu, with the panel sized to
 * the soft keyboard's height. The host sets a listener with setResultListener and a layout to
 * watch with setLayoutListener; the layout watcher measures the keyboard and raises or lowers the
 * panel. The button and focus listeners move mstatus among nul, add, face and keyboard. Camera
 * results come back through cameraResult, and Send packs text, pictures and link into a
 * ReplyMultiInputResult for the listener.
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
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
 * 在线回复多功能输入控件
 */
public class ReplyMultiInputController extends LinearLayout {
    /**
     * Request codes the host Activity can match in onActivityResult to route results to
     * pictureResult or cameraResult; the camera capture below is launched with
     * SELECTED_CAMERA_RESULT.
     */
    public static final int SELECTED_PIC_RESULT = 99;
    public static final int SELECTED_CAMERA_RESULT = 100;

    /* 控件状态类型 */
    private enum STATUS {nul, add, face, keyboard}

    /**
     * Font from the global configuration, applied in initUI to the input field and the send
     * button.
     */
    private
    Typeface mtf;

    /* 各个UI控件 */
    private RelativeLayout mcontrolLL;
    /**
     * Holds the face, picture and link controls and the add menu; it stays GONE until the panel is
     * raised, when its height is set to mkeyboardHeight so it fills the keyboard's space.
     */
    private FrameLayout mattachmentFL;
    private FaceControl mfaceControl;   //表情控件
    private LinkControl mlinkControl;   //超链接控件
    private PictureControl mpictureControl; //图片选择控件
    private EditText minputET;  //内容
    private Button msendBn;     //发送
    private ImageButton maddIB; //添加
    private ToggleButton mfaceTB;   //表情
    private ImageView mpraiseIV;    //赞同
    private ImageView mpictureIV;   //照片
    private ImageView mlinkHintIV;  //超链接提示
    private ImageView mpictureHintIV;   //照片提示

    /* 状态 */
    private STATUS mstatus = STATUS.nul;
    /**
     * Keyboard height in pixels as measured by WindowSizeChange; it is overwritten only while it
     * is 100 or less, so the first larger measurement is kept from then on.
     */
    private int mkeyboardHeight = 0;
    /**
     * Passed to the picture control as its selection limit; the camera button checks isFull before
     * launching.
     */
    private final int MAX_SEND_PICS = 9;
    /**
     * Set only by setPraise, and nothing in this class clears it; once true, tapping the praise
     * icon shows a toast instead of calling the listener.
     */
    private boolean mpraise = false;   //点赞标志
    /**
     * Flips on each focus gain of the input field: when true, changeFocus is called and it becomes
     * false; the next gain only sets it back to true. It starts true, so the first focus gain
     * hands control to the listener.
     */
    private boolean misTransfer = true;
    /**
     * True while the attachment panel is raised; it stops upAttachmentView from laying the panel
     * out again and decides whether the back key is consumed.
     */
    private boolean mupFlag = false;

    /**
     * Used without a null check by the praise, send and focus handlers, so it must be set before
     * the user touches the bar.
     */
    private ReplyMultiInputListener mlistener;  //结果回调类
    /**
     * Every constructor casts its context to Activity, so this view can only be created with an
     * Activity context.
     */
    private Activity mactivity;
    /**
     * Output file for the camera capture, set just before launching the camera and read in
     * cameraResult; it is saved in the instance state.
     */
    private Uri mcameraFileUri; //相机拍照的数据
    /**
     * Holds the pending delayed focus request; replaced by each setFocus and cancelled on detach.
     */
    private Timer mtimer;

    /**
     * All three constructors store the Activity and inflate and wire the layout through initUI.
     */
    public ReplyMultiInputController(Context context) {
        super(context);
        mactivity = (Activity)context;
        initUI();
    }

    public ReplyMultiInputController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mactivity = (Activity)context;
        initUI();
    }

    public ReplyMultiInputController(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        mactivity = (Activity)context;
        initUI();
    }

    /**
     * 设置布局的监听器
     * @param layout 布局
     */
    public void setLayoutListener(View layout) {
        // Each call adds another listener; the view passed in supplies the visible window frame
        // and root height used to detect the keyboard.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new WindowSizeChange(layout));
    }

    /**
     * 设置结果监听器
     * @param listener 监听器
     */
    public void setResultListener(ReplyMultiInputListener listener) {
        mlistener = listener;
    }

    /**
     * 返回在线回复图片选择的回调
     * @param intent 返回的Intent数据
     * @param resultCode 状态码
     */
    public void pictureResult(Intent intent, int resultCode) {
        mpictureControl.selectResult(intent, resultCode);
    }

    // 拍照时界面可能被回收重建, 保存照片的地址
    @Override
    protected Parcelable onSaveInstanceState() {
        // The parent's state is wrapped under "super" so onRestoreInstanceState can unwrap it and
        // pass it back unchanged.
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putParcelable("camera", mcameraFileUri);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state is the Bundle built above; the camera Uri is restored before the
        // parent gets its own state back.
        Bundle b = (Bundle) state;
        mcameraFileUri = b.getParcelable("camera");
        super.onRestoreInstanceState(b.getParcelable("super"));
    }

    /**
     * 返回在线回复照相的回调
     * @param intent 返回的Intent数据
     * @param resultCode 状态码
     */
    public void cameraResult(Intent intent, int resultCode) {
        // On success the photo written to the saved Uri is added by its path; after the Activity
        // is recreated the Uri comes from the restored state.
        if (resultCode == Activity.RESULT_OK) {
            mpictureControl.setPicture(mcameraFileUri.getPath());
        }
        // Runs for every result code, cancelled ones included, so the picture panel is shown after
        // returning from the camera.
        mpictureIV.performClick();
    }

    /**
     * 清空
     */
    public void clear() {
        mpictureControl.clear();
        mlinkControl.clear();
        minputET.setText("");
    }

    /**
     * 关闭控制器
     */
    public void hideInputController() {
        // In the nul state nothing is shown, so nothing is closed.
        if (mstatus == STATUS.keyboard) {
            hideKeyboard();
        } else if (mstatus == STATUS.add || mstatus == STATUS.face) {
            downAttachmentView();
        }
    }

    /**
     * 响应Back按钮
     */
    public boolean backKeyDown() {
        boolean ret = false;
        // Back is consumed only while the panel is raised; otherwise false tells the caller to
        // handle it.
        if (mupFlag) {
            downAttachmentView();
            ret = true;
        }
        return ret;
    }

    /**
     * 设置点赞
     */
    public void setPraise() {
        mpraiseIV.setImageResource(R.drawable.img_praise_active);
        mpraise = true;
    }

    /**
     * 设置焦点
     */
    public void setFocus() {
        // Cancelling the previous timer keeps just one focus request pending.
        if (mtimer != null) {
            mtimer.cancel();
        }
        mtimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the focus calls are posted to the
                // UI thread.
                mactivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        minputET.requestFocus();
                        minputET.requestFocusFromTouch();
                    }
                });
            }
        };
        // Focus is requested after a one second delay.
        mtimer.schedule(task, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops a pending task from touching the field once this view has left the
        // window.
        if (mtimer != null) {
            mtimer.cancel();
        }
        super.onDetachedFromWindow();
    }

    /***************** 局部类定义 *****************/
    /**
     * 在线回复结果
     */
    public static class ReplyMultiInputResult {
        /** 文本 */
        public String text;
        /** 图片集 */
        public ArrayList<String> picsList;
        /** 超链接 */
        public LinkControl.LinkResult link;
    }

    /**
     * 初始化用户界面，加载xml布局，进行相关初始化工作
     */
    private void initUI() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with this view as parent, so its children become children of this
        // LinearLayout.
        inflater.inflate(R.layout.reply_multi_input_view, this);

        mtf = GlobalConfigure.getInstance().getConfigureService().getFont();
        mattachmentFL = (FrameLayout) findViewById(R.id.attachment_view_layout);
        // Hidden until upAttachmentView raises it.
        mattachmentFL.setVisibility(View.GONE);

        minputET = (EditText) findViewById(R.id.input_editText);
        minputET.setTypeface(mtf);

        msendBn = (Button) findViewById(R.id.send_button);
        msendBn.setTypeface(mtf);

        mpraiseIV = (ImageView) findViewById(R.id.praise_imageView);
        // The praise icon shows while the panel is down; add and face show only while it is up,
        // and the two panel methods swap them.
        mpraiseIV.setVisibility(View.VISIBLE);

        mfaceTB = (ToggleButton) findViewById(R.id.face_toggleButton);
        mfaceTB.setVisibility(View.GONE);

        maddIB = (ImageButton) findViewById(R.id.add_imageButton);
        maddIB.setVisibility(View.GONE);

        mfaceControl = (FaceControl) findViewById(R.id.face_View);
        mfaceControl.initView(true);
        mfaceControl.setOnSelectedFaceListener(new FaceSelectedListener());

        mpictureControl = (PictureControl) findViewById(R.id.picture_View);
        mpictureControl.setMaxCount(MAX_SEND_PICS);
        // The picture hint icon is visible only while the picture control reports a non-empty
        // selection.
        mpictureControl.setStateChangeListener(new PictureControlListener() {
            @Override
            public void stateChange(boolean isEmpty) {
                if (isEmpty) {
                    mpictureHintIV.setVisibility(INVISIBLE);
                } else {
                    mpictureHintIV.setVisibility(VISIBLE);
                }
            }
        });

        mlinkControl = (LinkControl) findViewById(R.id.link_View);
        // Same rule for the link hint: visible only while a link is set.
        mlinkControl.setStateChangeListener(new LinkControlListener() {
            @Override
            public void stateChange(boolean isEmpty) {
                if (isEmpty) {
                    mlinkHintIV.setVisibility(INVISIBLE);
                } else {
                    mlinkHintIV.setVisibility(VISIBLE);
                }
            }
        });

        mcontrolLL = (RelativeLayout) findViewById(R.id.controller_layout);
        mcontrolLL.setVisibility(View.VISIBLE);

        mlinkHintIV = (ImageView) findViewById(R.id.link_hint_imageView);;
        mpictureHintIV = (ImageView) findViewById(R.id.picture_hint_imageView);
        // Both hints start hidden and are shown by the state listeners above.
        mlinkHintIV.setVisibility(INVISIBLE);
        mpictureHintIV.setVisibility(INVISIBLE);

        mpraiseIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one praise is allowed per bar; later taps just show a tip.
                if (!mpraise) {     //只能点赞一次
                    mlistener.praise();
                } else {
                    Toast.makeText(mactivity, R.string.multi_praise_tip, Toast.LENGTH_SHORT).show();
                }
            }
        });

        minputET.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any focus gain means typing mode, so the add and face buttons are deselected.
                if (hasFocus) {
                    //当有焦点的时候，应该要交出焦点控制权
                    if (misTransfer) {
                        mlistener.changeFocus();
                        misTransfer = false;
                    } else {
                        misTransfer = true;
                    }
                    mstatus = STATUS.keyboard;
                    maddIB.setSelected(false);
                    mfaceTB.setChecked(false);
                }
            }
        });

        minputET.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the panel is down a tap hands focus to the listener, and misTransfer set
                // to false means a focus gain that follows flips it back instead of calling
                // changeFocus a second time.
                if (!mupFlag) {
                    mlistener.changeFocus();
                    misTransfer = false;
                }
                mstatus = STATUS.keyboard;
                maddIB.setSelected(false);
                mfaceTB.setChecked(false);
            }
        });

        mfaceTB.setOnCheckedChangeListener(new FaceButtonStatusListener());
        maddIB.setOnClickListener(new AddButtonStatusListener());

        ((ImageView)findViewById(R.id.link_ImageView)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link editor replaces the add menu inside the raised panel.
                mcontrolLL.setVisibility(View.INVISIBLE);
                mfaceControl.setVisibility(View.INVISIBLE);
                mpictureControl.setVisibility(View.INVISIBLE);
                mlinkControl.setVisibility(View.VISIBLE);
            }
        });

        ((ImageView)findViewById(R.id.camera_ImageView)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mcontrolLL.setVisibility(View.INVISIBLE);
                mfaceControl.setVisibility(View.INVISIBLE);
                mpictureControl.setVisibility(View.VISIBLE);
                mlinkControl.setVisibility(View.INVISIBLE);

                // The picture panel is shown first, so when it is already full the user sees the
                // pictures along with the limit toast.
                if (mpictureControl.isFull()) {
                    Toast.makeText(mactivity, R.string.picture_max_hint, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The Uri is kept in the field so cameraResult can read the photo path
                        // after the camera returns.
                        mcameraFileUri = Utils.getOutpuMediaFileUri(0);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mcameraFileUri);
                        mactivity.startActivityForResult(intent, SELECTED_CAMERA_RESULT);
                    } catch (Exception e) {
                        Toast.makeText(mactivity, R.string.camera_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mpictureIV = (ImageView)findViewById(R.id.picture_ImageView);
        mpictureIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mcontrolLL.setVisibility(View.INVISIBLE);
                mfaceControl.setVisibility(View.INVISIBLE);
                mpictureControl.setVisibility(View.VISIBLE);
                mlinkControl.setVisibility(View.INVISIBLE);
            }
        });

        msendBn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending does not clear the inputs; the caller uses clear() when it is done.
                ReplyMultiInputResult result = new ReplyMultiInputResult();
                result.text = minputET.getText().toString();
                result.picsList = mpictureControl.getSelectedPictures();
                result.link = mlinkControl.getLink();
                mlistener.input(result);
            }
        });

        minputET.setFocusable(true);
        minputET.setFocusableInTouchMode(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 在EditText的当前光标处插入字符串
     * @param spannableStr 要插入的字符串
     */
    private void insertEditText(SpannableString spannableStr) {
        // Inserts at the selection start without removing any selected text.
        int start = minputET.getSelectionStart();
        minputET.getText().replace(start, start, spannableStr, 0, spannableStr.length());
    }

    /**
     * 模拟删除操作，删除EditText光标处的一个字符，有可能是一个表情
     */
    private void deleteEditText() {
        // The delete goes through the field's own key handling, as a delete key press would,
        // instead of editing the text directly.
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        minputET.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mactivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(minputET.getWindowToken(), 0);
    }

    /**
     * 显示键盘
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) mactivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first so the field is the target of showSoftInput.
        minputET.requestFocus();
        imm.showSoftInput(minputET, 0);
    }

    /** 
     * 抬起附件
     */
    private void upAttachmentView() {
        // Layout and icon swap run only on the first raise; setFocus is still scheduled on every
        // call.
        if (!mupFlag) {
            LayoutParams lps = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mkeyboardHeight);
            mattachmentFL.setLayoutParams(lps);
            mattachmentFL.setVisibility(View.VISIBLE);

            mpraiseIV.setVisibility(View.GONE);
            maddIB.setVisibility(View.VISIBLE);
            mfaceTB.setVisibility(View.VISIBLE);
            mupFlag = true;
        }
        setFocus();
    }

    /**
     * 放下附件
     */
    private void downAttachmentView() {
        // mstatus is left as it is; the callers set it.
        mattachmentFL.setVisibility(View.GONE);
        maddIB.setVisibility(View.GONE);
        mfaceTB.setVisibility(View.GONE);
        mpraiseIV.setVisibility(View.VISIBLE);
        mupFlag = false;
    }

    /***************** 局部类定义 *****************/
    /**
     * 表情选择监听器，表情列表"点它"
     */
    class FaceSelectedListener implements FaceControl.onSelectedFaceListener {
        @Override
        public void onSelectedItem(Drawable d, String orginalStr) {
            // A new Drawable from the constant state keeps setBounds off the shared picker
            // drawable.
            Drawable drawable = d.getConstantState().newDrawable();
            // Sized to a square of the field's line height so the emoji sits in line with the
            // text.
            drawable.setBounds(0, 0, minputET.getLineHeight(), minputET.getLineHeight());
            ImageSpan imgSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
            // The emoji's text form stays in the field under an image span, so
            // getText().toString() at send time yields that text.
            SpannableString spString = new SpannableString(orginalStr);
            spString.setSpan(imgSpan, 0, orginalStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            insertEditText(spString);
        }

        @Override
        public void delete() {
            deleteEditText();
        }
    }

    /**
     * 监听窗口的大小以及变化，分为获取键盘高度和抬起附件这两个功能
     */
    private class WindowSizeChange implements ViewTreeObserver.OnGlobalLayoutListener {
        private final Rect mvisibleRect = new Rect();
        private View mlayout;
        private int mheightDiff = 0;

        public WindowSizeChange(View layout) {
            mlayout = layout;
        }

        @Override
        public void onGlobalLayout() {
            mlayout.getWindowVisibleDisplayFrame(mvisibleRect);
            // Root height minus visible frame height gives the covered part; e.g. root 1920 with a
            // visible frame 1080 tall gives 840.
            int heightDiff = mlayout.getRootView().getHeight() - (mvisibleRect.bottom - mvisibleRect.top);
            //在一些手机上，状态栏会计算进去，需要减去这个高度
            int sid = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (sid > 0) {
                // Continuing the example, subtracting a 60 pixel status bar leaves 780 as the
                // keyboard height.
                heightDiff -= getResources().getDimensionPixelSize(sid);
            }
            // Early layouts with no keyboard give values near 0 and are overwritten; the first
            // value over 100, such as 780, is then kept.
            if (mkeyboardHeight <= 100) {
                mkeyboardHeight = heightDiff;
            }
            // Reacts only when the difference changes, so repeated layouts with the same keyboard
            // state do nothing.
            if (heightDiff != mheightDiff) {
                //认为是键盘抬起标志
                if (heightDiff > 100) {
                    upAttachmentView();
                } else if (mstatus == STATUS.keyboard) {
                    downAttachmentView();
                }
                mheightDiff = heightDiff;
            }
        }
    }

    /**
     * 添加按钮的监听器
     */
    private class AddButtonStatusListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            maddIB.setSelected(true);
            // From typing or idle the keyboard is hidden and the panel raised in its place.
            if (mstatus == STATUS.keyboard || mstatus == STATUS.nul) {
                mstatus = STATUS.add;
                hideKeyboard();
                upAttachmentView();
            } else if (mstatus == STATUS.face){
                mstatus = STATUS.add;
                // From the face state mstatus is set to add before the toggle is clicked, so the
                // face listener's unchecked branch sees add and does not reopen the keyboard.
                mfaceTB.performClick();
            }

            // Whatever the previous state, the panel ends up showing only the add menu.
            mfaceControl.setVisibility(View.INVISIBLE);
            mcontrolLL.setVisibility(View.VISIBLE);

            mpictureControl.setVisibility(View.INVISIBLE);
            mlinkControl.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 表情按钮的监听器
     */
    private class FaceButtonStatusListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (isChecked) {
                // From typing, the keyboard is swapped for the emoji panel; from idle, the
                // keyboard is shown and the panel raised; from add, only the panel content
                // changes.
                if (mstatus == STATUS.keyboard) {
                    mstatus = STATUS.face;
                    hideKeyboard();
                    upAttachmentView();
                } else if (mstatus == STATUS.nul) {
                    mstatus = STATUS.face;
                    showKeyboard();
                    upAttachmentView();
                } else if (mstatus == STATUS.add){
                    mstatus = STATUS.face;
                    maddIB.setSelected(false);
                }

                mpictureControl.setVisibility(View.INVISIBLE);
                mlinkControl.setVisibility(View.INVISIBLE);
                mcontrolLL.setVisibility(View.INVISIBLE);
                mfaceControl.setVisibility(View.VISIBLE);
            } else {
                // Unchecking returns to typing only from the face state; the add button's
                // unchecking arrives with mstatus already add and is ignored.
                if (mstatus == STATUS.face) {
                    showKeyboard();
                    mstatus = STATUS.keyboard;
                }
            }
        }
    }
}
