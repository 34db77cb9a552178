/*
 * Holds one share target: its label, package, action object, icon, the ShareModule that performs
 * the share, and its id and type codes.
 */
package com.obnotix.share_module;

import android.graphics.drawable.Drawable;

/**
 * 定义分享应用信息
 */
public class ShareAppInfo {
    public String appLabel;    // 分享渠道的显示名称，qq/微信等
    public String appPkgName;
    public Object appAction;    // 分享使用的Intent
    public Drawable appIcon;    // 应用程序图标
    public ShareModule sm;
    public int shareID;
    public int shareType;
}
