/*
 * Combines a text field, a send button and a toggle that swaps the soft keyboard for a face-picker
 * panel, and reports focus requests, panel visibility and submitted text to a
 * SimpleReplyMultiInputListener. A three-value status (nul, keyboard, face) and the flags
 * misTransfer and mupFlag decide what each focus change, click, toggle flip and layout pass does.
 * The panel's height comes from the keyboard height that a global-layout listener measures, so
 * setLayoutListener must be given the window's layout. setResultListener must be called before any
 * user input, because the listener is used without a null check.
 */
package com.obnotix.user_post;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.obnotix.R;
import com.obnotix.common_ui.FaceControl;
import com.obnotix.common_utils.GlobalConfigure;

import java.util.Timer;
import java.util.TimerTask;

public class SimpleReplyMultiInputController extends LinearLayout {
    /**
     * Carries the field's plain text to the listener's input callback; toString drops the image
     * spans, so faces arrive as their face strings.
     */
    public static class SimpleReplyMultiInputResult {
        public String text;
    }

    /**
     * nul means neither keyboard nor face panel has been chosen yet; keyboard and face record
     * which input the user picked last.
     */
    private enum STATUS{nul,face,keyboard};

    private Activity mactivity;
    private Typeface mtf;
    private EditText minputET;
    private Button msendBn;
    private ToggleButton mfaceTB;
    private FrameLayout mattachmentFL;
    private FaceControl mfaceControl;
    private STATUS mstatus = STATUS.nul;
    private SimpleReplyMultiInputListener mlistener;
    private Timer mfocusTimer;
    /**
     * Pixel height of the soft keyboard, learned in WindowSizeChange and used as the face panel
     * height so the panel fills the space the keyboard had.
     */
    private int mkeyboardHeight = 0;
    /**
     * When true, the next focus gain on the field counts as a user focus and is forwarded to
     * changeFocus; after a code-driven changeFocus it is set false, so the following focus gain is
     * swallowed and flips it back to true.
     */
    private boolean misTransfer = true;
    /**
     * True while the attachment frame is visible; only upAttachmentView sets it and only
     * downAttachmentView clears it.
     */
    private boolean mupFlag = false;

    /**
     * Each constructor casts the context to Activity, so the view must be created with an Activity
     * context or a ClassCastException is thrown.
     */
    public SimpleReplyMultiInputController(Context context) {
        super(context);
        mactivity = (Activity)context;
        initUI();
    }

    public SimpleReplyMultiInputController(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mactivity = (Activity)context;
        initUI();
    }

    public SimpleReplyMultiInputController(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mactivity = (Activity)context;
        initUI();
    }

    /**
     * Measures the keyboard height from this layout's visible frame on every layout pass; without
     * it mkeyboardHeight stays 0 and the face panel opens with zero height.
     */
    public void setLayoutListener(View layout)
    {
        ViewTreeObserver obs = layout.getViewTreeObserver();
        obs.addOnGlobalLayoutListener(new WindowSizeChange(layout));
    }

    public void setResultListener(SimpleReplyMultiInputListener listener)
    {
        mlistener = listener;
    }

    public void clear()
    {
        minputET.setText("");
    }

    public void start()
    {
        // Goes through the click handler, so status, focus transfer and the face toggle are set
        // just as a user tap would set them.
        minputET.performClick();
    }

    public void setReplyHint(String who)
    {
        StringBuffer hint = new StringBuffer(15);
        hint.append("@").append(who).append(":");
        minputET.setText(hint.toString());
    }

    /**
     * Closes whichever input is active: the keyboard in keyboard status, the panel in face status;
     * in nul status nothing happens.
     */
    public void hideInputController()
    {
        if (mstatus == STATUS.keyboard)
        {
            hideKeyboard();
        } else if (mstatus == STATUS.face)
        {
            downAttachmentView();
        }
    }

    /**
     * Returns true only when it closed an open face panel, so the caller can treat the back press
     * as handled.
     */
    public boolean backKeyDown()
    {
        boolean res = false;
        if (mupFlag)
        {
            res = true;
            downAttachmentView();
        }
        return res;
    }

    /**
     * Refocuses the field one second later and cancels any earlier pending request, so only the
     * latest one runs; the Timer fires on a background thread, hence runOnUiThread for the view
     * calls.
     */
    public void setFocus()
    {
        if (mfocusTimer != null)
        {
            mfocusTimer.cancel();
        }
        mfocusTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                mactivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the field was not focused, gaining focus here fires the focus
                        // listener, which toggles misTransfer.
                        minputET.requestFocus();
                        minputET.requestFocusFromTouch();
                        // Puts the cursor at the end, so inserted faces and typing append to the
                        // existing text.
                        minputET.setSelection(minputET.length());
                        // In face status the panel replaces the keyboard, so the keyboard is
                        // hidden again after focus returns.
                        if (mstatus == STATUS.face)
                        {
                            hideKeyboard();
                        }
                    }
                });
            }
        };
        mfocusTimer.schedule(task,1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels a pending focus task so it cannot run against a view that has left the window.
        if (mfocusTimer != null) {
            mfocusTimer.cancel();
        }
        super.onDetachedFromWindow();
    }

    private void insertEditText(SpannableString ss)
    {
        // Inserts at the selection start without removing selected text, so a selected range is
        // kept and the face goes before it.
        int iCursorStart = minputET.getSelectionStart();
        Editable edit_text =minputET.getText();//获取EditText的文字
        edit_text.replace(iCursorStart, iCursorStart, ss, 0, ss.length());
    }

    //删除
    private void deleteEditText()
    {
        // Sends a synthetic DEL key-down, so deletion follows the field's normal backspace
        // handling at the cursor.
        KeyEvent event1=new KeyEvent(0, KeyEvent.KEYCODE_DEL);
        minputET.onKeyDown(KeyEvent.KEYCODE_DEL, event1);
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) mactivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(minputET.getWindowToken(), 0);
    }

    private void showKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) mactivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        minputET.requestFocus();
        imm.showSoftInput(minputET, 0);
    }

    private void upAttachmentView()
    {
        // Sizes and shows the panel only while it is down, so repeated layout passes do not notify
        // the listener again; setFocus runs on every call.
        if (!mupFlag)
        {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mkeyboardHeight);
            mattachmentFL.setLayoutParams(p);
            mattachmentFL.setVisibility(View.VISIBLE);
            mupFlag = true;
            mlistener.status(true);
        }
        setFocus();
    }

    /**
     * Hides the panel and notifies the listener even if the panel was already hidden; status is
     * left unchanged.
     */
    private void downAttachmentView()
    {
        mattachmentFL.setVisibility(View.GONE);
        mupFlag = false;
        mlistener.status(false);
    }

    /**
     * Detects the soft keyboard by comparing the root view height with the visible window frame on
     * each global layout, then opens or closes the face panel.
     */
    private class WindowSizeChange implements ViewTreeObserver.OnGlobalLayoutListener {
        private final Rect mvisibleRect = new Rect();
        private View mlayout;
        private int mheightDiff = 0;

        public WindowSizeChange(View layout)
        {
            mlayout = layout;
        }

        @Override
        public void onGlobalLayout() {
            mlayout.getWindowVisibleDisplayFrame(mvisibleRect);
            // Worked example: root height 1920 with visible frame top 72 and bottom 1000 gives
            // 1920 - 928 = 992; subtracting a 72-pixel status bar leaves 920, which counts as an
            // open keyboard.
            int heightDiff = mlayout.getRootView().getHeight() - (mvisibleRect.bottom - mvisibleRect.top);
            // The status bar height is subtracted only when the platform exposes the dimension; if
            // resourceId is 0, the difference still includes the status bar.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                heightDiff -= getResources().getDimensionPixelSize(resourceId);
            }
            // While no keyboard has been seen, this tracks the current difference; the first value
            // above 100 pixels then stays as the keyboard height.
            if (mkeyboardHeight <= 100) {
                mkeyboardHeight = heightDiff;
            }
            // Acts only when the difference changes, so repeated layouts at the same size do not
            // reopen or close the panel.
            if (heightDiff != mheightDiff)
            {
                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    upAttachmentView();
                } else {
                    // When the keyboard goes away in keyboard status the panel closes too; in face
                    // status the panel stays open, since hiding the keyboard is how face mode
                    // shows it.
                    if (mstatus == STATUS.keyboard)
                    {
                        downAttachmentView();
                    }
                }
                mheightDiff = heightDiff;
            }

        }
    }

    class FaceSelectedListener implements FaceControl.onSelectedFaceListener
    {

        @Override
        public void onSelectedItem(Drawable drawable, String faceString) {
            //获取到表情的drawable
            Drawable fd = drawable;
            // Makes a new Drawable from the constant state, so setting bounds here leaves the
            // picker's own drawable unchanged.
            Drawable nd = fd.getConstantState().newDrawable();
            // Square image sized to the field's line height, e.g. 48 by 48 pixels for a 48-pixel
            // line.
            nd.setBounds(0, 0, minputET.getLineHeight(), minputET.getLineHeight());//设置表情图片的显示大小
            //展示表情
            ImageSpan span = new ImageSpan(nd, ImageSpan.ALIGN_BASELINE);
            // The span covers the whole face string, so the field shows the image while its text,
            // and therefore the sent text, holds the face string.
            SpannableString spannableString = new SpannableString(faceString);
            spannableString.setSpan(span, 0, faceString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            insertEditText(spannableString);//将选择的表情添加到输入框中
        }

        @Override
        public void delete() {
            deleteEditText();
        }
    }

    private class FaceButtonStatusListener implements CompoundButton.OnCheckedChangeListener
    {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking from keyboard status switches straight to the panel; checking from nul only
            // asks for focus through changeFocus and sets misTransfer false, so the resulting
            // focus gain is not taken as a keyboard request.
            if (isChecked)
            {
                if (mstatus == STATUS.keyboard)
                {
                    mstatus = STATUS.face;
                    hideKeyboard();
                    upAttachmentView();
                } else if (mstatus == STATUS.nul) {
                    mstatus = STATUS.face;
                    misTransfer = false;
                    mlistener.changeFocus();
                }
            } else {
                // Unchecking in face status brings the keyboard back; in keyboard status, as when
                // the field's click handler unchecks the toggle, nothing happens.
                if (mstatus == STATUS.face)
                {
                    showKeyboard();
                    mstatus = STATUS.keyboard;
                }
            }

        }
    }

    private void initUI()
    {
        LayoutInflater lay = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the layout's children directly to this LinearLayout, so the findViewById calls
        // below search the inflated views.
        lay.inflate(R.layout.simple_reply_multi_input_view, this, true);
        mtf = GlobalConfigure.getInstance().getConfigureService().getFont();

        mattachmentFL = (FrameLayout)findViewById(R.id.attachment_view_layout);
        mattachmentFL.setVisibility(View.GONE);

        minputET = (EditText)findViewById(R.id.input_editText);
        minputET.setTypeface(mtf);

        msendBn = (Button)findViewById(R.id.send_button);
        msendBn.setTypeface(mtf);

        mfaceTB = (ToggleButton)findViewById(R.id.face_toggleButton);
        mfaceControl = (FaceControl)findViewById(R.id.face_View);
        mfaceControl.initView(true);
        mfaceControl.setOnSelectedFaceListener(new FaceSelectedListener());

        minputET.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    // A focus gain that this class did not cause moves to keyboard status and asks
                    // the listener to change focus; a focus gain expected after a code-driven
                    // changeFocus only resets misTransfer.
                    if (misTransfer)
                    {
                        mstatus = STATUS.keyboard;
                        mlistener.changeFocus();
                        misTransfer = false;
                    } else {
                        misTransfer = true;
                    }
                }
            }
        });

        minputET.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap while the panel is down asks for a focus change and suppresses the next
                // focus event; status then becomes keyboard, so unchecking the toggle does nothing
                // in its listener.
                if (!mupFlag)
                {
                    mlistener.changeFocus();
                    misTransfer = false;
                }
                mstatus = STATUS.keyboard;
                mfaceTB.setChecked(false);
            }
        });
        mfaceTB.setOnCheckedChangeListener(new FaceButtonStatusListener());

        msendBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current text without clearing the field; clear() empties it.
                SimpleReplyMultiInputResult res = new SimpleReplyMultiInputResult();
                res.text = minputET.getText().toString();
                mlistener.input(res);
            }
        });

        minputET.setFocusable(true);
        minputET.setFocusableInTouchMode(true);
    }

}
