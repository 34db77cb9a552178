/*
 * Base for per-channel share handlers, holding the Context they work with. Subclasses can look up
 * a channel's app ID in the stored third-party login list and can get a link image on external
 * storage. getLinkFile creates a package-named folder under Pictures, reuses an existing
 * img_share_link.png there, and otherwise calls copyFile to write it from a raw resource. The
 * share, getShareList, onActivityResult and findPackage bodies here are defaults: true, an empty
 * list, false and true.
 */
package com.obnotix.share_module;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.user_login.ThirdLoginInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ShareModule {
    protected static final int TYPE_REGISTER = 0, TYPE_SDK = 1;
    protected Context mcontext;

    public ShareModule(Context context) {
        mcontext = context;
    }

    /**
     * 加载第三方登陆应用ID
     * @param appName
     */
    protected String loadAppID(String appName) {
        // 加载第三方登陆列表数据信息
        ArrayList<ThirdLoginInfo> tliList = GlobalConfigure.getInstance().getStorageService().getThirdLoginInfos();
        // A null list means no login data is stored, so the lookup falls through to null.
        if (tliList != null) {
            ThirdLoginInfo tli = null;
            for (int i = 0; i < tliList.size(); i++) {
                tli = tliList.get(i);
                // Linear scan where the first entry whose appName matches exactly wins, so later
                // duplicates are ignored.
                if (tli.appName.equals(appName)) {
                    return tli.appID;
                }
            }
        }

        // Null covers both the case with no stored list and the case with no matching name.
        return null;
    }

    /**
     * 开始分享内容，其中了sharedID根据不同的分享应用可以扩展，如果是定制的情况下返回是图片，则下面参数也都大部分用不着
     * @param url
     * @param img
     * @param title
     * @param desc 分享内容
     * @param sai
     * @return
     */
    public boolean share(String url, String img, String title, String desc, ShareAppInfo sai) {
        return true;
    }


    /**
     * 返回分享列表
     * @return
     */
    public ArrayList<ShareAppInfo> getShareList() {
        return new ArrayList<ShareAppInfo>();
    }

    /**
     * 分享回调函数，必须由Activity实现，并由Activity调用返回
     * @param requestCode
     * @param resultCode
     * @param data
     * @return
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }


    /**
     * 设置一个临时的链接图标
     * @return
     */
    protected File getLinkFile() {
        String pn = GlobalConfigure.getInstance().getPackageName();
        // The folder is Pictures/<configured package name> on shared external storage.
        File fileSD = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                pn);

        if (!fileSD.exists()) {
            // If the folder cannot be created, there is nowhere to put the image, so null is
            // returned.
            if (!fileSD.mkdirs()) {
                return null;
            }
        }

        File linkFile = new File(fileSD.getAbsolutePath(), "img_share_link.png");
        // An existing file is reused without checking its content, so the copy runs only when the
        // file is absent.
        if (linkFile.exists()) {
            return linkFile;
        }

        // linkFile is returned only after copyFile reports success; copyFile builds its own path
        // from the Context's package name.
        boolean ret = copyFile();
        if (!ret) {
            return null;
        }

        return linkFile;
    }


    /**
     * Copies a raw drawable resource into the link file and returns true only if every read and
     * write finished without an exception; any error gives false, and both streams are still
     * closed in finally.
     */
    protected boolean copyFile() {
        InputStream in = null;
        FileOutputStream outFile = null;
        boolean ret = false;
        try {
            in = mcontext.getResources().openRawResource(R.drawable.bj);
            int size = 0;
            File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/"
            + mcontext.getPackageName() + "/img_share_link.png");
            outFile = new FileOutputStream(out);
            // Copies in 256-byte chunks; read returns -1 at the end of the stream, which stops the
            // loop.
            byte[] buf = new byte[256];
            while ((size = in.read(buf)) > 0) {
                outFile.write(buf, 0, size);
            }

            // Reached only if the whole copy completed.
            ret = true;
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            // Either stream stays null if opening failed, so each one is closed only if it was
            // created, and close errors are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }

            if (outFile != null) {
                try {
                    outFile.close();
                } catch (Exception e) {
                }
            }
        }

        return ret;
    }


    /**
     * The default reports every package as present.
     */
    protected boolean findPackage(String packageName) {
        return true;
    }
}
