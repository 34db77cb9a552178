/*
 * Handles DownloadManager broadcasts for the app's own update download. The id of that download is
 * read from the configure service under DOWNLOAD_NEW_VERSION_ID. A completion broadcast, or a
 * notification click, whose id matches it opens the downloaded file with an ACTION_VIEW intent
 * using the MIME type that DownloadManager reports, then kills the app's process.
 */
package com.obnotix.background_service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obnotix.common_utils.GlobalConfigure;

public class DownloadUpdateBroadcastReceiver extends BroadcastReceiver {
    public static final String DOWNLOAD_NEW_VERSION_ID = "download_new_version_id";

    private Context mcontext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // installAPK reads this field, so it must be set before either handler is dispatched.
        mcontext = context;

        String id = GlobalConfigure.getInstance().getConfigureService().getConfigure(DOWNLOAD_NEW_VERSION_ID);
        if (id == null) {
            return;
        }

        // A non-numeric stored id, a null action or any other exception ends handling silently.
        try {
            long downloadRef = Long.parseLong(id);
            String action = intent.getAction();

            if (action.equals("android.intent.action.DOWNLOAD_COMPLETE")) {
                dealDownloadFinished(downloadRef, intent);
            } else if (action.equals("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED")) {
                dealDownloadClick(downloadRef, intent);
            }
        } catch(Exception e) {
        }
    }

    private void dealDownloadFinished(long downloadRef, Intent intent) {
        // Yields -1 when the extra is missing, which matches only if the stored id is itself -1.
        long ref = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);

        if ( ref == downloadRef) {
            installAPK(downloadRef, intent);
        }
    }

    private void dealDownloadClick(long downloadRef, Intent intent) {
        long[] refs = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
        // A click can carry several ids; the install runs once for each entry equal to the stored
        // id.
        for(long ref: refs) {
            if ( ref == downloadRef ) {
                installAPK(downloadRef, intent);
            }
        }
    }

    private void installAPK(long downloadRef, Intent intent) {
        DownloadManager dm = (DownloadManager)mcontext.getSystemService(Context.DOWNLOAD_SERVICE);
        Intent install = new Intent(Intent.ACTION_VIEW);
        Uri fileUri = dm.getUriForDownloadedFile(downloadRef);

        install.setDataAndType(fileUri, dm.getMimeTypeForDownloadedFile(downloadRef));
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mcontext.startActivity(install);
        // Runs right after startActivity, so the app exits while the installer is opened.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
