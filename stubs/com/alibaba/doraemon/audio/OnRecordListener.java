/* Stand-in for Alibaba Doraemon (com.alibaba.doraemon): the microphone and the speaker are a device.
   Recording writes a file and reports completion on stop; playing reports its start, and its end a second later or on stop. */
package com.alibaba.doraemon.audio;

import java.util.List;

public interface OnRecordListener {
    void onRecordStart(String filePath);
    void onRecordCompleted(String filePath, List<Integer> volumes, long durationMs);
    void notifySampleResult(long sampleTimes, List<Integer> volumes);
    void onRecordErrorListener(int code, String errorMsg);
}
