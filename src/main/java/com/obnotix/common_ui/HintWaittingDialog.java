/*
 * Shows a dialog with no title and a transparent window that holds a single hint text in the
 * configured font.
 */
package com.obnotix.common_ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;

public class HintWaittingDialog extends Dialog{
	private TextView mcontent = null;
	private String mtext = "";
	public HintWaittingDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hint_waitting_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mcontent = (TextView)findViewById(R.id.hint_textView); 
		mcontent.setTypeface(GlobalConfigure.getInstance().getConfigureService().getFont());
	}

	/**
	 * Stores the text for show and sets it at once only if the view exists, so it can be called
	 * before the dialog is first created.
	 */
	public void setMessage(String hint){
		mtext = hint;
		if(mcontent != null){
			mcontent.setText(mtext);
		}
	}

	@Override
	public void show() {
		// The first show runs onCreate, which finds mcontent, so the stored text is applied after
		// super.show.
		super.show();
		mcontent.setText(mtext);
	}
}
