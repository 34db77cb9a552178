/*
 * Base share manager that keeps a list of ShareAppInfo targets for callers to index by position;
 * here share always returns true and onActivityResult always returns false, so subclasses supply
 * the real behaviour.
 */
package com.obnotix.share_module;

import android.content.Intent;

import java.util.ArrayList;

public class ShareManager {
    /**
     * 共享参数
     */
    public static class ShareParam {
        public String title;
        public String url;
        public String desc;
        public String img;
    }

    /**
     * getShareList returns this same list object, so callers see later changes to it.
     */
    protected ArrayList<ShareAppInfo> mshareList = new ArrayList<ShareAppInfo>();

    /**
     * 获取当前支持的分享列表
     * @return
     */
    public ArrayList<ShareAppInfo> getShareList() {
        return mshareList;
    }

    public boolean share(int position, ShareParam sp) {
        return true;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
