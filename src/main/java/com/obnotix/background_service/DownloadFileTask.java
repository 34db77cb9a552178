/*
 * Copies one http or https URL to a local file in 128-byte chunks, sending a Cookie header, and
 * returns an int status: OK, ERROR for a rejected URL, or EXCEPTION for any failure while
 * connecting, reading, writing or in the completion callback. With no file name given, the last
 * segment of the URL is used. Subclasses may override downloadCompleted, and interrupt closes the
 * open streams from another thread so a blocked read fails.
 */
package com.obnotix.background_service;

import android.webkit.URLUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileTask{
    public static int DOWNLOAD_TASK_OK = 0;
    public static int DOWNLOAD_TASK_ERROR = -1;
    public static int DOWNLOAD_TASK_EXCEPTION = -2;

    /**
     * Kept in fields rather than locals so interrupt can reach them while run is blocked.
     */
    private InputStream min = null;
    private OutputStream mout = null;
    private byte[] mbuf = new byte[128];
    private String murl;
    private String mfileName;
    private String mcookie;

    public DownloadFileTask(String url, String fileName, String cookie) {
        murl = url;
        mfileName = fileName;
        mcookie = cookie;

        if ( cookie == null ) {
            // With a null cookie, the header is still sent, with an empty value.
            mcookie = "";
        }
    }

    public String getUrl(){
        return murl;
    }

    public void interrupt() {

        try {
            if ( min != null ) {min.close(); }

            if ( mout != null ) { mout.close(); }
        } catch(Exception e) {
        }
    }

    public int run() {
        int result = DOWNLOAD_TASK_OK;

        if ( murl == null || murl.isEmpty() || !URLUtil.isNetworkUrl(murl) ) {
            result = DOWNLOAD_TASK_ERROR;
            return result;
        }

        String fileName = mfileName;
        if ( mfileName == null || mfileName.isEmpty() ) {
            fileName = getFileName(murl);
        }

        try{
            URL url = new URL(murl);
            URLConnection con = url.openConnection();
            con.setRequestProperty("Cookie", mcookie);

            min = con.getInputStream();
            mout = new FileOutputStream(fileName);

            int readNum;

            while (true) {
                readNum = min.read(mbuf);

                if ( readNum == -1 ) { break;}

                mout.write(mbuf, 0, readNum);
            }

            // Called only after the whole body is written, while both streams are still open.
            downloadCompleted(fileName);
        }catch(Exception e) {
            result = DOWNLOAD_TASK_EXCEPTION;
        }finally{
            if ( min != null ) {
                try {
                    min.close();
                }catch(IOException e) {
                }

                // Cleared so that a later interrupt does not close a stream that is already
                // finished.
                min = null;
            }

            if ( mout != null ) {
                try {
                    mout.close();
                } catch (IOException e) {
                }

                mout = null;
            }
        }

        return result;
    }

    // callback method
    protected void downloadCompleted(String fileName){

    }

    protected String getFileSuffix(String fileName) {
        // Examples: "a.tar.gz" splits to [a, tar, gz] and gives "gz"; ".bashrc" gives [, bashrc]
        // and returns "" because the part before the suffix is empty; "a." loses its trailing
        // empty piece in split, leaving [a], and returns "".
        String[] s = fileName.split("\\.");

        if ( s.length <= 1  ) {
            return "";
        }

        if ( s[s.length - 2].equals("") ) {
            return "";
        }else{
            return s[s.length -1];
        }
    }

    protected String getFileName(String url){
        String fileName = null;
        String[] items = url.split("/");

        if ( items.length > 0 ) {
            fileName = items[items.length - 1];
        }

        return fileName;
    }
}
