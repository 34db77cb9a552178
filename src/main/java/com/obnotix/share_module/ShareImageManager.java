/*
 * Lists every installed activity that accepts an ACTION_SEND of an image, moving packages matched
 * by filterPackage to the front of the inherited mshareList. share(position, sp) takes the entry
 * at that position and resolves sp.img to a local file: a path starting with "/" is used directly,
 * anything else is treated as a URI whose cached copy is written out to the file
 * Utils.getOutputFile names for it. The file is attached as EXTRA_STREAM and the entry's stored
 * intent is started.
 */
package com.obnotix.share_module;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_utils.CacheService;
import com.obnotix.common_utils.Utils;

import java.io.File;
import java.util.List;

public class ShareImageManager extends ShareManager {
    private Activity mcontext;
    /**
     * Size key for the cache lookup and copy; static, so every instance uses the same 1080 by 720
     * entry.
     */
    private static int defaultWidth = 1080, defaultHeight = 720;
    public ShareImageManager(Activity context) {
        mcontext = context;

        // mcontext must be set before this call because buildShare queries its package manager.
        buildShare();
    }


    public boolean share(int position, ShareParam sp) {
        // A position at or past the end of the list returns false without starting anything.
        if (position >= mshareList.size()) {
            return false;
        }

        ShareAppInfo sai = mshareList.get(position);
        Intent intent = (Intent)sai.appAction;
        // The stored intent is reused, so the title and stream extras replace those of an earlier
        // share.
        intent.putExtra(Intent.EXTRA_TITLE, sp.title == null ? "" : sp.title);

        File outFile = null;
        // 读取本地文件
        if (sp.img.startsWith("/")) {
            outFile = new File(sp.img);
        } else {
            outFile = shareCachedPic(intent, sp);
        }


        // A missing file, local or cached, returns false and no activity is started.
        if (outFile == null || !outFile.exists()) {
            return false;
        }

        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outFile));
        mcontext.startActivity(intent);
        return true;
    }


    /**
     * 分享一张网络图片，只会保存定义的指定大小到本地缓存服务中
     * @param intent
     * @param sp
     * @return
     */
    private File shareCachedPic(Intent intent, ShareParam sp) {
        File outFile = null;
        // Only an image already cached at the default size can be shared; otherwise a toast says
        // the download is unfinished and null is returned.
        boolean ret = CacheService.getInstance().isCached(Uri.parse(sp.img), defaultWidth, defaultHeight);
        if (!ret) {
            Toast.makeText(mcontext, R.string.download_file_unfinished, Toast.LENGTH_SHORT).show();
        } else {
            outFile = Utils.getOutputFile(sp.img);
            // An existing output file is reused without copying; a failed copy returns null so
            // share() gives up.
            if (outFile!=null && !outFile.exists()) {
                if (!CacheService.getInstance().copyCacheToFile(Uri.parse(sp.img), defaultWidth,defaultHeight, outFile.getAbsolutePath())) {
                    outFile = null;
                }
            }
        }

        return outFile;
    }


    private boolean buildShare() {
        Intent wpintent = new Intent(Intent.ACTION_SEND);
        wpintent.setType("image/*");
        PackageManager packageManager = mcontext.getPackageManager();
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(wpintent, 0);
        if (resInfo == null) {
            return false;
        }

        for (ResolveInfo info : resInfo) {
            ShareAppInfo appInfo = new ShareAppInfo();
            appInfo.appLabel = info.loadLabel(packageManager).toString();
            appInfo.appIcon = info.loadIcon(packageManager);
            appInfo.appPkgName = info.activityInfo.packageName;
            Intent bintent = new Intent(Intent.ACTION_SEND);
            bintent.setComponent(new ComponentName(appInfo.appPkgName, info.activityInfo.name));
            bintent.setType("image/*");
            appInfo.appAction = bintent;
            // Matching entries go to index 0, so they end up first in reverse query order: A
            // (match), B, C (match) gives C, A, B.
            if (filterPackage(appInfo.appPkgName)) {
                mshareList.add(0, appInfo);
            } else {
                mshareList.add(appInfo);
            }
        }

        return true;
    }


    /**
     * Plain substring tests, so any package name containing one of these strings counts.
     */
    private boolean filterPackage(String packageName) {
        return packageName.contains("com.tencent.mm") || packageName.contains("com.qzone")
                || packageName.contains("com.tencent.mobileqq") || packageName.contains("sina");
    }
}
