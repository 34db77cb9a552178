/*
 * Dialog whose whole content is a share popup built from the given title and image file path; the
 * middle share field is passed empty, and touching outside the dialog dismisses it.
 */
package com.obnotix.common_ui;

import android.app.Activity;
import android.app.Dialog;

import com.obnotix.h5_activity.SharePopupWindow;
import com.obnotix.share_module.ShareImageManager;

/**
 * 分享应用二维码图片的对话框
 */
public class AppShareDialog extends Dialog {
    public AppShareDialog(Activity context, int themeResId, String imageFilePath, String title) {
        super(context, themeResId);
        SharePopupWindow spw = new SharePopupWindow(context, new ShareImageManager(context));
        spw.setShareInfo(title, "", imageFilePath);
        setContentView(spw);
        setCanceledOnTouchOutside(true);
    }
}
