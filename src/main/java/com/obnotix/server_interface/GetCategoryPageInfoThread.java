/*
 * Fetches the forum category tree from the configured website and turns it into CategoryPageInfo
 * objects, each holding its child PageInfo forums. The constructor gives a ClientPostRequestTask
 * the URL and a single _json parameter through buildUrlParams, with no header. run drives the task
 * on this thread. reponse walks categoryList and each category's forums to fill a
 * CategoryPageInfoResult, marking the category that holds the default forum.
 */
package com.obnotix.server_interface;

import android.os.Handler;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.net_utils.ClientPostRequestTask;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.net_utils.ResponseResultListener;
import com.obnotix.user_post.CategoryPageInfo;
import com.obnotix.user_post.PageInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetCategoryPageInfoThread extends Thread implements ResponseResultListener {
	/**
	 * pageInfoList starts empty rather than null, so callers can iterate it even when parsing
	 * fails.
	 */
	public static class CategoryPageInfoResult extends ResponseResult {
		public ArrayList<CategoryPageInfo> pageInfoList = null;
		public CategoryPageInfoResult() {
			pageInfoList = new ArrayList<CategoryPageInfo>();		}
	}
	private ClientPostRequestTask mtask = null;
	public GetCategoryPageInfoThread(Handler handler) { 
		StringBuilder url = new StringBuilder(80);
		url.append(GlobalConfigure.getInstance().getConfigureService().getWebsiteURL());
		url.append("/index.php?m=native&c=forumlist&a=categorylist");
		mtask = new ClientPostRequestTask(handler, url.toString(), this);
		mtask.buildUrlParams(buildUrlParams());
	}
	private List<NameValuePair> buildUrlParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("_json", "1"));
		return params;
	}
	public void interrupt() {
		mtask.interrupt();
		super.interrupt();
	}
	public void run() {
		mtask.run();
	}
	public ResponseResult reponse(String json) {
		CategoryPageInfoResult cpir = new CategoryPageInfoResult();
		cpir.isOK = false;
		try {
			JSONTokener jsonParse = new JSONTokener(json);  
			JSONObject result = (JSONObject)jsonParse.nextValue();
			String state = result.getString("state");
			if(state.equals("success")) {
				JSONObject data = result.getJSONObject("data");
				// When data has no fid_default, this stays null and the inner loop treats it like
				// an empty value.
				String fid_default = null;
				if(data.has("fid_default")) {
					fid_default = data.getString("fid_default");
				}
				JSONArray cList = data.getJSONArray("categoryList");
				int cplen = cList.length();
				if(cplen == 0) {
					cpir.pageInfoList.clear();					
				}
				for(int i = 0;i < cplen;i++) {
					JSONObject cp = cList.getJSONObject(i);
					CategoryPageInfo cpi = new CategoryPageInfo();
					cpi.pageID =  cp.getString("fid");
					cpi.pageName = cp.getString("name");
					// Post counts arrive as strings and are parsed to long, while logo_version is
					// read with getLong.
					cpi.pageTodayPost = Long.parseLong(cp.getString("todayposts"));
					cpi.pageTotalPost = Long.parseLong(cp.getString("threads"));
					cpi.pageLogoUrl = cp.getString("logo");
					cpi.pageLogoVersion = cp.getLong("logo_version");
					JSONArray pList = cp.getJSONArray("forums");
					int plen = pList.length();
					for(int j = 0; j < plen; j++) {
						PageInfo pi = new PageInfo();
						JSONObject p = pList.getJSONObject(j);
						pi.pageID =  p.getString("fid");
						pi.pageName = p.getString("name");
						pi.pageTodayPost = Long.parseLong(p.getString("todayposts"));
						pi.pageTotalPost = Long.parseLong(p.getString("threads"));
						pi.pageLogoUrl = p.getString("logo");
						pi.pageLogoVersion = p.getLong("logo_version");
						// without a server default, the first child page becomes the default
						if(fid_default == null) {
							fid_default = pi.pageID;
						} else {
							if(fid_default.isEmpty()) {
								fid_default = pi.pageID;
							}
						}
						// Only a category that contains the default forum gets pageDefaultID
						// assigned.
						if(pi.pageID.equals(fid_default)) {
							cpi.pageDefaultID = fid_default;
						}
						cpi.childPageLists.add(pi);
					}
					cpir.pageInfoList.add(cpi);
				}
				// isOK is set only after every category has parsed; a JSONException partway
				// through leaves the earlier categories in pageInfoList with isOK false.
				cpir.isOK = true;
			} else {
				// Failure reports the first message entry; an empty or absent array raises
				// JSONException and leads to the generic error below.
				cpir.errMsg = result.getJSONArray("message").getString(0);
				cpir.isOK = false;
			}
		} catch (JSONException e) {
			cpir.isOK = false;  
			cpir.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
		}
		return cpir;
	}
	
}
