/*
 * Compresses a picture off the UI thread, from the path of the first Uri passed to execute into
 * the path of the output Uri given to the constructor. A WaittingDialog shows from onPreExecute
 * until onPostExecute. The listener then gets the output Uri, or null if compression failed.
 */
package com.obnotix.common_ui;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.obnotix.common_utils.Utils;

/**
 * Compress Picture resource asynchronously
 */
public class SyncCompressImageTask extends AsyncTask<Uri, Void, Uri> {
	/**
	 * SyncCompressImageTask Tasking Listener
	 */
	public static interface SyncCompressImageTaskListener {
		// handle the return value outfile
		public void finished(Uri outfile);
	}
	
	private WaittingDialog mdialog;
	private SyncCompressImageTaskListener mlistener;
	private Context mcontext;
	
	private Uri moutFile;
	
	/**
	 * SyncCompressImageTask Constructor
	 */
	public SyncCompressImageTask(Context context, Uri outFile, SyncCompressImageTaskListener listener){
		mcontext = context;
		mlistener = listener;
		moutFile = outFile;
		mdialog = new WaittingDialog(context);
	}
	
	@Override
	protected void onPreExecute() {
		mdialog.show();
	}
	
	@Override
	protected Uri doInBackground(Uri... params) {
		// null when compression failed
		if(Utils.compressPicture(params[0].getPath(), moutFile.getPath())){
			return moutFile;
		}else{
			return null;
		}
	}
	
	
	@Override
	protected void onPostExecute(Uri outfile) {
		mdialog.dismiss();
		
		mlistener.finished(outfile);
	}
}
