/*
 * Sends one HTTP POST and turns its outcome into an Android Message, using the server address,
 * query parameters, headers, body entity, timeouts and input stream fields inherited from
 * HttpClientRequest. Callers first fill the body with buildUrlEncodedParams or buildMultiParams
 * and set the timeouts, then call done on a worker thread. done reads the response body as text
 * and hands it to the listener. It returns a Message whose what is REQUEST_OK with the parsed
 * result in obj, or REQUEST_EXCEPTION with a string resource id in arg1. close may run on another
 * thread, and the volatile mclosed and mpost fields let it abort a request that is in flight or
 * not yet sent.
 */
package com.obnotix.net_utils;

import android.os.Message;

import com.obnotix.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * 描述：
 * 	客户端POST请求工具类，实现与服务器发送POST包进行通信的流程：
 * 	1.超时及异常判断
 * 	2.网络请求
 * 	3.服务器返回包体转换
 */
public class ClientPostRequestUtil extends HttpClientRequest {
	//POST对象
	private volatile HttpPost mpost = null;
	//请求已被关闭, 还没发出的请求也不再发出
	private volatile boolean mclosed = false;
	// 解析Response的监听器
	private ResponseResultListener mlistener;


	/**
	 * 构造
	 * 
	 * @param server
	 *            服务器地址
	 * @param onResponseListener
	 *            解析Response的监听器
	 */
	public ClientPostRequestUtil(String server,
			ResponseResultListener onResponseListener) {
		super(server);
		mlistener = onResponseListener;
	}
	
	/**
	 * 关闭post请求
	 */
	@Override
	public void close() {
		// The flag is set before the null check so that a done() which has not yet created mpost
		// still sees it and aborts the request right after creating it.
		mclosed = true;
		if(mpost != null) {
			//丢弃HTTP通信过程
			mpost.abort();
		}

		super.close();
	}
	
	/**
	 * 设置连接超时时间
	 * 
	 * @param timeout
	 *            连接超时时间
	 */
	public void setConnectTimeout(int timeout) {
		//连接超时时间
		mconnectionTimeout = timeout;
	}
	
	/**
	 * 设置接收数据超时时间
	 * 
	 * @param timeout
	 *            接收数据超时时间
	 */
	public void setSoTimeout(int timeout) {
		//接收数据超时时间
		msoTimeout = timeout;
	}

	/**
	 * 构造application/x-www-form-urlencoded类型body的参数
	 * 
	 * @param params
	 *            参数列表
	 */
	public boolean buildUrlEncodedParams(List<NameValuePair> params){
		boolean result = false;

		// With null params this returns false and leaves any entity already stored in mentity
		// unchanged.
		if (params != null) {
			try {
				//实例化entity对象
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params,"UTF-8");
				// This shares mentity with buildMultiParams, so whichever of the two succeeds last
				// decides the body.
				mentity = formEntity;
				result = true;
			} catch (UnsupportedEncodingException e) {

			}
		}

		return result;
	}


	/**
	 * 构造Multipart form类型的body
	 * 
	 * @param fileName
	 *            文件名
	 * @param multiparams
	 *            附加的字符串参数
	 */
	public boolean buildMultiParams(String fileName,
									   HashMap<String, String> multiparams) {
		boolean result = false;

		// The method returns false and keeps the earlier mentity when fileName is null, when the
		// file does not exist, or when any part fails to build.
		if (fileName != null) {
			File file = null;
			try {
				file = new File(fileName);
				if (file.exists()) {
					//以文件内容为参数构建文件体
					FileBody bin = new FileBody(file);
					//以文件名为参数生成字符串体
					StringBody comment = new StringBody("File"+fileName);
					//创建Multipart form体
					MultipartEntity entity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					//Multipart form体添加文件
					entity.addPart("bin", bin);
					//Multipart form体添加字符串
					entity.addPart("comment", comment);
					// Each map entry becomes an extra UTF-8 text part named by its key, added
					// after the fixed "bin" and "comment" parts.
					if (multiparams != null) {
						Iterator<Map.Entry<String, String>> iter = multiparams
								.entrySet().iterator();
						//将multiparams中的参数给Multipart form体
						while (iter.hasNext()) {
							Map.Entry<String, String> entry = iter.next();
							entity.addPart(entry.getKey(), new StringBody(entry
									.getValue(), Charset.forName(HTTP.UTF_8)));
						}

					}
					mentity = entity;
					result = true;
				}
			} catch (Exception e) {

			}

		}

		return result;
	}

	// 重写done实现POST请求
	@Override
	public Message done() {
		// 创建Message携带返回消息
		Message msg = Message.obtain();
		// arg2 stays 0 unless the status is 502, 503 or 504, which set it to -1.
		msg.arg2 = 0;

		try {
			// 1.创建httpParams
			HttpParams httpParams = new BasicHttpParams();
			// 设置网络连接超时
			HttpConnectionParams.setConnectionTimeout(httpParams,
					mconnectionTimeout);
			// 设置网络响应超时
			HttpConnectionParams.setSoTimeout(httpParams, msoTimeout);
			// 创建HttpClient对象
			HttpClient hc = new DefaultHttpClient(httpParams);

			// 2.设置URL并写进服务器
			StringBuilder url = new StringBuilder();
			url.append(mserver);
			if (mparams != null && !mparams.isEmpty()) {
				String params = URLEncodedUtils.format(mparams, HTTP.UTF_8);
				url.append("&").append(params);
			}
			// 创建 HttpRequestBase对象
			mpost = new HttpPost(url.toString());
			mpost.setEntity(mentity);
			// 设置headers
			if (mheaders != null) {
				mpost.setHeaders(mheaders);
			}
			// If close() ran before mpost existed, the request is aborted here, so the execute
			// below fails without sending and its error goes to one of the catch branches.
			if (mclosed) {
				mpost.abort();
			}


			// 3.接收服务器返回
			// 执行请求，并将返回放在 HttpResponse对象中
			HttpResponse response = hc.execute(mpost);
			// 获取网络响应码
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE
					|| statusCode == HttpStatus.SC_BAD_GATEWAY
					|| statusCode == HttpStatus.SC_GATEWAY_TIMEOUT) {
				// 表示不能解析HttpResponse对象
				msg.arg2 = -1;
				// This generic exception is caught by the last branch, so gateway and availability
				// failures report response_error, with arg2 set to -1 to tell them apart.
				throw new Exception();
			} else {
				// 判断是否请求成功
				if (statusCode != HttpStatus.SC_MOVED_PERMANENTLY
						&& statusCode != HttpStatus.SC_MOVED_TEMPORARILY
						&& statusCode != HttpStatus.SC_OK) {
					throw new Exception();
				}
			}

			// 4.解析服务器返回
			// 4.1获取响应数据的入口
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				throw new Exception();
			}

			// 4.2通过服务端的entity获取InputStream
			minstream = entity.getContent();
			String json = readTxt(minstream);

			// 4.2通过回调通知调用者解析返回消息
			ResponseResult rr = mlistener.reponse(json);

			// 5.打包准备好的返回消息
			msg.what = HttpClientRequest.REQUEST_OK;
			msg.obj = rr;

		} catch (IllegalArgumentException e1) {
			msg.what = HttpClientRequest.REQUEST_EXCEPTION;
			msg.arg1 = R.string.website_error;
		} catch (UnsupportedOperationException e2) {
			msg.what = HttpClientRequest.REQUEST_EXCEPTION;
			msg.arg1 = R.string.client_error;
		} catch (UnsupportedEncodingException e3) {
			msg.what = HttpClientRequest.REQUEST_EXCEPTION;
			msg.arg1 = R.string.client_error;
		} catch (ClientProtocolException e4) {
			msg.what = HttpClientRequest.REQUEST_EXCEPTION;
			msg.arg1 = R.string.client_error;
		} catch (ConnectTimeoutException e5) {
			msg.what = HttpClientRequest.REQUEST_EXCEPTION;
			msg.arg1 = R.string.network_error;
		} catch (InterruptedException e6) {
			msg.what = HttpClientRequest.REQUEST_EXCEPTION;
			msg.arg1 = R.string.network_too_slow;
		} catch (IOException e7) {
			msg.what = HttpClientRequest.REQUEST_EXCEPTION;
			msg.arg1 = R.string.network_error;
		} catch (Exception e8) {
			msg.what = HttpClientRequest.REQUEST_EXCEPTION;
			msg.arg1 = R.string.response_error;
		}

		// On every failure obj stays unset, and arg1 holds a string resource id that the receiving
		// Handler can show.
		return msg;
	}
}
