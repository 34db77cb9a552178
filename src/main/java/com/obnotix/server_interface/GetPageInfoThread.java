/*
 * Fetches the flat forum list from the configured website and puts the server's default forum
 * first. The constructor gives a ClientPostRequestTask the URL and a single _json parameter. run
 * drives the task on this thread, and reponse builds a PageInfoResult from data.forum_list.
 */
package com.obnotix.server_interface;

import android.os.Handler;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.net_utils.ClientPostRequestTask;
import com.obnotix.net_utils.ResponseResult;
import com.obnotix.net_utils.ResponseResultListener;
import com.obnotix.user_post.PageInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetPageInfoThread extends Thread implements ResponseResultListener {
	public static class PageInfoResult extends ResponseResult {
		public ArrayList<PageInfo> pageInfoList = null;
		public PageInfoResult() {
			pageInfoList = new ArrayList<PageInfo>();		}
	}
	private ClientPostRequestTask mtask = null;
	public GetPageInfoThread(Handler handler) { 
		StringBuilder url = new StringBuilder(80);
		url.append(GlobalConfigure.getInstance().getConfigureService().getWebsiteURL());
		url.append("/index.php?m=native&c=forumlist");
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
		PageInfoResult pir = new PageInfoResult();
		pir.isOK = false;
		try {
			JSONTokener jsonParse = new JSONTokener(json);  
			JSONObject result = (JSONObject)jsonParse.nextValue();
			String state = result.getString("state");
			
			if(state.equals("success")) {
				/*
				 * get data page info
				 */
				JSONObject data = result.getJSONObject("data");
				// fid_default is required here; without it getString throws and the generic error
				// is returned.
				String fid_default = data.getString("fid_default");
				// A placeholder at index 0 reserves the front slot for the default forum; the loop
				// fills it in place when that fid appears.
				PageInfo page_default = new PageInfo();
				pir.pageInfoList.add(page_default);
				JSONArray forumList = data.getJSONArray("forum_list");
				int len = forumList.length();
				if(len == 0) {
					// With no forums, clearing drops the placeholder, and the size check below
					// then skips the removal.
					pir.pageInfoList.clear();
				}
				boolean isSetDefault = false;
				for(int i = 0;i < len;i++) {
					JSONObject page = forumList.getJSONObject(i);
					// A match overwrites the placeholder's fields, so a repeated fid leaves the
					// last match at the front. Example: default 5 and fids 3, 5, 7 give the order
					// 5, 3, 7.
					if(page.getString("fid").equals(fid_default)) {
						page_default.pageID =  page.getString("fid");
						page_default.pageName = page.getString("name");
						page_default.pageTodayPost = Long.parseLong(page.getString("todayposts"));
						page_default.pageTotalPost = Long.parseLong(page.getString("threads"));
						isSetDefault = true;
					} else {
						PageInfo pi = new PageInfo();
						pi.pageID =  page.getString("fid");
						pi.pageName = page.getString("name");
						pi.pageTodayPost = Long.parseLong(page.getString("todayposts"));
						pi.pageTotalPost = Long.parseLong(page.getString("threads"));
						pir.pageInfoList.add(pi);
					}
				}
				// When no fid matched, the unfilled placeholder is removed. Example: default 9 and
				// fids 3, 5, 7 give 3, 5, 7.
				if(!isSetDefault) {
					if(pir.pageInfoList.size() > 0) {
						pir.pageInfoList.remove(0);
					}
				}
				pir.isOK = true;
			} else {
				pir.errMsg = result.getJSONArray("message").getString(0);
				pir.isOK = false;
			}
		} catch (JSONException e) {
			pir.isOK = false;  
			pir.errMsg = GlobalConfigure.getInstance().getString(R.string.response_error);
		}
		return pir;
	}
	
}
