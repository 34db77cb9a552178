/*
 * Shows a draggable pencil icon in a non-focusable popup anchored to a parent view's bottom-right
 * corner. Dragging the icon moves the popup and updates mposX and mposY, which show() reuses to
 * place the popup on later calls. Icon clicks go to the listener given to setOnClickListener.
 */
package com.obnotix.common_ui;

import android.app.Activity;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.obnotix.R;

public class FloatPencilView extends LinearLayout{
	private PopupWindow mpw = null;
	private ImageView mfloatPencilIV = null;
	private View mpView = null;
	private View.OnClickListener mlistener = null;
	/**
	 * Static, so the first instance fixes it at a tenth of its display's height for all later
	 * instances.
	 */
	private static int mdy = 0;
	private int mposX = 0;
	private int mposY = 0;

	public FloatPencilView(Activity context, View parentView){
		super(context);
		mpView = parentView;
		if(mdy == 0){
			Display display = context.getWindowManager().getDefaultDisplay();
			mdy = display.getHeight()/10;
		}
		mposX = 30;
		// Clamps the bottom offset to 100..200: a 1920-pixel display gives 192, an 800-pixel one
		// gives 80, raised to 100.
		mposY = mdy>200?200:mdy;
		mposY = mposY<100?100:mposY;
		View v = context.getLayoutInflater().inflate(R.layout.float_pencil_view, null);
		mfloatPencilIV = (ImageView) v.findViewById(R.id.pencil_imageView);
		mfloatPencilIV.setAlpha(255);
		mpw = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				false);
		mpw.setAnimationStyle(R.style.WritePopupAnimation);
		mfloatPencilIV.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v){
				if(mlistener!=null){
					mlistener.onClick(v);
				}
			}
		});
		mfloatPencilIV.setOnTouchListener(new OnTouchListener(){
			int lastX,lastY;
			int paramX, paramY;
			// kept across events so a drag still consumes the release
			boolean isMove;
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					paramX = mposX;
					paramY = mposY;	
					isMove = false;
					break;
				case MotionEvent.ACTION_MOVE:
					int dx = (int) event.getRawX() - lastX;
					int dy = (int) event.getRawY() - lastY;
					// Offsets count from the bottom-right corner, so dragging right or down
					// shrinks them and the popup follows the finger.
					mposX = paramX-dx;
					mposY = paramY-dy;
					mpw.update(mposX, mposY, -1, -1);
					isMove = true;
					break;
				case MotionEvent.ACTION_UP:
					int upX = (int) event.getRawX();  
					int upY = (int) event.getRawY();
					// A release within 5 pixels of the press counts as a tap, and returning false
					// lets the click fire.
					if(Math.abs(lastX - upX) < 5 && Math.abs(lastY - upY)<5){
						isMove = false;
					}
					break;
				default:
					break;
				}
				return isMove;
			}
		});
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener listener){
		mlistener = listener;
	}
	
	public void hide(){
		mpw.dismiss();
	}
	
	public void show(){
		mpw.showAtLocation(mpView, Gravity.BOTTOM | Gravity.RIGHT, mposX, mposY); 
	}
	
	public void destory(){
		
	}
}
