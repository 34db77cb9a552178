package com.obnotix;

import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.wukong.im.IMEngine;
import com.obnotix.common_utils.CacheService;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.LocationService;
import com.obnotix.common_utils.PictureStorageService;
import com.obnotix.common_utils.UpdateFileUtils;
import com.obnotix.im.GlobalIMListener;
import com.obnotix.user_post.PageManager;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.Set;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric runs every test as a new process of the app inside one JVM: the app's per-process singletons
 * and the IM SDK's in-process state are reset before the real GlobalConfigure starts, and when the test ends
 * the threads and timers that its app started end with it, as they do with a process.
 */
public class TestApplication extends GlobalConfigure {
    /**
     * Threads that were alive before this app process started; onTerminate leaves them running.
     */
    private Set<Thread> mthreads;
    /** What the platform does with an app thread's uncaught exception: the process dies; here the test fails. */
    private volatile Throwable mcrash;

    @Override
    public void onCreate() {
        // Taken first, so every thread started from here on counts as the app's.
        mthreads = Thread.getAllStackTraces().keySet();
        ReflectionHelpers.setStaticField(CacheService.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PictureStorageService.class, "sinstance", null);
        ReflectionHelpers.setStaticField(PageManager.class, "sinstance", null);
        ReflectionHelpers.setStaticField(GlobalIMListener.class, "sinstance", null);
        ReflectionHelpers.setStaticField(UpdateFileUtils.class, "cachedInfo", null);
        // LocalBroadcastManager keeps the previous app's context and receivers in this field.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        for (String field : new String[] {"slocation", "sadCode", "scityCode"})
            ReflectionHelpers.setStaticField(LocationService.class, field, null);
        // Set before super.onCreate so threads started there are covered too; the handler is
        // JVM-wide, and a later crash overwrites an earlier one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> mcrash = e);
        // These maps are final, so they are emptied in place; the cached services, with their
        // login state and listeners, go with sservices.
        for (String field : new String[] {"sservices", "stokens", "susers", "sconversations", "sdata"})
            ReflectionHelpers.<Map<?, ?>>getStaticField(IMEngine.class, field).clear();
        // After the resets, so nothing GlobalConfigure starts sees the previous test's state.
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        getBackThreadManager().close();
        // Nulling the field afterwards makes the next upload start a new file server on a new
        // port.
        HttpServer files = ReflectionHelpers.getStaticField(IMEngine.class, "shttp");
        if (files != null)
            files.stop(0);
        ReflectionHelpers.setStaticField(IMEngine.class, "shttp", null);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // loopers, and the executors' workers, which end by themselves once idle
            if (mthreads.contains(t) || t.isDaemon() || t instanceof HandlerThread || t.getName().matches("pool-.*|.*AsyncTask.*"))
                continue;
            if (t.getClass().getName().equals("java.util.TimerThread")) {
                // what Timer.cancel does, for every timer the app started (GlobalConfigure's and the activities')
                Object queue = ReflectionHelpers.getField(t, "queue");
                // Same lock the timer thread waits on; notify wakes it so it sees the flag and
                // leaves its loop.
                synchronized (queue) {
                    ReflectionHelpers.setField(t, "newTasksMayBeScheduled", false);
                    ReflectionHelpers.callInstanceMethod(queue, "clear");
                    queue.notify();
                }
            } else {
                // A thread that ignores interrupts is still running after its join below and is
                // left as it is.
                t.interrupt();
            }
            try {
                // At most 2 s per thread; a timeout does not fail the test.
                t.join(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Only once the app's threads have ended.
        super.onTerminate();
        // Checked last, so a crash while the threads above were stopping is reported too.
        if (mcrash != null)
            throw new AssertionError("the app crashed", mcrash);
    }
}
