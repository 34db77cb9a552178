/*
 * Downloads a user's portrait through DownloadFileTask and, when it finishes, gives the saved path
 * to the storage service under that user's name. getFileName builds the local path from the app
 * files directory, the MD5 of the URL and the extension of the URL's last segment.
 */
package com.obnotix.background_service;

import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.Utils;

import java.util.Date;

public class DownloadPortraitTask extends DownloadFileTask {
    private BackThreadManager.DownloadPortraitInfo minfo;

    public DownloadPortraitTask (BackThreadManager.DownloadPortraitInfo info) {
        // Only the URL is passed to the parent; its other two arguments are null.
        super(info.portraitUrl, null, null);
        minfo = info;

    }

    @Override
    protected void downloadCompleted(String fileName){
        GlobalConfigure gc = GlobalConfigure.getInstance();
        gc.getStorageService().freshUserPortrait(minfo.userName, fileName);
    }

    @Override
    protected String getFileName(String url) {
        StringBuilder fileName = new StringBuilder(100);
        String fileSuffix = null;

        String[] items = url.split("/");
        if ( items.length > 0 ) {
            fileSuffix = getFileSuffix(items[items.length - 1]);
        }

        // A URL whose last segment yields no suffix is saved with a jpg extension.
        if (fileSuffix == null || fileSuffix.isEmpty()) {
            fileSuffix = "jpg";
        }

        String filePrefix = Utils.getMD5FromString(url);
        if ( filePrefix == null || filePrefix.isEmpty() ) {
            // If no hash is produced, the current epoch milliseconds serve as the name, so
            // repeated downloads of one URL get different files.
            filePrefix = "" + new Date().getTime();
        }

        fileName.append(GlobalConfigure.getInstance().getFilesDir().getPath()).append("/").append(filePrefix).append(".").append(fileSuffix);
        return fileName.toString();
    }
}
