/* Stand-in for Alibaba Doraemon (com.alibaba.doraemon): the microphone and the speaker are a device.
   Recording writes a file and reports completion on stop; playing reports its start, and its end a second later or on stop. */
package com.alibaba.doraemon.audio;

public interface OnPlayListener {
    void onPlayStateListener(String url, int status);
    void onPlayErrorListener(String url, int errorCode, String errorMessage);
    void onRequestStart(String url);
    void onProgressListener(String url, int current, int total);
    void onRequestFinsh(String url, int status);
}
