/*
 * Keeps page logo images on disk and records, per page id, the logo url and stored version, saved
 * as a JSON list in pagelogo.json under the app files directory. getLogo returns a stored path
 * when the recorded version matches the caller's and the file exists. Otherwise startTask launches
 * a DownloadFileThread whose result comes back through mhandler, which updates the version, marks
 * the records dirty and calls the caller's callback. close writes the JSON only when something
 * changed, and mtaskHash, keyed by url, allows one download per url at a time.
 */
package com.obnotix.user_post;

import android.os.Handler;
import android.os.Message;

import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.PictureStorageService;
import com.obnotix.common_utils.Utils;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.server_interface.DownloadFileThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PageManager {
    public interface PageLoadingResult {
        public void onException(String id, String reason);
        public void onSuccess(String id, String logoPath);
    }

    public static PageManager sinstance = null;

    public static PageManager getInstance() {
        if (sinstance == null) {
            sinstance = new PageManager();
        }

        return sinstance;
    }

    private boolean mdirty = false;
    /**
     * The no-argument Handler binds to the looper of the thread that first calls getInstance, so
     * download results and the updates to mtaskHash and mplHash run on that thread.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // On failure, arg1 holds a string resource id that is turned into the error text
            // below.
            DownloadFileThread.DownloadFileResult dfr = (DownloadFileThread.DownloadFileResult)msg.obj;
            TaskResult tr = mtaskHash.get(dfr.url);
            if (tr != null) {
                // The task is removed before callbacks run, so a later getLogo for the same url
                // can start a new download; results for urls with no pending task are ignored.
                mtaskHash.remove(dfr.url);
                if (msg.what == HttpClientRequest.REQUEST_OK) {
                    mpss.putFile(PSSUNITNAME, tr.key);
                    PageLogo pl = mplHash.get(tr.id);
                    // The version advances only after a successful download, so a failed one
                    // leaves the old version and the next getLogo tries again.
                    pl.version = tr.version;
                    mdirty = true;
                    // The callback is held weakly: if the listener has been collected the result
                    // is dropped, though the version and dirty flag are still updated.
                    PageLoadingResult plr = tr.callback.get();
                    if (plr != null) {
                        plr.onSuccess(tr.id, tr.path);
                    }
                }
                else {
                    PageLoadingResult plr = tr.callback.get();
                    if (plr != null) {
                        plr.onException(tr.id, GlobalConfigure.getInstance().getResources().getString(msg.arg1));
                    }
                }
            }
        }
    };
    private PictureStorageService mpss;
    /**
     * Page id to logo record, read by load and written by write.
     */
    private HashMap<String, PageLogo> mplHash = new HashMap<>();
    /**
     * Pending downloads keyed by logo url, not by page id.
     */
    private HashMap<String, TaskResult> mtaskHash = new HashMap<>();

    private static final String PSSUNITNAME = "pagelogo";
    private static final String FILENAME = "pagelogo.json";

    private class PageLogo {
        public String id;
        public String url;
        public long version;
    }

    private class TaskResult {
        public String id;
        public String path;
        public String key;
        public long version;
        public WeakReference<PageLoadingResult> callback;
        public Thread thread;
    }

    private PageManager() {
        load();
        mpss = PictureStorageService.getInstance();
        mpss.createStorage(PSSUNITNAME);
    }

    /**
     * Returns true without touching the disk when nothing changed, otherwise the success of write.
     */
    public boolean close() {
        if (mdirty == false) {
            return true;
        }

        return write();
    }

    /**
     * Example: a page seen for the first time gets a record with version 0, so a caller passing
     * version 3 starts a download and gets null now, then onSuccess with the path later. A
     * record's url is set only when the record is created.
     */
    public String getLogo(String id, String url, long version, PageLoadingResult callback) {
        PageLogo pl = mplHash.get(id);
        if (pl == null) {
            pl = new PageLogo();
            pl.id = id;
            pl.url = url;
            pl.version = 0;
            mplHash.put(id, pl);
            mdirty = true;
        }

        // The storage key is the MD5 of the url, so pages sharing a logo url share one file.
        String key = Utils.getMD5FromString(url);
        String filePath = mpss.getFile(PSSUNITNAME, key);
        // A download is also started when the versions match but the file is gone; if startTask
        // declines, null is still returned.
        if (pl.version != version || filePath == null) {
            startTask(id, url, key, version, callback);
            // stale or missing logo: the caller gets it later through the callback
            filePath = null;
        }

        return filePath;
    }

    private void load() {
        File f = new File(GlobalConfigure.getInstance().getFilesDir() + "/" + FILENAME);
        if (f.exists()) {
            FileInputStream in = null;
            BufferedReader bin = null;

            try {
                String line;
                StringBuffer resString = new StringBuffer();
                in = new FileInputStream(f);
                bin = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                while ((line = bin.readLine()) != null) {
                    resString.append(line + "\n");
                }

                JSONTokener jsonParse = new JSONTokener(resString.toString());
                // Any exception, such as malformed JSON or a missing field, is swallowed; records
                // parsed before the failure stay in mplHash and the rest are lost.
                JSONObject root = (JSONObject) jsonParse.nextValue();
                JSONArray jpageList = root.getJSONArray("list");
                int len = jpageList.length();
                for (int i = 0; i < len; ++i) {
                    PageLogo pl = new PageLogo();
                    JSONObject jpl = jpageList.getJSONObject(i);
                    pl.id = jpl.getString("id");
                    pl.url = jpl.getString("url");
                    pl.version = jpl.getLong("version");
                    mplHash.put(pl.id, pl);
                }
            } catch (Exception e){
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (Exception e){
                    }
                }
                if (bin != null) {
                    try {
                        bin.close();
                    }
                    catch (Exception e){
                    }
                }
            }
        }
    }

    /**
     * Does nothing without a callback, when the storage gives no path for the key, or when the url
     * is already downloading; in that last case the second caller's callback is never notified.
     */
    private void startTask(String id, String url, String key, long version, PageLoadingResult callback) {
        if (callback != null) {
            String fp = mpss.getFilePath(PSSUNITNAME, key);
            if (fp != null) {
                if (!mtaskHash.containsKey(url)) {
                    TaskResult tr = new TaskResult();
                    tr.id = id;
                    tr.path = fp;
                    tr.key = key;
                    tr.version = version;
                    tr.callback = new WeakReference<>(callback);
                    // The file is downloaded straight to the storage path, which is also the path
                    // onSuccess reports.
                    tr.thread = new DownloadFileThread(mhandler, url, fp, "");
                    mtaskHash.put(url, tr);
                    tr.thread.start();
                }
            }
        }
    }

    /**
     * Rewrites the whole file from mplHash in map order; mdirty is cleared only after the bytes
     * are written, so a failure returns false and leaves the records dirty for the next close.
     */
    private boolean write() {
        FileOutputStream out = null;
        boolean result = true;

        try {
            out = new FileOutputStream(new File(GlobalConfigure.getInstance().getFilesDir() + "/" + FILENAME));
            JSONObject root = new JSONObject();
            JSONArray list = new JSONArray();
            Iterator<Map.Entry<String, PageLogo>> iter = mplHash.entrySet().iterator();
            int i = 0;
            while (iter.hasNext()){
                Map.Entry<String, PageLogo> entry = iter.next();
                PageLogo pl = entry.getValue();
                JSONObject jpl = new JSONObject();
                jpl.put("id", pl.id);
                jpl.put("url", pl.url);
                jpl.put("version", pl.version);
                list.put(i, jpl);
                ++i;
            }
            root.put("list", list);
            out.write(root.toString().getBytes());

            mdirty = false;
        }
        catch (Exception e) {
            result = false;
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }


}
