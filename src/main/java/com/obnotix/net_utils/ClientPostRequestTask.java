package com.obnotix.net_utils;

import android.os.Handler;
import android.os.Message;

import com.obnotix.R;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

/**
 * 描述：
 * 	客户端做POST请求的任务类
 */
public class ClientPostRequestTask implements Runnable {
	//Handler对象
	private Handler mhandler;
	//请求工具类
	private ClientPostRequestUtil mutil;
	//Multipart form数据的文件名
	private String mfileName = null;
	//Multipart form数据的参数
	private HashMap<String, String> mmultiParams = null;
	//application/x-www-form-urlencoded类型body的参数
	private List<NameValuePair> murlencodedParams = null;
	//Headers
	private Header[] mheader = null;
	//url参数
	private List<NameValuePair> murlParams = null;

	/**
	 * 构造
	 * 
	 * @param handler
	 *            与主线程做交互
	 * @param server
	 *            服务器地址
	 * @param listener
	 *            解析reponse的接口
	 */
	public ClientPostRequestTask(Handler handler, String server,
			ResponseResultListener listener) {
		mhandler = handler;
		mutil = new ClientPostRequestUtil(server, listener);
	}

	/**
	 * 中断任务
	 */
	public void interrupt() {
		mutil.close();
	}

	/**
	 * 设置网络连接超时
	 * 
	 * @param timeout
	 *            连接超时时间(ms)
	 */
	public void setConnectTimeout(int timeout) {
		mutil.setConnectTimeout(timeout);
	}

	/**
	 * 设置服务器响应超时
	 * 
	 * @param timeout
	 *            接收数据超时时间(ms)
	 */
	public void setSoTimeout(int timeout) {
		mutil.setSoTimeout(timeout);
	}

	/**
	 * 设置url参数
	 * 
	 * @param urlParams
	 *            url参数
	 */
	public void buildUrlParams(List<NameValuePair> urlParams) {
		murlParams = urlParams;
	}

	/**
	 * 设置Headers
	 * 
	 * @param header
	 *            http头
	 */
	public void buildHeader(Header[] header) {
		mheader = header;
	}

	/**
	 * 设置application/x-www-form-urlencoded类型body的参数
	 * 
	 * @param urlencodedParams
	 *            application/x-www-form-urlencoded类型body的参数
	 */
	public void buildUrlEncodedParams(List<NameValuePair> urlencodedParams) {
		murlencodedParams = urlencodedParams;
	}

	/**
	 * 构造Multipart form类型的body
	 * 
	 * @param fileName
	 *            文件名
	 * @param multiParams
	 *            多媒体参数
	 */
	public void buildMultiParams(String fileName,
			HashMap<String, String> multiParams) {
		mfileName = fileName;
		mmultiParams = multiParams;
	}

	@Override
	public void run() {
		//将url置入工具类
		mutil.buildUrlParams(murlParams);
		//将urlencoded参数置入工具类
		mutil.buildUrlEncodedParams(murlencodedParams);
		//将file参数置入工具类
		mutil.buildMultiParams(mfileName, mmultiParams);
		//将http头置入工具类
		mutil.buildHeader(mheader);
		//实现多种类型的post请求
		Message msg = mutil.done();
		//通知主线程
		mhandler.sendMessage(msg);
	}

	/**
	 * 发送异常信息
	 * 
	 * @param e
	 *            异常信息
	 */
	public void exception(String e) {
		Message msg = Message.obtain();
		msg.what = HttpClientRequest.REQUEST_EXCEPTION;
		msg.arg1 = R.string.client_error;
		msg.obj = e;
		mhandler.sendMessage(msg);
	}
}
