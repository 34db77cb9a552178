/*
 * Asks the forum server, for this site's ID, what the site's current address is, and saves that
 * address as the configured website URL when it differs from the known one. The constructor sets
 * up a GET client on the check-new-site endpoint and registers this object as its response
 * listener. run() adds the siteid parameter, performs the request, and passes the resulting
 * Message to the handler if one was given. reponse() is the callback that parses the JSON reply,
 * updates the configuration, and fills the ResponseResult that the Message carries.
 */
package com.obnotix.phpwind_interface;

import android.os.Handler;
import android.os.Message;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.net_utils.ClientGetRequestUtil;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.net_utils.ResponseResultListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckNewSiteTask implements ResponseResultListener {
	private Handler mhandler = null;
	private ClientGetRequestUtil mutil = null;
	/**
	 * The address to compare against; when null, reponse() reads the configured website URL
	 * instead.
	 */
	private String moldWebSite = null;
	public CheckNewSiteTask(Handler handler, String oldWebSite) {
		mhandler = handler;
		String server = GlobalConfigure.getInstance().getPhpwindUrl();
		server += OfficialInterfaceUtils.CHECK_NEW_SITE;
		mutil = new ClientGetRequestUtil(server, this);
		moldWebSite = oldWebSite;
	}
	public void interrupt() {
		mutil.close();
	}
	public void run() {
		List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
		String id = GlobalConfigure.getInstance().getWebSiteID();
		urlParams.add(new BasicNameValuePair("siteid", id));
		mutil.buildUrlParams(urlParams);
		Message msg = mutil.done();
		if(mhandler != null) {
			mhandler.sendMessage(msg);
		}
	}
	public ResponseResult reponse(String json) {
		ResponseResult rr = new ResponseResult();
		rr.isOK = false;
		try {
			JSONTokener jsonParse = new JSONTokener(json);  
			JSONObject response = (JSONObject)jsonParse.nextValue();
			int code=response.getInt("status");		
			// isOK is set before "data" and "siteUrl" are read, so if either is missing the
			// JSONException handler sets it back to false.
			if(code == 200) {
				rr.isOK = true;
				/*
				 * get new site URL
				 */
				JSONObject data=response.getJSONObject("data");
				String newUrl = data.getString("siteUrl");
				if(moldWebSite == null) {
					moldWebSite = GlobalConfigure.getInstance().getConfigureService().getWebsiteURL();
				}
				// The stored URL changes only when the new one differs, so an identical reply
				// writes nothing.
				if(moldWebSite != null) {
					if(moldWebSite.equals(newUrl) == false) {
						GlobalConfigure.getInstance().getConfigureService().setWebsiteURL(newUrl);
					}
				}
			} else {
				rr.errMsg = GlobalConfigure.getInstance().getResources().getString(R.string.check_website_error);
			}
		} catch (JSONException e) {
			rr.isOK = false;  
			rr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
		}
		return rr;
	}
}
