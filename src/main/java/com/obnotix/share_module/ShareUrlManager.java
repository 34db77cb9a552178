/*
 * Gathers share targets from the WeiXinShare, QQShare, WeiboShare and OtherShare handlers into one
 * list. It routes a share request at a given list position to the handler that owns that entry,
 * and passes activity results to the QQ handler.
 */
package com.obnotix.share_module;

import android.app.Activity;
import android.content.Intent;

public class ShareUrlManager extends ShareManager {
    private Activity mcontext;
    private WeiXinShare mwx;
    private QQShare mqq;
    private WeiboShare mweibo;
    private OtherShare mother;
    public ShareUrlManager(Activity context) {
        mcontext = context;
        mwx = new WeiXinShare(mcontext);
        mqq = new QQShare(mcontext);
        mweibo = new WeiboShare(mcontext);
        mother = new OtherShare(mcontext);

        // The order here fixes positions: if mwx supplies 2 entries, position 2 is the first mqq
        // entry.
        mshareList.addAll(mwx.getShareList());
        mshareList.addAll(mqq.getShareList());
        mshareList.addAll(mweibo.getShareList());
        mshareList.addAll(mother.getShareList());
    }

    public boolean share(int position, ShareParam sp) {
        // A null parameter object makes the share return false at once instead of reading its
        // fields.
        return (sp == null) ? false : share(position, sp.url, sp.img, sp.title, sp.desc);
    }

    private boolean share(int position, String url, String img, String title, String desc) {
        // Positions at or past the end return false instead of throwing.
        if (position >= mshareList.size()) {
            return false;
        }

        ShareAppInfo sai = mshareList.get(position);
        // Each entry carries its own handler in sm and is passed back to that handler along with
        // the content.
        return sai.sm.share(url, img, title, desc, sai);
    }


    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the QQ handler sees activity results, and its return value is passed back
        // unchanged.
        return mqq.onActivityResult(requestCode, resultCode, data);
    }
}
