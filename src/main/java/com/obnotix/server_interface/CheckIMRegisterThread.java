/*
 * Asks the configured website, through a form POST, whether an open ID is registered, and reports
 * the answer. The constructor builds the URL, form fields and Cookie header for a
 * ClientPostRequestTask that has this object as its listener. run drives the task on this thread,
 * and reponse parses the reply into a CheckIMResult.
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

public class CheckIMRegisterThread extends Thread implements ResponseResultListener {
	private ClientPostRequestTask mtask = null;
	private String mopenID;
	/**
	 * Adds isRegister, which is meaningful only when isOK is true.
	 */
	public static class CheckIMResult extends ResponseResult {
		public boolean isRegister;
	}
	public CheckIMRegisterThread(Handler handler, String openID) {
		StringBuilder url = new StringBuilder(80);
		url.append(GlobalConfigure.getInstance().getConfigureService().getWebsiteURL());
		url.append("/index.php?m=native&c=user&a=checkLaiwang");
		mtask = new ClientPostRequestTask(handler, url.toString(), this);
		// mopenID must be set before buildUrlEncodedParams on the next line, which reads it.
		mopenID = openID;
		mtask.buildUrlEncodedParams(buildUrlEncodedParams());
		mtask.buildHeader(buildHeader());
	}
	public void interrupt() {
		mtask.interrupt();
		super.interrupt();
	}
	public void run() {
		mtask.run();
	}
	private List<NameValuePair> buildUrlEncodedParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("openid", mopenID));
		params.add(new BasicNameValuePair("csrf_token", "aaa"));
		params.add(new BasicNameValuePair("_json", "1"));
		return params;
	}
	private Header[] buildHeader() {
		Header headers[] = new Header[] { 
			new BasicHeader("Cookie", "csrf_token=aaa")		
		};
		return headers;
	}
	public ResponseResult reponse(String json) {
		CheckIMResult cr = new CheckIMResult();
		cr.isOK = false;
		try {
			JSONTokener jsonParse = new JSONTokener(json);  
			JSONObject result = (JSONObject)jsonParse.nextValue();
			String state = result.getString("state");
			if(state.equals("success")) {
				JSONObject data = result.getJSONObject("data");
				// isRegister is read before isOK is set, so a missing data object or laiwangOK key
				// leaves isOK false and takes the generic error path.
				cr.isRegister = data.getBoolean("laiwangOK");
				cr.isOK = true;
			} else {
				cr.errMsg = result.getJSONArray("message").getString(0);
			}
		} catch (JSONException e) {
			// isOK keeps its initial false here, so only errMsg needs setting.
			cr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
		}
		return cr;
	}

}
