/*
 * Offers a single Weibo share entry, built by the constructor and returned from getShareList. With
 * an app ID the entry has shareType 1, and share builds a fresh webpage message and sends it
 * through the registered API. Without one, the entry holds an explicit ACTION_SEND intent for the
 * first image-capable activity in an installed Weibo package (shareType 0), and share sends a file
 * plus the URL through it. misValid, cleared when registration fails, selects the dimmed icon and
 * makes share show a toast instead of sending.
 */
package com.obnotix.share_module;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_utils.Utils;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WeiboShare extends ShareModule{

    private String mappID;
    private IWeiboShareAPI mshareSDK;
    private ArrayList<ShareAppInfo> mshareList = new ArrayList<ShareAppInfo>();
    private boolean misValid = true; //Is the weiboapp avilable


    public WeiboShare(Activity context) {
        super(context);
        loadInfo();
    }

    @Override
    public boolean share(String url, String img, String title, String desc, ShareAppInfo sai) {
        boolean result = false;
        // Entries owned by another module and null or empty URLs return false at once.
        if (sai.sm != this || url == null || url.isEmpty())
            return result; //Bad share info

        // This guard covers both share types, though only a failed registration can clear the
        // flag.
        if (!misValid) {
            Toast.makeText(mcontext, R.string.weibo_app_uninstall_hint, Toast.LENGTH_SHORT).show();
            return result;
        }

        try {
            //from app
            if (sai.shareType == 1) {
                // When the installed app does not support the API, a toast is shown, yet result
                // still becomes true below.
                if (mshareSDK.isWeiboAppSupportAPI()) {
                    WeiboMultiMessage message = new WeiboMultiMessage();
                    WebpageObject mediaObject = new WebpageObject();
                    mediaObject.title = title;
                    // A null description falls back to the title; the title itself is passed as
                    // given, even when null.
                    mediaObject.description = desc != null ? desc : title;
                    mediaObject.identify = Utility.generateGUID();
                    Bitmap thumbBmp = BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.img_logo);
                    mediaObject.thumbData = Utils.bmpToByteArray(thumbBmp,true);
                    mediaObject.actionUrl = url;
                    message.mediaObject = mediaObject;

                    SendMultiMessageToWeiboRequest multRequest = new SendMultiMessageToWeiboRequest();
                    multRequest.multiMessage = message;
                    // The current time in milliseconds serves as the transaction string.
                    multRequest.transaction = String.valueOf(System.currentTimeMillis());
                    mshareSDK.sendRequest((Activity)mcontext, multRequest);

                } else {
                    Toast.makeText(mcontext, R.string.weibo_api_error, Toast.LENGTH_SHORT).show();
                }
            }else if (sai.shareType == 0) {
                // The stored intent is reused, so extras from earlier calls are overwritten.
                Intent intent = (Intent)sai.appAction;
                File file = getLinkFile();
                if (file == null)
                    return false;
                // When getLinkFile returns no file, the share has already ended with false before
                // this point.
                Uri uri = Uri.fromFile(file);
                intent.putExtra(Intent.EXTRA_TITLE, title != null ? title : "");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                mcontext.startActivity(intent);
            } else
                return result;
            result = true; //ok
        }catch (Exception e) {

        }
        return result;
    }

    @Override
    public ArrayList<ShareAppInfo> getShareList() {
        return mshareList;
    }

    private boolean loadInfo() {
        // Registration must run before buildWeiboShare, which reads mappID and misValid to choose
        // the entry kind and icon.
        mappID = loadAppID("weibo");
        if (mappID != null) {
            mshareSDK = WeiboShareSDK.createWeiboAPI(mcontext, mappID);
            boolean result = mshareSDK.registerApp();
            if (!result)
                misValid = false;
        }
        buildWeiboShare();

        return true;
    }

    private boolean buildWeiboShare() {
        ShareAppInfo weiboShare = null;
        if (mappID == null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            PackageManager pm = mcontext.getPackageManager();
            List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
            if (infos == null)
                return false;

            for (ResolveInfo info : infos) {
                if (!info.activityInfo.packageName.contains("com.sina.weibo"))
                    continue;
                weiboShare = new ShareAppInfo();
                weiboShare.appLabel = info.loadLabel(pm).toString();
                weiboShare.appIcon = info.loadIcon(pm);
                weiboShare.appPkgName = info.activityInfo.packageName;
                weiboShare.shareType = 0;
                Intent bintent = new Intent(Intent.ACTION_SEND);
                bintent.setComponent(new ComponentName(weiboShare.appPkgName,info.activityInfo.name));
                bintent.setType("image/*");
                weiboShare.appAction = bintent;
                break;
            }
        }else {
            // The SDK entry carries no appAction, because share builds its request fresh on each
            // call.
            weiboShare = new ShareAppInfo();
            if (misValid)
                weiboShare.appIcon = mcontext.getResources().getDrawable(R.drawable.img_share_weibo);
            else
                weiboShare.appIcon = mcontext.getResources().getDrawable(R.drawable.img_share_weibo_invalid);
            weiboShare.appLabel = mcontext.getResources().getString(R.string.share_sina_weibo);
            weiboShare.shareType = 1;
        }

        if (weiboShare != null) {
            // No shareID is set here, since this module's share never reads it.
            weiboShare.sm = this;
            mshareList.add(weiboShare);
        }
        return true;
    }

    private class WeiboListener implements IWeiboHandler.Response {
        @Override
        public void onResponse(BaseResponse response) {
            switch (response.errCode) {
                default:
                    return;
            }
        }
    }
}
