/*
 * Hands each download that a web view starts to whichever app views its URL, rather than
 * downloading it inside the app.
 */
package com.obnotix.h5_activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * 网页中的下载交给系统处理
 */
public class WebViewDownloader implements DownloadListener {
    private Activity mactivity;

    public WebViewDownloader(Activity activity) {
        mactivity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Only url is used. If no app can view it, the download is dropped without any notice.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            mactivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
