/*
 * Lazily builds one shared logger that, when external storage is mounted, opens a timestamped log
 * file in a folder named after the app's package and writes each logged string followed by the
 * platform line separator. Callers get it through getInstance, write with log and release the file
 * with close. log returns false whenever writing throws, including when no file was opened.
 */
package com.obnotix.common_utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {

	private static LogUtils ginstance = null;
	
	private Context mcontext = null;
	private FileOutputStream mfstream = null;
	private String mlineSep = null;
	
	private LogUtils() {
		mcontext = GlobalConfigure.getInstance();
		mlineSep = System.getProperty("line.separator");
		
		// Without mounted storage, or if opening fails, mfstream stays null.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCardDir = null;		
			try {
				sdCardDir = Environment.getExternalStorageDirectory();
				String logPath = sdCardDir.getAbsolutePath() + "/" + mcontext.getPackageName();
				File logDir = new File(logPath);
				
				if (!logDir.exists()) {
					logDir.mkdir();
				}
				
				SimpleDateFormat tformat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
				Date d = new Date();
				String logTime = tformat.format(d);
				
				// The epoch milliseconds extend the second-resolution timestamp, so two files
				// created in the same second get different names.
				String logFile = "common-" + logTime + "-" + d.getTime() + ".log";
				mfstream = new FileOutputStream(new File(logDir, logFile));
			} catch (Exception e) {
				// do nothing
			}
		}
	}
	
	public static LogUtils getInstance() {
		// Only the first call constructs and opens a file; later calls reuse it.
		if (ginstance == null) {
			ginstance = new LogUtils();
		}
		
		return ginstance;
	}
	
	public void close() {
		try {
			if (mfstream != null) {
				mfstream.close();
			}
		} catch (IOException e) {
			// do nothing
		}
	}
	
	public boolean log(String log) {
		boolean ret = true;
		try {
			
			mfstream.write(log.getBytes());
			mfstream.write(mlineSep.getBytes());
		
		} catch (Exception e) {
			
			ret = false;
		}
		
		return ret;
	}
}
