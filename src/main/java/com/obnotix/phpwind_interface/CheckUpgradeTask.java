/*
 * Asks the forum server whether a newer Android build exists than the version last known, and on a
 * positive answer saves the update details through UpdateFileUtils. The constructor picks the
 * version to report, run() sends siteid, platform and currentVersion as a GET request, and
 * reponse() parses the reply as the client's listener. run() both posts the resulting Message to
 * the optional handler and returns it, so callers can also use it synchronously.
 */
package com.obnotix.phpwind_interface;

import android.os.Handler;
import android.os.Message;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.common_utils.UpdateFileUtils;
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

public class CheckUpgradeTask implements ResponseResultListener{
	private ClientGetRequestUtil mutil= null;
	private Handler mhandler = null;
	private String mversion = null;
	public static class CheckUpgradeResult extends ResponseResult {
		
	}
	public CheckUpgradeTask(Handler handler) {
		mhandler = handler;
		String server = GlobalConfigure.getInstance().getPhpwindUrl();
		server += OfficialInterfaceUtils.CHECK_UPGRADE;
		mutil = new ClientGetRequestUtil(server, this);
		// The version in a saved update file takes precedence over the installed version, so once
		// an update has been recorded the server is asked about versions newer than that one.
		mversion = GlobalConfigure.getInstance().getVesion();
		UpdateFileUtils.UpdateInfo ui = UpdateFileUtils.readUpdateFile();
		if(ui != null) {
			mversion = ui.version;
		}
	}
	public Message run() {
		List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
		String id = GlobalConfigure.getInstance().getWebSiteID();
		urlParams.add(new BasicNameValuePair("siteid", id));
		urlParams.add(new BasicNameValuePair("platform", "Android"));
		urlParams.add(new BasicNameValuePair("currentVersion", mversion));
		mutil.buildUrlParams(urlParams);
		Message msg = mutil.done();
		if(mhandler != null) {
			mhandler.sendMessage(msg);
		}
		return msg;
	}
	/**
	 * Returns the subclass so the handler can tell an upgrade result apart from other
	 * ResponseResults by its type.
	 */
	public CheckUpgradeResult reponse(String json) {
		CheckUpgradeResult rr = new CheckUpgradeResult();
		rr.isOK = false;
		try {
			JSONTokener jsonParse = new JSONTokener(json);  
			JSONObject response = (JSONObject)jsonParse.nextValue();
			int code=response.getInt("status");		
			if(code == 200) {
				/*
				 * get statusInfo
				 */
 				JSONObject data=response.getJSONObject("statusInfo");
				// All five fields are required; if any is missing, a JSONException is thrown
				// before anything is written and the result stays not OK.
				int force = data.getInt("forceUpgrade");
				int hasNew = data.getInt("hasNewVersion");
				String newVersion = data.getString("version");
				String pkgUrl = data.getString("pkgurl");
				String info = data.getString("versionInfo");
				// Only an answer of exactly 1 saves the update. The new record starts not ignored
				// and with an empty apkFile, and it replaces whatever was saved before.
				if(hasNew == 1) {
					//save update info
					UpdateFileUtils.UpdateInfo ui = new UpdateFileUtils.UpdateInfo();
					ui.force = force;
					ui.pkgUrl = pkgUrl;
					ui.version = newVersion;
					ui.info = info;
					ui.isIgnore = false;
					ui.apkFile = "";
					UpdateFileUtils.writeUpdateFile(ui);
				}
				rr.isOK = true;
			} else {
				rr.errMsg = GlobalConfigure.getInstance().getResources().getString(R.string.check_update_error);
			}
		} catch (JSONException e) {
			rr.isOK = false;  
			rr.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
		}
		return rr;
	}

}
