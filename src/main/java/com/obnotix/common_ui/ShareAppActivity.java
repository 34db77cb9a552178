/*
 * Lets the user share the app through a QR code image. Tapping the share area copies the bundled
 * QR drawable into a folder named after the package on external storage, unless that file is
 * already there. It then opens AppShareDialog with the file path and the app name. The toolbar
 * becomes the action bar, and onCreateOptionsMenu fills it with a custom title and a back button
 * that finishes with RESULT_CANCELED.
 */
package com.obnotix.common_ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.LayoutParams;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShareAppActivity extends UTActivity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_app_page);
		
		// scan hint
		TextView scanHintTV = (TextView)findViewById(R.id.scan_hint_textView);		
		// mtf is set in UTActivity.onCreate, so the super.onCreate call above must come first or
		// this typeface would still be null.
		scanHintTV.setTypeface(mtf);
		
		// share button
		LinearLayout shareLL = (LinearLayout)findViewById(R.id.share_linearLayout);
		shareLL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because the version is part of the name, a new version gets a fresh file, while
				// a file from the same version is reused without copying.
				String fileName = "img_app_qrcode_"+ GlobalConfigure.getInstance().getVesion()+ ".png";
				String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/"+ getPackageName();
				File dir = new File(dirPath);
				if(!dir.exists()){
					// mkdir makes only the last folder of the path and returns false if it cannot,
					// so the click stops here with an error toast.
					if(!dir.mkdir()){
						//set message
						Toast.makeText(ShareAppActivity.this, R.string.path_error,Toast.LENGTH_SHORT).show();
						return;
					}
				}
				final File file = new File(dirPath+ "/"+ fileName);
				if(!file.exists()){
					if(!copyFile(file)){
						//copy file fail
						file.delete();
						Toast.makeText(ShareAppActivity.this, R.string.share_qrcode_file_error,Toast.LENGTH_SHORT).show();
						return;
					}
				}
				String filePath= file.getAbsolutePath();
				AppShareDialog appDlg = new AppShareDialog(ShareAppActivity.this,
					R.style.sharedialog, filePath, getResources().getString(R.string.app_name));
				appDlg.show();
			}
		});
		
		// share text
		TextView shareTV = (TextView)findViewById(R.id.share_textView);
		shareTV.setTypeface(mtf);
		
		// add actionbar
		Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
		setSupportActionBar(actionbar);
		// The title is hidden because the custom menu view set in onCreateOptionsMenu supplies its
		// own title text.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The action bar
		ActionBar bar = getSupportActionBar();
		bar.setHomeButtonEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		
		// custom view
		LayoutInflater inflator = LayoutInflater.from(this);
		View customMenu = inflator.inflate(R.layout.common_menu, null);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bar.setCustomView(customMenu, lp);
		
		// title
		TextView titleTV = (TextView)customMenu.findViewById(R.id.title_textView);
		titleTV.setTypeface(mtf);
		titleTV.setText(R.string.share_app);
		
		// back button
		ImageView backIV = (ImageView)customMenu.findViewById(R.id.back_imageView);
		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returning RESULT_CANCELED tells a caller that started this page for a result
				// that nothing was returned.
				ShareAppActivity.this.setResult(Activity.RESULT_CANCELED, null);
				finish();
			}
		});
		
		return super.onCreateOptionsMenu(menu);
	}

	// copy the qrcode image resource to the given file
	protected boolean copyFile(File out) {  
	     boolean result = false;  
	      
	     InputStream in = null;  
	     FileOutputStream outFile = null;
	     try {  
	         in = getResources().openRawResource(R.drawable.img_app_qrcode);
	  
	         outFile = new FileOutputStream(out);  
	         byte[] buffer = new byte[256];
	         int len = 0;  
	         // read returns -1 at the end of the stream, which ends the loop after the last chunk
	         // of up to 256 bytes.
	         while ((len = in.read(buffer)) > 0) {  
	             outFile.write(buffer, 0, len);  
	         }  
	           
	         result = true;  
	     } catch (IOException e) {  
	         Log.e("File ERROR:", e.toString());  
	     } catch(Exception e){
	    	 Log.e("File ERROR:", e.toString());
	     }finally {  
	         // Each stream is closed in its own try, so an error closing the input still lets the
	         // output close, and close errors do not change the result.
	         try {  
	             if (in != null) in.close();  
	         } catch (Exception e) {  
	         }  
	         try {  
	             if (outFile != null) outFile.close();  
	         } catch (Exception e) {  
	         }  
	     }  
	     return result;
	}  
}
