/*
 * Static helpers shared across the app. They decide whether a web view link goes to the external
 * browser, check the network and whether the app is in the foreground, and give a per-process
 * session id and MD5 hashing. They also sample and compress pictures for upload and portrait
 * checks, and place files under the public Pictures folder. The only state is the cached session
 * id, which is created once and kept for the life of the process.
 */
package com.obnotix.common_utils;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

/**
 * 通用工具函数
 */
public class Utils {
    /** 注册邮箱的推荐后缀 **/
    public static String[] emailSuffix = {"qq.com", "163.com", "126.com", "sina.com", "gmail.com", "hotmail.com"};

    /** 上传图片的最大边长 **/
    private static final int UPLOAD_PICTURE_SIZE = 1280;
    /** 头像文件的最大字节数 **/
    private static final long PORTRAIT_MAX_SIZE = 2 * 1024 * 1024;

    /**
     * Filled lazily by getUUID and never reset.
     */
    private static String suuid = null;

    // 网页地址 (http/https) 为 true，本地页面为 false
    public static boolean checkURL(Context context, String url) {
        // context is not read, so the answer depends only on the scheme: null, file: or any other
        // scheme gives false.
        return url != null && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url));
    }

    // 本地页面里的外部链接交给浏览器打开, 不在带原生接口的页面里加载
    public static boolean openOutside(WebView view, String url) {
        Context context = view.getContext();
        if (checkURL(context, view.getUrl()) || !checkURL(context, url))
            return false;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
        }
        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // 应用是否在前台
    public static boolean isFront() {
        // Finds this app's own process by package name and reports whether it has foreground
        // importance. No matching process, or a null process list, gives false.
        Context context = GlobalConfigure.getInstance();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.processName.equals(context.getPackageName()))
                    return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    // 本进程的会话ID，验证码图片与登录请求共用
    public static synchronized String getUUID() {
        // synchronized so that two threads asking at once share one id. With the dashes removed it
        // is 32 hex characters.
        if (suuid == null)
            suuid = UUID.randomUUID().toString().replace("-", "");
        return suuid;
    }

    // 站点的phpwind版本，与表情包配置的版本对应
    public static String pwVersion(String siteUrl) {
        // Returns the same value whatever siteUrl is.
        return "9.0";
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel, e.g. 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getMD5FromString(String s) {
        // null hashes like the empty string. The result is 32 lowercase hex digits, or null when
        // MD5 or UTF-8 is unavailable.
        if (s == null)
            s = "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Masking each byte to 0..255 makes every byte format as exactly two hex digits.
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public static String getURLFileName(String url) {
        String path = Uri.parse(url).getPath();
        return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
    }

    // 按宽高采样解码图片，失败返回null
    public static Bitmap compressPicture(String path, int width, int height) {
        // Reads only the header first to learn the size. A missing file or a non-picture leaves a
        // non-positive size, and the method returns null.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0)
            return null;
        // Doubles the power-of-two sample size while halving again would keep both sides at or
        // above the target. For 4000x3000 toward 1280x1280, 2000x1500 still fits but 1000x750 does
        // not, so inSampleSize ends at 2.
        opts.inSampleSize = 1;
        while (opts.outWidth / (opts.inSampleSize * 2) >= width && opts.outHeight / (opts.inSampleSize * 2) >= height)
            opts.inSampleSize *= 2;
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    // 压缩图片为待上传的JPEG文件
    public static boolean compressPicture(String src, String dst) {
        // Samples so both sides stay at least UPLOAD_PICTURE_SIZE where the source allows, then
        // writes a JPEG at quality 80. It returns false on a decode, compress or file error.
        Bitmap bm = compressPicture(src, UPLOAD_PICTURE_SIZE, UPLOAD_PICTURE_SIZE);
        if (bm == null)
            return false;
        try {
            OutputStream out = new FileOutputStream(dst);
            boolean ok = bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            return ok;
        } catch (IOException e) {
            return false;
        }
    }

    // 头像可以上传：能解码且不超过大小限制
    public static boolean CheckPortraitSize(String path) {
        File f = new File(path);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // A missing file has length 0 and fails. Otherwise the file must be at most 2 MiB and its
        // header must decode to a positive size.
        return f.length() > 0 && f.length() <= PORTRAIT_MAX_SIZE && opts.outWidth > 0 && opts.outHeight > 0;
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value. When needRecycle is set the bitmap is
        // recycled after encoding, so the caller must not draw it afterwards.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle)
            bmp.recycle();
        return out.toByteArray();
    }

    public static boolean copyFile(File src, String dstPath) {
        // Both streams close on every path. An existing file at dstPath is overwritten, and a read
        // error part way through leaves a partial copy and returns false.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dstPath)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static File picturesDir() {
        // A folder named after the package inside the public Pictures directory. mkdirs runs on
        // each call and its result is not checked.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                GlobalConfigure.getInstance().getPackageName());
        dir.mkdirs();
        return dir;
    }

    // 保存网络图片的本地文件，以url的文件名命名
    public static File getOutputFile(String url) {
        String name = getURLFileName(url);
        // A URL with no file name, such as one ending in a slash, gives null.
        if (name.isEmpty())
            return null;
        return new File(picturesDir(), name);
    }

    // 拍照的输出文件 (type 0: 图片)
    public static Uri getOutpuMediaFileUri(int type) {
        // type is not read. Each call names a JPEG after the current time in milliseconds, so two
        // calls in the same millisecond get the same file.
        return Uri.fromFile(new File(picturesDir(), "IMG_" + System.currentTimeMillis() + ".jpg"));
    }
}
