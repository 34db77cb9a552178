/*
 * Offers WeChat sharing as two entries, timeline and friend chat, built once by the constructor
 * into a list that callers read through getShareList and hand back to share. When an app ID is
 * loaded, the entries carry SDK requests (shareType 1) sent through the registered API. Otherwise
 * they carry explicit ACTION_SEND intents aimed at a matching activity of an installed WeChat
 * package (shareType 0). misValid, cleared only when registration fails, picks the dimmed icons at
 * build time and blocks every later share with a toast. share routes each entry by its shareID to
 * the friend or timeline sender.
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
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WeiXinShare extends ShareModule {

    /**
     * Stored in each entry's shareID so share can tell the two WeChat targets apart.
     */
    private static final int ID_FRIEND = 0;
    private static final int ID_TIMELINE = 1;

    private IWXAPI mwxapi;
    private String mappID;
    /**
     * Turns false only when registerApp fails, so without an app ID it stays true.
     */
    private boolean misValid = true;
    private ArrayList<ShareAppInfo> mshareList = new ArrayList<ShareAppInfo>();

    public WeiXinShare(Activity context) {
        super(context);
        loadInfo();
    }

    @Override
    public boolean share(String url, String img, String title, String desc, ShareAppInfo sai) {
        boolean result = false;
        // Entries owned by another module (sm is not this) and null or empty URLs are refused with
        // false before any work.
        if (sai.sm != this || url == null || url.isEmpty())
            return result;

        // An entry whose shareID matches neither constant falls through and returns false.
        if (sai.shareID == ID_FRIEND)
            result = shareFriend(url, img, title, desc, sai);
        else if (sai.shareID == ID_TIMELINE)
            result = shareTimeLine(url, img, title, desc, sai);
        return result;
    }

    @Override
    public ArrayList<ShareAppInfo> getShareList() {
        return mshareList;
    }

    private boolean loadInfo() {
        // Registration must come before the build steps, because they read mappID and misValid to
        // choose the entry kind and icon.
        mappID = loadAppID("weixin");
        if (mappID != null) {
            mwxapi = WXAPIFactory.createWXAPI(mcontext, mappID, true);
            boolean result = mwxapi.registerApp(mappID);
            if (!result)
                misValid = false;
        }

        // Timeline is built before friend, so when both exist the timeline entry comes first in
        // the list.
        buildTimeLine();
        buildFriend();

        return true;
    }

    private boolean buildTimeLine() {
        ShareAppInfo shareTimeLine = null;
        // Without an app ID, the first resolved activity whose package contains the WeChat package
        // name and whose class name contains ShareToTimeLineUI is used. If none matches, no
        // timeline entry is added and the method still returns true.
        if (mappID == null) {
            Intent wpintent = new Intent(Intent.ACTION_SEND);
            wpintent.setType("image/*");
            PackageManager pm = mcontext.getPackageManager();
            List<ResolveInfo> infos = pm.queryIntentActivities(wpintent, 0);
            if (infos == null)
                return false;
            for (ResolveInfo info : infos) {
                if (!info.activityInfo.packageName.contains("com.tencent.mm"))
                    continue;
                if (!info.activityInfo.name.contains("ShareToTimeLineUI"))
                    continue;
                shareTimeLine = new ShareAppInfo();
                shareTimeLine.appLabel = info.loadLabel(pm).toString();
                shareTimeLine.appIcon = info.loadIcon(pm);
                shareTimeLine.appPkgName = info.activityInfo.packageName;
                shareTimeLine.shareType = 0;
                // The new intent is pinned to that exact component, so startActivity later goes
                // straight to it; shareTimeLine fills in its extras.
                Intent bintent = new Intent(Intent.ACTION_SEND);
                bintent.setComponent(new ComponentName(shareTimeLine.appPkgName,info.activityInfo.name));
                bintent.setType("image/*");
                shareTimeLine.appAction = bintent;
                break;
            }
        }else {
            shareTimeLine = new ShareAppInfo();
            if (misValid)
                shareTimeLine.appIcon = mcontext.getResources().getDrawable(R.drawable.img_share_weixin_timeline);
            else
                shareTimeLine.appIcon = mcontext.getResources().getDrawable(R.drawable.img_share_weixin_timeline_invalid);
            shareTimeLine.appLabel = mcontext.getResources().getString(R.string.share_weixin_timeline);
            shareTimeLine.shareType = 1;

            // Only the scene is fixed here; shareTimeLine writes transaction and message into this
            // same stored object on every send.
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            shareTimeLine.appAction = req;
        }

        if (shareTimeLine != null) {
            // Tagging the entry with this module and ID_TIMELINE is what lets share accept it and
            // route it.
            shareTimeLine.sm = this;
            shareTimeLine.shareID = ID_TIMELINE;
            mshareList.add(shareTimeLine);
        }
        return true;
    }

    private boolean buildFriend() {
        ShareAppInfo shareFriend = null;
        if (mappID == null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            PackageManager pm = mcontext.getPackageManager();
            List<ResolveInfo> infos = pm.queryIntentActivities(intent,0);
            if (infos == null)
                return false;
            // Unlike the timeline search, any text/plain ACTION_SEND activity in a WeChat package
            // qualifies, so the first one the package manager lists wins.
            for (ResolveInfo info : infos) {
                if (!info.activityInfo.packageName.contains("com.tencent.mm"))
                    continue;
                shareFriend = new ShareAppInfo();
                shareFriend.appLabel = info.loadLabel(pm).toString();
                shareFriend.appIcon = info.loadIcon(pm);
                shareFriend.appPkgName = info.activityInfo.packageName;
                shareFriend.shareType = 0;
                Intent bintent = new Intent(Intent.ACTION_SEND);
                bintent.setComponent(new ComponentName(shareFriend.appPkgName,info.activityInfo.name));
                bintent.setType("text/plain");
                shareFriend.appAction = bintent;
                break;
            }
        }else {
            shareFriend = new ShareAppInfo();
            if (misValid)
                shareFriend.appIcon = mcontext.getResources().getDrawable(R.drawable.img_share_weixin_friend);
            else
                shareFriend.appIcon = mcontext.getResources().getDrawable(R.drawable.img_share_weixin_friend_invalid);
            shareFriend.appLabel = mcontext.getResources().getString(R.string.share_weixin_friend);
            shareFriend.shareType = 1;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The session scene targets a chat; the request object is stored and reused the same
            // way as the timeline one.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            shareFriend.appAction = req;
        }

        if (shareFriend != null) {
            shareFriend.sm = this;
            shareFriend.shareID = ID_FRIEND;
            mshareList.add(shareFriend);
        }
        return true;
    }

    private boolean shareFriend(String url, String img, String title, String desc, ShareAppInfo sai) {
        boolean result = false;
        // While registration has failed, a toast is shown and false returned instead of sending.
        if (!misValid) {
            Toast.makeText(mcontext, R.string.weixin_app_uninstall_hint, Toast.LENGTH_SHORT).show();
            return result;
        }
        // Any exception thrown below, such as a failed cast or an activity that cannot be started,
        // is swallowed and leaves result false.
        try {
            if (sai.shareType == 1) {
                WXMediaMessage message = buildMessage(url, img, title, desc);
                SendMessageToWX.Req req = (SendMessageToWX.Req)sai.appAction;
                // The current time in milliseconds becomes the transaction string.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = message;
                mwxapi.sendReq(req);
            }else {
                Intent intent = (Intent)sai.appAction;
                // Extras go onto the stored intent itself, so each call overwrites the title and
                // text left by the previous one.
                intent.putExtra(Intent.EXTRA_TITLE, title != null ? title : "");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                mcontext.startActivity(intent);
            }
            result = true;
        }catch (Exception e) {

        }
        return result;
    }

    private boolean shareTimeLine(String url, String img, String title, String desc, ShareAppInfo sai) {
        boolean result = false;
        if (!misValid) {
            Toast.makeText(mcontext, R.string.weixin_app_uninstall_hint, Toast.LENGTH_SHORT).show();
            return result;
        }
        try {
            if (sai.shareType == 1) {
                WXMediaMessage message = buildMessage(url, img, title, desc);
                SendMessageToWX.Req req = (SendMessageToWX.Req)sai.appAction;
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = message;
                mwxapi.sendReq(req);
            }else {
                Intent intent = (Intent)sai.appAction;
                // This path needs a file from getLinkFile as its stream; when none is returned the
                // share ends with false.
                File file = getLinkFile();
                if (file == null)
                    return false;
                Uri uri = Uri.fromFile(file);
                intent.putExtra(Intent.EXTRA_TITLE, title != null ? title : "");
                // Here the URL goes under the Kdescription key, not EXTRA_TEXT as in shareFriend.
                intent.putExtra("Kdescription", url);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                mcontext.startActivity(intent);
            }
            result = true;
        }catch (Exception e) {

        }
        return result;
    }

    /**
     * Wraps the URL in a webpage message; null title and description become empty strings, and the
     * thumbnail comes from the bundled logo drawable.
     */
    private WXMediaMessage buildMessage(String url, String img, String title, String desc) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg =  new WXMediaMessage(webpage);
        msg.title = title != null ? title : "";
        msg.description = desc != null ? desc : "";
        Bitmap thumbBmp = BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.img_logo);
        msg.thumbData = Utils.bmpToByteArray(thumbBmp, true);
        return msg;
    }

}
