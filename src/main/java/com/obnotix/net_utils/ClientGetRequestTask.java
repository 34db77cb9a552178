package com.obnotix.net_utils;

import android.os.Handler;
import android.os.Message;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

/**
 * 描述：
 * 	客户端做GET请求的任务类
 */
public class ClientGetRequestTask implements Runnable {
	//Handler对象
	private Handler mhandler;
	//请求工具类
	private ClientGetRequestUtil mutil;
	//url参数
	private List<NameValuePair> murlParams = null;
	//Headers
	private Header[] mheader = null;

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
	public ClientGetRequestTask(Handler handler, String server,
			ResponseResultListener listener) {
		mhandler = handler;
		mutil = new ClientGetRequestUtil(server, listener);
	}

	/**
	 * 中断请求
	 */
	public void interrupt() {
		//关闭工具类
		mutil.close();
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
	 * 置入httpheader
	 * 
	 * @param header
	 *            http头
	 */
	public void buildHeader(Header[] header) {
		mheader = header;
	}

	@Override
	public void run() {
		//将url参数置入工具类
		mutil.buildUrlParams(murlParams);
		//将http头置入工具类
		mutil.buildHeader(mheader);
		//执行GET请求
		Message msg = mutil.done();
		//通知主线程
		mhandler.sendMessage(msg);
	}
}
