/*
 * Keeps update metadata (ignore flag, force level, package URL, version, notes, local APK path) in
 * a JSON file in the app's files directory, mirrored in the static cachedInfo, and starts APK
 * downloads through DownloadManager. readUpdateFile loads the cache and writeUpdateFile replaces
 * it, while setAPKFile, ignoreUpdate, fresh and deleteAPKFile act only on an already loaded cache,
 * so one of those two must run first. Methods that touch the file or cache are synchronized on the
 * class.
 */
package com.obnotix.common_utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.obnotix.background_service.DownloadUpdateBroadcastReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateFileUtils {
    private static final String FILENAME = "UpdateAPK.json";
    /**
     * Null until a read or write; set back to null by removeUpdateFile or by a failed parse in
     * readUpdateFile.
     */
    private static UpdateInfo cachedInfo = null;
    public static final int UPDATE_FORCE = 1;


    /**
     * The same keys are used for writing and reading, so renaming one breaks loading of files that
     * were written earlier.
     */
    private static final String JSON_ISIGNORE = "isIgnore";
    private static final String JSON_FORCEUPGRADE = "forceUpgrade";
    private static final String JSON_PKGURL = "pkgurl";
    private static final String JSON_VERSION = "version";
    private static final String JSON_INFO = "info";
    private static final String JSON_APKFILE = "apkFile";
    public static void downloadNewVersion(String pkgUrl) {
        DownloadManager downloadManager = (DownloadManager) GlobalConfigure.getInstance()
                .getSystemService(Context.DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(pkgUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Only Wi-Fi is allowed, so the download does not run while the device has only mobile
        // data.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);//设置可用的网络类型，默认为NETWORK_MOBILE|NETWORK_WIFI

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);  //通知栏显示，完成后也显示

        request.setMimeType("application/vnd.android.package-archive");//下载的MIME类别
        request.setVisibleInDownloadsUi(true);//设置此下载是否在下载的ui中可见


        //设置升级后文件保存路径
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates the public Downloads directory if needed before it is set as the download
        // destination.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String fileName = Utils.getURLFileName(uri.toString());

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);


        // enqueue returns the download id, which is saved as a string under the key defined by
        // DownloadUpdateBroadcastReceiver.
        long ref = downloadManager.enqueue(request);
        GlobalConfigure.getInstance().getConfigureService().setConfigure(DownloadUpdateBroadcastReceiver.DOWNLOAD_NEW_VERSION_ID, ref + "");

        // The expected local path is recorded, but setAPKFile keeps it only if cachedInfo is
        // already loaded.
        StringBuffer buffer = new StringBuffer(100);
        buffer.append(dir.getPath()).append("/").append(fileName);
        setAPKFile(buffer.toString());
    }

    /**
     * 比较两个版本，如果localversion < updateVersion ，返回true,否则返回false
     */
    public static boolean isNew(String localVersion, String updateVersion) {
        boolean isupdate = false;
        try {
            // Segments are split on a literal dot and compared numerically, a missing segment
            // counting as 0: "1.2" vs "1.2.1" gives true at the third segment (0 < 1), "1.10" vs
            // "1.9" gives false, and equal versions give false.
            String[] localList = localVersion.split("\\.");
            String[] updateList = updateVersion.split("\\.");
            int len = 0;

            if (localList.length > updateList.length) {
                len = localList.length;
            } else {
                len = updateList.length;
            }
            for (int i = 0; i < len; i++) {
                // 缺少的版本段按0处理
                int local = i < localList.length ? Integer.parseInt(localList[i]) : 0;
                int update = i < updateList.length ? Integer.parseInt(updateList[i]) : 0;
                if (update > local) {
                    isupdate = true;
                    break;
                } else if (local > update) {
                    isupdate = false;
                    break;
                }
            }
        } catch (Exception e) {
            // A non-numeric segment or a null argument ends up here, so the result is "not newer".
            isupdate = false;
        }
        return isupdate;
    }

    /**
     * Deletes the JSON file and clears the cache; the downloaded APK itself is left alone.
     */
    public static synchronized void removeUpdateFile() {
        String szDestPath = GlobalConfigure.getInstance().getFilesDir() + "/" + FILENAME;
        File destFile = new File(szDestPath);
        if (destFile.exists()) {
            destFile.delete();
        }
        cachedInfo = null;
    }

    /**
     * Returns true when nothing is cached, and false when the APK file is missing or its deletion
     * fails.
     */
    public static synchronized boolean deleteAPKFile() {
        if (cachedInfo == null) {
            return true;
        }
        boolean result = false;
        try {
            File f = new File(cachedInfo.apkFile);
            if (f.exists()) {
                result = f.delete();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Does nothing when no info is cached; otherwise the new path is written to disk at once.
     */
    public static synchronized void setAPKFile(String file) {
        if (cachedInfo != null) {
            cachedInfo.apkFile = file;
            fresh();
        }
    }

    public static synchronized boolean fresh() {
        if (cachedInfo == null) {
            return false;
        }
        return writeUpdateFileImpl(cachedInfo);
    }

    public static synchronized boolean writeUpdateFile(UpdateInfo updateInfo) {
        return writeUpdateFileImpl(updateInfo);
    }

    /**
     * Not synchronized itself; every caller holds the class lock.
     */
    private static boolean writeUpdateFileImpl(UpdateInfo updateInfo) {
        FileOutputStream out = null;
        boolean result = true;
        try {
            out = new FileOutputStream(new File(GlobalConfigure.getInstance().getFilesDir() + "/"
                    + FILENAME));


            JSONObject jobj = new JSONObject();
            jobj.put(JSON_ISIGNORE, updateInfo.isIgnore);
            jobj.put(JSON_FORCEUPGRADE, updateInfo.force);
            jobj.put(JSON_PKGURL, updateInfo.pkgUrl);
            jobj.put(JSON_VERSION, updateInfo.version);
            jobj.put(JSON_INFO, updateInfo.info);
            jobj.put(JSON_APKFILE, updateInfo.apkFile);

            String szContent = jobj.toString();
            // getBytes uses the platform default charset, and readUpdateFile decodes with the same
            // default.
            out.write(szContent.getBytes());

        } catch (Exception e) {
            result = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
        // The cache takes the new object even when the write failed, so memory and file can then
        // differ.
        cachedInfo = updateInfo;
        return result;
    }

    /**
     * The cache is created before the file check, so when no file exists it returns null but
     * leaves an empty UpdateInfo that setAPKFile and ignoreUpdate can then persist. A re-read
     * updates the fields of the existing cached object, which callers holding it will see.
     */
    public static synchronized UpdateInfo readUpdateFile() {
        if (cachedInfo == null) {
            cachedInfo = new UpdateInfo();
        }
        UpdateInfo result = null;
        String szDestPath = GlobalConfigure.getInstance().getFilesDir() + "/" + FILENAME;
        File hasFile = new File(szDestPath);

        if (hasFile.exists()) {
            FileInputStream FIS = null;
            try {
                StringBuffer File_Buffer = new StringBuffer("");
                FIS = new FileInputStream(hasFile);

                BufferedReader input = new BufferedReader(new InputStreamReader(FIS));
                String line;
                // Lines are joined with "\n", which does not change the JSON.
                while ((line = input.readLine()) != null)
                    File_Buffer.append(line + "\n");

                JSONTokener jsonParser = new JSONTokener(File_Buffer.toString());
                // If the top-level value is not an object, the cast throws and is caught below.
                JSONObject jobhead = (JSONObject) jsonParser.nextValue();
                cachedInfo.isIgnore = jobhead.getBoolean(JSON_ISIGNORE);
                cachedInfo.force = jobhead.getInt(JSON_FORCEUPGRADE);
                cachedInfo.pkgUrl = jobhead.getString(JSON_PKGURL);
                cachedInfo.version = jobhead.getString(JSON_VERSION);
                cachedInfo.info = jobhead.getString(JSON_INFO);
                cachedInfo.apkFile = jobhead.getString(JSON_APKFILE);
            } catch (Exception e) {

                // A missing key, a wrong type or unreadable text drops the cache, and null is
                // returned.
                cachedInfo = null;
            } finally {
                if (FIS != null) {
                    try {
                        FIS.close();
                    } catch (Exception e) {
                    }
                }
            }
            result = cachedInfo;
        } else {
            result = null;
        }
        return result;
    }



    /**
     * Marks the cached update as ignored and saves it; returns false if nothing is cached or the
     * write fails.
     */
    public static synchronized boolean ignoreUpdate() {
        if (cachedInfo == null) {
            return false;
        } else {
            cachedInfo.isIgnore = true;
            return fresh();
        }
    }

    /**
     * Field holder; force is stored as written and never compared here.
     */
    public static class UpdateInfo {
        public boolean isIgnore;
        public int force;
        public String pkgUrl;
        public String version;
        public String info;
        public String apkFile;
    }
}
