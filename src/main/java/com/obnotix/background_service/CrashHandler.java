/*
 * A singleton that becomes the process-wide default uncaught-exception handler once init has run;
 * init supplies the Context used for the package name and saves whichever handler was set before.
 * On an uncaught throwable it writes the stack trace, followed by each nested cause, into a
 * timestamped file under a package-named directory on external storage. It then passes the
 * throwable to the earlier handler, or, when none was saved, waits a second and ends the process.
 */
package com.obnotix.background_service;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

// Writes uncaught exceptions to a log file on external storage.
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler mhandler = new CrashHandler();
    /**
     * Holds the handler that was in place before init; stays null if init never ran or no default
     * handler existed.
     */
    private Thread.UncaughtExceptionHandler mdefaultHandler = null;

    /**
     * Read by saveCrashInfo for the package name, so init must run before any crash is handled.
     */
    private Context mcontext;

    private CrashHandler () {}
    public static CrashHandler getInstance(){ return mhandler; }

    public void init(Context context){
        mcontext = context;
        mdefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException always returns false, so the saved handler receives the throwable
        // whenever one exists; the else branch runs only when none was captured.
        if ( !handleException(ex) && mdefaultHandler != null) {
            mdefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // Pauses one second before killing the process; an interruption of the sleep is
                // ignored.
                Thread.sleep( 1000);
            } catch (InterruptedException e) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }

    }

    public boolean handleException(Throwable e){
        if ( e != null ) {
            saveCrashInfo(e);
        }

        return false;
    }

    private void saveCrashInfo(Throwable e){
        Writer stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);

        Throwable cause = e.getCause();
        // Appends the full trace of every cause in turn after the top-level trace.
        while ( cause != null ) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }

        printWriter.close();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date d = new Date();
        String time = format.format(d);
        // Combines the second-resolution timestamp with the epoch milliseconds of the same Date,
        // so two crashes within one second still get distinct names.
        String fileName = "exception-" + time + "-" + d.getTime() + ".log";

        if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED ) ) {

            try {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/" +  mcontext.getPackageName();

                File dir = new File(path);

                if( !dir.exists() ) {
                    // Creates only the last path segment; if that fails, the write below throws
                    // and the empty catch discards the error, so no log is kept.
                    dir.mkdir();
                }

                FileOutputStream fostream = new FileOutputStream ( new File(dir, fileName) );
                fostream.write(stringWriter.toString().getBytes() );
                fostream.close();
            }catch(Exception e1) {
            }
        }
    }
}
