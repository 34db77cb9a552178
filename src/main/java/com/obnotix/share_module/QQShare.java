/*
 * Offers up to two share entries, QQ friend and QQ zone, each backed by the Tencent SDK when
 * loadAppID("qq") yields an app ID, or otherwise by a matching installed activity found through
 * the package manager. The constructor runs loadInfo, which sets mappID, mtencent and the listener
 * before the build methods, since both branch on mappID; the friend entry is therefore always
 * listed before the zone entry. share() checks that the entry belongs to this module, picks the
 * channel by shareID, then the SDK or intent path by shareType. SDK results only reach the
 * listener if the host activity forwards them through onActivityResult.
 */
package com.obnotix.share_module;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.obnotix.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QQShare extends ShareModule {
    /**
     * Tagged onto each entry as shareID so share() can route it; both build methods set it.
     */
    private static final int ID_QQ_FRIEND = 0;
    private static final int ID_QQ_ZONE = 1;

    private ArrayList<ShareAppInfo> mshareList = new ArrayList<ShareAppInfo>();
    private Tencent mtencent;
    /**
     * Stays null without an app ID; the SDK branches only run for TYPE_SDK entries, which exist
     * only when mtencent and this listener were created.
     */
    private BaseUiListener mresultListener = null;
    private String mappID;
    public QQShare(Activity context) {
        super(context);
        loadInfo();
    }

    /**
     * 实现分享
     *
     * @param url   分享链接
     * @param img   封面图URL地址
     * @param title 分享标题
     * @param desc  分享的描述信息
     * @param sai   分享类型
     * @return 分享是否成功返回结果
     */
    public boolean share(String url, String img, String title, String desc, ShareAppInfo sai) {
        boolean ret = false;
        // Rejects entries built by another module and null or empty links, returning false without
        // starting anything.
        if (sai.sm != this || url == null || url.isEmpty()) {
            return ret;
        }

        // An entry with any other shareID falls through and returns false.
        if (sai.shareID == ID_QQ_FRIEND) { // QQ分享
            ret = shareQQFriend(url, img, title, desc, sai);
        } else if (sai.shareID == ID_QQ_ZONE) { // QQ空间分享
            ret = shareQQZone(url, img, title, desc, sai);
        }

        return ret;
    }


    /**
     * 获取当前支持的分享列表
     *
     * @return
     */
    public ArrayList<ShareAppInfo> getShareList() {
        return mshareList;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-null mappID means loadInfo created mtencent, so the result can be handed to the
        // SDK; without an app ID there is nothing to forward.
        if (mappID != null) {
            return mtencent.onActivityResult(requestCode, resultCode, data);
        }

        return false;
    }

    /**
     * Always returns true; a missing channel just leaves its entry out of the list.
     */
    private boolean loadInfo() {
        mappID = loadAppID("qq");
        if (mappID != null) {
            mtencent = Tencent.createInstance(mappID, mcontext.getApplicationContext());
            mresultListener = new BaseUiListener();
        }

        buildQQShare();
        buildQQZoneShare();
        return true;
    }



    private boolean buildQQShare() {
        ShareAppInfo shareQQ = null;
            // With an app ID the entry uses bundled icon and label and has neither package name
            // nor intent, since the SDK does the sending.
            if (mappID != null) {
                shareQQ = new ShareAppInfo();
                shareQQ.appIcon = mcontext.getResources().getDrawable(R.drawable.img_share_qq);
                shareQQ.appLabel = mcontext.getResources().getString(R.string.share_qq_friend);
                shareQQ.shareType = TYPE_SDK;
            } else {
                Intent intent = new Intent(Intent.ACTION_SEND); // 启动分享发送的属性
                intent.setType("text/plain"); // 分享发送的数据类型
                PackageManager packageManager = mcontext.getPackageManager();
                // 获取手机支持的分享渠道
                List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);
                // A null query result adds no friend entry and returns false.
                if (resInfo == null) {
                    return false;
                }

                for (ResolveInfo info : resInfo) {
                    String packageName = info.activityInfo.packageName;
                    // The first activity whose package contains the QQ name wins because of the
                    // break; if none matches, shareQQ stays null and nothing is added.
                    if (packageName.contains("com.tencent.mobileqq")) { // qq分享
                        shareQQ = new ShareAppInfo();
                        shareQQ.appLabel = info.loadLabel(packageManager).toString();
                        shareQQ.appIcon = info.loadIcon(packageManager);
                        shareQQ.appPkgName = info.activityInfo.packageName;
                        shareQQ.shareType = TYPE_REGISTER;
                        Intent bintent = new Intent(Intent.ACTION_SEND);
                        bintent.setComponent(new ComponentName(shareQQ.appPkgName, info.activityInfo.name));
                        bintent.setType("text/plain");
                        shareQQ.appAction = bintent;
                        break;
                    }
                }
            }

            // Back-reference and ID are set here for both branches, so share() can later verify
            // ownership and dispatch.
            if (shareQQ != null) {
                shareQQ.sm = this;
                shareQQ.shareID = ID_QQ_FRIEND;
                mshareList.add(shareQQ);
            }

        return true;
    }




    private boolean buildQQZoneShare() {
        ShareAppInfo shareZone = null;

        if (mappID != null) {
            shareZone = new ShareAppInfo();
            shareZone.appIcon = mcontext.getResources().getDrawable(R.drawable.img_share_qzone);
            shareZone.appLabel = mcontext.getResources().getString(R.string.share_qq_zone);
            shareZone.shareType = TYPE_SDK;
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND); // 启动分享发送的属性
            // Queries image handlers because the fallback path attaches a file stream, not just
            // text.
            intent.setType("image/*");    // 分享发送的数据类型
            PackageManager packageManager = mcontext.getPackageManager();
            List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);
            if (resInfo == null) {
                return false;
            }

            for (ResolveInfo info : resInfo) {
                String packageName = info.activityInfo.packageName;
                // The first match wins; no match means no zone entry, while the method still
                // returns true.
                if (packageName.contains("com.qzone")) { // qq空间分享
                    shareZone = new ShareAppInfo();
                    shareZone.appLabel = info.loadLabel(packageManager).toString();
                    shareZone.appIcon = info.loadIcon(packageManager);
                    shareZone.appPkgName = info.activityInfo.packageName;
                    shareZone.shareType = TYPE_REGISTER;
                    Intent bintent = new Intent(Intent.ACTION_SEND);
                    bintent.setComponent(new ComponentName(shareZone.appPkgName, info.activityInfo.name));
                    bintent.setType("image/*");
                    shareZone.appAction = bintent;
                    break;
                }
            }
        }

        if (shareZone != null) {
            shareZone.sm = this;
            shareZone.shareID = ID_QQ_ZONE;
            mshareList.add(shareZone);
        }

        return true;
    }

    private boolean shareQQFriend(String url, String img, String title, String desc, ShareAppInfo sai) {
        boolean ret = true;

        try {
            if (sai.shareType == TYPE_SDK) {
                // Null title and summary become "", and imageUrl is only put when an image link is
                // given.
                final Bundle params = new Bundle();
                params.putInt("req_type", 1);
                params.putString("targetUrl", url);
                params.putString("title", title == null ? "" : title);
                params.putString("summary", desc == null ? "" : desc);
                if (img != null && !img.isEmpty()) {
                    params.putString("imageUrl", img);
                }

                // The cast relies on the Activity passed to the constructor; the SDK reports the
                // outcome later through mresultListener, so true here only means the call did not
                // throw.
                mtencent.shareToQQ((Activity)mcontext, params, mresultListener);
            } else {
                // Fallback sends plain text to the stored explicit intent, overwriting extras from
                // earlier shares.
                Intent intent = (Intent)sai.appAction;
                intent.putExtra(Intent.EXTRA_TITLE, title == null ? "" : title);
                intent.putExtra(Intent.EXTRA_TEXT, url);
                mcontext.startActivity(intent);
            }
        } catch (Exception e) {
            // Any exception on either path, including a null mtencent or a failed start, becomes
            // false.
            ret = false;
        }

        return ret;
    }




    private boolean shareQQZone(String url, String img, String title, String desc, ShareAppInfo sai) {
        boolean ret = true;

        try {
            if (sai.shareType == TYPE_SDK) {
                final Bundle params = new Bundle();
                params.putInt("req_type", 1);
                params.putString("title", title == null ? "" : title);
                params.putString("summary", desc == null ? "" : desc);
                params.putString("targetUrl", url);
                // The zone request takes a list of image links; with no image the list is sent
                // empty rather than omitted.
                ArrayList<String> imgList = new ArrayList<String>();
                if (img != null && !img.isEmpty()) {
                    imgList.add(img);
                }

                params.putStringArrayList("imageUrl", imgList);
                mtencent.shareToQzone((Activity)mcontext, params, mresultListener);
            } else {
                Intent intent = (Intent)sai.appAction;
                // The file from getLinkFile is sent as the stream; a null file ends the share with
                // false before anything starts.
                File linkFile = getLinkFile();
                if (linkFile == null) {
                    return false;
                }

                Uri imgUri = Uri.fromFile(linkFile);
                intent.putExtra(Intent.EXTRA_TITLE, title == null ? "" : title);
                intent.putExtra(Intent.EXTRA_TEXT, url);
                intent.putExtra(Intent.EXTRA_STREAM, imgUri);
                mcontext.startActivity(intent);
            }
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }


    /**
     * Shows a share_ok toast on completion and a toast with the SDK error code, message and detail
     * on error; a cancel shows nothing.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            Toast.makeText(mcontext, R.string.share_ok, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError e) {
            Toast.makeText(mcontext, "code:" + e.errorCode + ", message:" + e.errorMessage + ", detail:" + e.errorDetail,
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
        }
    }
}
