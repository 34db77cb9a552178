/*
 * Sends a password change to the configured website as a form POST and reads back its JSON
 * verdict. The constructor builds the URL, a Cookie header and the form fields, and gives them to
 * a ClientPostRequestTask that has this object as its listener. run drives that task on this
 * thread. reponse turns the server's reply into a ResponseResult whose isOK and errMsg report the
 * outcome.
 */
package com.obnotix.server_interface;

import android.os.Handler;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.net_utils.ClientPostRequestTask;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.net_utils.ResponseResultListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChangePasswordThread extends Thread implements ResponseResultListener {
	private ClientPostRequestTask mtask;
	private String moldPwd;
	private String mnewPwd;
	private String mrenewPwd;
	public ChangePasswordThread(Handler handler, String oldPwd, String newPwd, String renewPwd) {
		mtask = null;
		// The three passwords must be stored before buildUrlEncodedParams runs below, because it
		// reads these fields.
		moldPwd = oldPwd;
		mnewPwd = newPwd;
		mrenewPwd = renewPwd;
		StringBuilder url = new StringBuilder(80);
		url.append(GlobalConfigure.getInstance().getConfigureService().getWebsiteURL());
		url.append("/index.php?m=native&c=user&a=doPassWord");
		mtask = new ClientPostRequestTask(handler, url.toString(), this);
		mtask.buildHeader(buildHeader());
		mtask.buildUrlEncodedParams(buildUrlEncodedParams());
	}
	/**
	 * Interrupts the request task as well as this thread.
	 */
	public void interrupt() {
		mtask.interrupt();
		super.interrupt();
	}
	public void run() {
		mtask.run();
	}
	private List<NameValuePair> buildUrlEncodedParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String key = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
		params.add(new BasicNameValuePair("securityKey", key));
		// Prefixing with "" means a null password is sent as the text null instead of throwing.
		params.add(new BasicNameValuePair("oldPwd", "" + moldPwd));
		params.add(new BasicNameValuePair("newPwd", "" + mnewPwd));
		params.add(new BasicNameValuePair("rePwd", "" + mrenewPwd));
		params.add(new BasicNameValuePair("csrf_token", "aaa"));
		params.add(new BasicNameValuePair("_json", "1"));
		return params;
	}
	private Header[] buildHeader() {
		// The cookie carries the same csrf_token value as the form field.
		Header headers[] = new Header[] { 
			new BasicHeader("Cookie", "csrf_token=aaa")		
		};
		return headers;
	}
	public ResponseResult reponse(String json) {
		ResponseResult rr = new ResponseResult();
		rr.isOK = false;
		try {
			JSONTokener jsonParse = new JSONTokener(json);  
			JSONObject response = (JSONObject)jsonParse.nextValue();
			String state = response.getString("state");
			if(state.equals("success")) {
				rr.isOK = true;
			} else {
				// A non-success reply reports the first entry of its message array; an empty or
				// missing array throws JSONException and falls through to the generic error.
				rr.errMsg = response.getJSONArray("message").getString(0);
			}
		} catch (JSONException e) {
			rr.isOK = false;  
			rr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
		}
		return rr;
	}
}
