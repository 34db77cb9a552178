/*
 * Holds the state shared by request subclasses: URL pairs, headers, an optional body, the response
 * stream, the server address and two timeouts. Subclasses override done() to run the request and
 * use readTxt to turn a response stream into text; close() closes minstream when one has been
 * stored.
 */
package com.obnotix.net_utils;

import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

/**
 * 描述：
 *  HttpClient工具类
 * 	实现与服务器通信的流程：
 * 	1.超时及异常判断
 * 	2.网络请求
 * 	3.服务器返回包体转换
 */
public class HttpClientRequest {
	//返回异常信息
	public static final int REQUEST_EXCEPTION = 0;
	//请求成功
	public static final int REQUEST_OK = 1;

	//url参数的键值对
	protected List<NameValuePair> mparams = null;
	//http头
	protected Header[] mheaders = null;
	//请求body
	protected HttpEntity mentity = null;
	//从服务器获取的响应
	protected InputStream minstream = null;
	//服务器地址
	protected String mserver;
	//连接超时时间
	protected int mconnectionTimeout;
	//接收数据超时时间
	protected int msoTimeout;

	/**
	 * 构造
	 * 
	 * @param server
	 *            服务器地址
	 */
	public HttpClientRequest(String server) {
		mserver = server;
		// Both timeouts are in milliseconds as handed to HttpConnectionParams: 10 seconds to
		// connect and 20 seconds waiting for data.
		mconnectionTimeout = 10000;
		msoTimeout = 20000;
	}
	
	/**
	 * 设置键值对
	 * 
	 * @param params
	 *            请求参数
	 */
	public void buildUrlParams(List<NameValuePair> params) {
		mparams = params;
	}
	
	/**
	 * 设置http头
	 * 
	 * @param headers
	 *            http头
	 */
	public void buildHeader(Header[] headers) {
		mheaders = headers;
	}
	
	/**
	 * 关闭网络请求
	 * 
	 */
	public void close() {
		if(minstream != null) {
			try {
				//主动关闭InputStream 中断网络请求过程
				minstream.close();
			} catch (IOException e) {
				
			} catch(Exception e) {
				
			}
		}
	}

	/**
	 * 开始网络请求
	 * 
	 * @return 返回消息
	 */
	public Message done() {
		// The base version makes no request and returns null, so callers must use a subclass that
		// overrides it.
		return null;
	}

	/**
	 * 从InputStream中读取数据
	 * 
	 * @param in
	 *            返回包体数据流
	 * @return 解析后的包体字符串
	 */
	protected String readTxt(InputStream in) throws IOException {
		BufferedReader bin = null;

		StringBuffer resString = new StringBuffer("");
		boolean isOK = true;

		try {
			bin = new BufferedReader(new InputStreamReader(in));

			String line;
			//按行缓存
			while ((line = bin.readLine()) != null) {
				// Each line gets a trailing "\n" whatever its original ending, so "a\r\nb" becomes
				// "a\nb\n" and an empty stream gives "".
				resString.append(line + "\n");
			}
		} catch (Exception e) {
			isOK = false;
		} finally {
			//读取InputStream完成后需要关闭
			if (bin != null) {
				try {
					bin.close();
				} catch (Exception e) {
					isOK = false;
				}
			}
		}

		if (isOK) {
			return resString.toString();
		} else {
			// Any read or close failure discards the partial text and throws an IOException
			// without the original cause.
			throw new IOException();
		}
	}
}
