/*
 * Downloads one file to a local path on a background thread, then reports the outcome to the
 * handler as a Message. The result object carries the source URL so the receiver can match the
 * report to its download.
 */
package com.obnotix.server_interface;

import android.os.Handler;
import android.os.Message;

import com.obnotix.R;
import com.obnotix.background_service.DownloadFileTask;
import com.obnotix.net_utils.HttpClientRequest;
import com.obnotix.net_utils.ResponseResult;

public class DownloadFileThread extends Thread {
	public static class DownloadFileResult extends ResponseResult {
		public String url;
	}
	private Handler mhandler;
	private DownloadFileTask mtask;
	public DownloadFileThread(Handler handler, String url, String filePath, String cookie){
		mhandler = handler;
		mtask = new DownloadFileTask(url, filePath, cookie);
	}
	public void interrupt() {
		mtask.interrupt();
		super.interrupt();
	}
	public void run() {
		//download file
		int result = mtask.run();
		//send response result
		Message msg = Message.obtain();
		DownloadFileResult dfr = new DownloadFileResult();
		dfr.url = mtask.getUrl();
		if(result == DownloadFileTask.DOWNLOAD_TASK_OK) {
			msg.what = HttpClientRequest.REQUEST_OK;
			dfr.isOK = true;
		} else {
			msg.what = HttpClientRequest.REQUEST_EXCEPTION;
			// On failure, arg1 holds the string resource ID for the error text, not the text
			// itself, and dfr.isOK stays at its default.
			msg.arg1 = R.string.response_error;
		}
		msg.obj = dfr;
		mhandler.sendMessage(msg);
	}
}
