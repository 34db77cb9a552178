/* Stand-in for Alibaba Doraemon (com.alibaba.doraemon): the microphone and the speaker are a device.
   Recording writes a file and reports completion on stop; playing reports its start, and its end a second later or on stop. */
package com.alibaba.doraemon.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioMagician {
    public static final int PLAYING = 1;
    public static final int STOPPED = 0;

    private final Handler mhandler = new Handler(Looper.getMainLooper());
    private OnRecordListener mrecordListener;
    private File mrecordFile;
    private long mrecordStart;
    private String mplayUrl;
    private OnPlayListener mplayListener;

    public void setRecordParams(int maxDuration, int format) {
    }

    public void record(OnRecordListener listener) {
        try {
            mrecordFile = File.createTempFile("record", ".amr");
        } catch (IOException e) {
            listener.onRecordErrorListener(-1, e.getMessage());
            return;
        }
        mrecordListener = listener;
        mrecordStart = SystemClock.uptimeMillis();
        listener.onRecordStart(mrecordFile.getPath());
    }

    public void stopRecord() {
        OnRecordListener listener = mrecordListener;
        if (listener == null)
            return;
        mrecordListener = null;
        long duration = SystemClock.uptimeMillis() - mrecordStart;
        try {
            FileOutputStream out = new FileOutputStream(mrecordFile);
            out.write("#!AMR\n".getBytes());
            out.close();
        } catch (IOException e) {
            listener.onRecordErrorListener(-1, e.getMessage());
            return;
        }
        List<Integer> volumes = new ArrayList<Integer>();
        volumes.add(0);
        listener.onRecordCompleted(mrecordFile.getPath(), volumes, duration);
    }

    public void play(final String url, OnPlayListener listener) {
        if (mplayUrl != null)
            stop(mplayUrl);
        mplayUrl = url;
        mplayListener = listener;
        listener.onPlayStateListener(url, PLAYING);
        mhandler.postDelayed(new Runnable() {
            public void run() {
                if (url.equals(mplayUrl))
                    stop(url);
            }
        }, 1000);
    }

    public void stop(String url) {
        if (url == null || !url.equals(mplayUrl))
            return;
        OnPlayListener listener = mplayListener;
        mplayUrl = null;
        mplayListener = null;
        listener.onPlayStateListener(url, STOPPED);
    }

    public void update2RemoteUrl(String localUrl, String remoteUrl) {
    }
}
