/*
 * Runs one background worker thread that sleeps five seconds between passes and, on each pass
 * where the network is available, runs a fixed sequence: an upgrade check, a website sync, a
 * security key step, one queued portrait download and any pending startup file download. Other
 * threads feed the worker through synchronized methods: portrait requests go into a list that the
 * worker drains one entry per pass, and a startup download sits in a single slot that the worker
 * copies and clears. The constructor's Context must be a GlobalConfigure. start launches the
 * thread once, and close interrupts it and waits for it to end.
 */
package com.obnotix.background_service;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.Utils;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.phpwind_interface.CheckNewSiteTask;
import com.obnotix.phpwind_interface.CheckUpgradeTask;

import java.util.ArrayList;

public class BackThreadManager {

    private GlobalConfigure mgc = null;
    private Thread mmainThread = null;
    /**
     * Pass counters used only by the worker thread; a step does its real work when its counter is
     * a multiple of 20, so on passes 0, 20, 40 and so on.
     */
    private long mupgradeCount = 0;
    private long mwebsiteCount = 0;
    /**
     * Guarded by this object's monitor; clearWebsiteUnavaliable reads and resets it in one locked
     * step.
     */
    private boolean misWebsiteUnavaliable;
    /**
     * Pending portrait requests in order of arrival, with at most one entry per userName, guarded
     * by this object's monitor.
     */
    private ArrayList<DownloadPortraitInfo> mdpiList;
    /**
     * Single pending startup download; a null url means nothing is pending.
     */
    private StartupInfo mstartupInfo;

    public static class DownloadPortraitInfo{
        public String userName = null;
        public String portraitUrl = null;
    }

    public static class StartupInfo implements Cloneable{
        public String url = null;
        public String fileName = null;

        @Override
        public Object clone(){
            StartupInfo si = null;
            try {
                // Object.clone cannot throw here because the class implements Cloneable. The copy
                // is shallow, but the fields are immutable Strings.
                si = (StartupInfo)super.clone();
            }catch(CloneNotSupportedException e){
            }
            return si;
        }

    }

    public class MainThread implements Runnable{
        @Override
        public void run() {
            try {
                // Thread.interrupted clears the flag, so it is checked between steps to stop
                // early; an interrupt during the sleep ends run through the exception.
                while ( !Thread.interrupted() ) {

                    if (Utils.isNetworkAvailable(mgc) ) {
                        checkUpgrade();
                        if ( Thread.interrupted() ) { return; }

                        syncWebsite();
                        if ( Thread.interrupted() ) { return; }

                        checkSecurityKey();
                        if ( Thread.interrupted() ) { return; }

                        downloadPortrait();
                        if ( Thread.interrupted() ) { return; }

                        downloadStartupAd();
                    }

                    Thread.sleep(5000L);
                }
            } catch ( InterruptedException e ) {
                Log.w ("PHPWIND Background Main Thread", "InterruptedException... exit" );
            }
        }

        private void checkUpgrade() {
            // only every 20th pass actually checks
            if ( mupgradeCount % 20L == 0)  {
                CheckUpgradeTask task = new CheckUpgradeTask(null);
                Message msg  = task.run();

                if ( msg != null ) {
                    ResponseResult result = (ResponseResult) msg.obj;

                    if ( result != null && result.isOK ) {
                    }
                }
            }

            ++mupgradeCount;
        }

        private void syncWebsite() {
            if ( mwebsiteCount % 20L == 0) {
                String websiteID = mgc.getWebSiteID();
                // Returning here skips the increment, so the counter stays at a multiple of 20 and
                // the sync is tried again on the next pass.
                if (websiteID == null) {
                    return;
                }
                String oldWebSite =  GlobalConfigure.getInstance().getConfigureService().getWebsiteURL();
                CheckNewSiteTask task = new CheckNewSiteTask(null, oldWebSite);
                task.run();
            }

            ++mwebsiteCount;
        }

        private void checkSecurityKey() {
        }

        private void downloadPortrait() {
         // Takes the oldest request, so at most one portrait is fetched per pass.
         DownloadPortraitInfo info = getDownloadPortraitTask();
            if ( info == null ) {
                return;
            }

            DownloadPortraitTask task = new DownloadPortraitTask(info);
            int result = task.run();

            if ( result == DownloadPortraitTask.DOWNLOAD_TASK_EXCEPTION ) {
                // Only an exception leads to a retry. The request goes back to the end of the
                // queue, or replaces a request for the same userName that arrived meanwhile.
                addDownloadPortraitTask(info);
            }

        }

        private void downloadStartupAd() {
            // getStartupInfo empties the slot, so each request is run once; the task's result is
            // not checked, so a failed download is not queued again.
            StartupInfo si = getStartupInfo();
            if ( si == null ) {
                return;
            }

            DownloadFileTask task = new DownloadFileTask(si.url, si.fileName, null);
            task.run();
        }
    }

    /**
     * Leaves the thread null, so start returns false and close does nothing.
     */
    public BackThreadManager() {}

    public BackThreadManager(Context context) {
        mgc = (GlobalConfigure)context;
        mdpiList = new ArrayList<DownloadPortraitInfo>();
        mmainThread = new Thread(new MainThread());
        mstartupInfo = new StartupInfo();
    }

    /**
     * Returns true only on the first call; Thread.start throws IllegalThreadStateException on any
     * later call, and the thread is never recreated after close.
     */
    public boolean start() {
        boolean retval = false;

        if (mmainThread != null ) {
            try{
                mmainThread.start();
                retval = true;
            }catch( IllegalThreadStateException e) {
                retval =false;
            }
        }

        return retval;
    }

    public void close() {
        if ( mmainThread != null  && mmainThread.isAlive()) {
            mmainThread.interrupt();

            try{
                // Blocks the caller until the worker ends, which can wait for a running network
                // step because interruption is checked only between steps. If the caller is
                // interrupted while waiting, it stops waiting.
                mmainThread.join();
            }catch(InterruptedException e) {
                return;
            }
        }
     }

    public synchronized void setWebsiteUnavaliable(){
        misWebsiteUnavaliable = true;
    }

    private synchronized boolean clearWebsiteUnavaliable(){
        boolean isUnavaliable = misWebsiteUnavaliable;
        misWebsiteUnavaliable = false;
        return isUnavaliable;
    }

    public synchronized void addDownloadPortraitTask(DownloadPortraitInfo info){

        int len = mdpiList.size();
        for( int i = 0; i < len; i ++ ) {
            String name = mdpiList.get(i).userName;
            // Null-safe match on userName. A match is replaced in its current position: with queue
            // [a, b], adding a new b gives [a, new b].
            if ( name == null ? info.userName == null : name.equals(info.userName) ) {
                mdpiList.set(i, info);
                return;
            }
        }

        mdpiList.add(info);
    }

    private synchronized DownloadPortraitInfo getDownloadPortraitTask(){
        DownloadPortraitInfo info = null;
        if ( mdpiList.size() > 0) {
            info = mdpiList.get(0);
            mdpiList.remove(0);
        }

        return info;
    }

    /**
     * Overwrites any request the worker has not yet taken, so only the latest one is kept.
     */
    public synchronized void downloadStartupAd(String url, String fileName){
        mstartupInfo.url =  url;
        mstartupInfo.fileName = fileName;
    }

    private synchronized StartupInfo getStartupInfo(){
        StartupInfo si = null;
        if ( mstartupInfo.url != null ) {
            // Returns a copy, so clearing the slot and later writes do not change what the worker
            // downloads.
            si = (StartupInfo)mstartupInfo.clone();
            mstartupInfo.url = null;
            mstartupInfo.fileName = null;
        }
        return si;
    }
}
