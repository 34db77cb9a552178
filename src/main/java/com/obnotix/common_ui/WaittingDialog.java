/*
 * Hint waiting dialog preset with the app's waiting message string.
 */
package com.obnotix.common_ui;

import android.content.Context;

import com.obnotix.R;

/**
 * 等待对话框：提示“请稍候”
 */
public class WaittingDialog extends HintWaittingDialog {
    public WaittingDialog(Context context) {
        super(context);
        setMessage(context.getResources().getString(R.string.waiting));
    }
}
