/*
 * Builds, once at construction, a share list of installed activities that accept an ACTION_SEND of
 * plain text, leaving out packages whose names contain "tencent", "weibo" or "qzone". Each entry
 * holds an explicit intent aimed at its activity. share() fills that stored intent with the title
 * and link and starts it.
 */
package com.obnotix.share_module;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享到系统支持的其他分享渠道，分享内容为文本形式的链接
 */
public class OtherShare extends ShareModule {
    /**
     * Filled only by buildMessageShare; getShareList hands out this same list object, so entry
     * positions are the build order.
     */
    private ArrayList<ShareAppInfo> mshareList = new ArrayList<ShareAppInfo>();
    public OtherShare(Activity context) {
        super(context);

        buildMessageShare();
    }


    public ArrayList<ShareAppInfo> getShareList() {
        return mshareList;
    }


    public boolean share(String url, String img, String title, String desc, ShareAppInfo sai) {
        boolean ret = true;
        try {
            Intent intent = (Intent)sai.appAction;
            // The stored intent is reused on every call, so these puts overwrite the previous
            // title and text; a null title becomes "".
            intent.putExtra(Intent.EXTRA_TITLE, title == null ? "" : title);
            intent.putExtra(Intent.EXTRA_TEXT, url);
            mcontext.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no matching activity or appAction not being an Intent, ends as
            // false instead of propagating.
            ret = false;
        }

        return ret;
    }




    /**
     * 共享到短息等
     * @return
     */
    private boolean buildMessageShare() {
        Intent intent = new Intent(Intent.ACTION_SEND); // 启动分享发送的属性
        intent.setType("text/plain"); // 分享发送的数据类型
        PackageManager packageManager = mcontext.getPackageManager();
        // 获取手机支持的分享渠道
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);
        // A null query result leaves the list empty.
        if (resInfo == null) {
            return false;
        }

        for (ResolveInfo info : resInfo) {
            String packageName = info.activityInfo.packageName;
            // Substring match, so any package containing one of these words anywhere in its name
            // is skipped.
            if (packageName.contains("tencent") || packageName.contains("weibo") || packageName.contains("qzone")) {
                continue;
            }

            ShareAppInfo appInfo = new ShareAppInfo();
            appInfo.appLabel = info.loadLabel(packageManager).toString();
            appInfo.appIcon = info.loadIcon(packageManager);
            appInfo.appPkgName = info.activityInfo.packageName;
            appInfo.shareType = TYPE_REGISTER;
            Intent bintent = new Intent(Intent.ACTION_SEND);
            bintent.setComponent(new ComponentName(appInfo.appPkgName, info.activityInfo.name));
            bintent.setType("text/plain");
            appInfo.appAction = bintent;
            appInfo.sm = this;
            mshareList.add(appInfo);
        }

        return true;
    }
}
