/*
 * Runs one blocking HTTP GET against the configured server and packs the outcome into an Android
 * Message instead of throwing. done() builds a client with the inherited timeouts, appends any URL
 * pairs set through buildUrlParams, checks the status code, reads the body with the inherited
 * readTxt and passes that text to the listener, whose ResponseResult becomes msg.obj. Every
 * failure ends in a catch that sets what to REQUEST_EXCEPTION and arg1 to a string resource ID, so
 * callers branch on what and show arg1.
 */
package com.obnotix.net_utils;

import android.os.Message;

import com.obnotix.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * 描述：
 * 	客户端GET请求工具类，实现与服务器发送GET包进行通信的流程：
 * 	1.超时及异常判断
 * 	2.网络请求
 * 	3.服务器返回包体转换
 */
public class ClientGetRequestUtil extends HttpClientRequest {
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
	public ClientGetRequestUtil(String server,
			ResponseResultListener onResponseListener) {
		super(server);
		// The listener must be non-null before done() runs, because its reponse call is made after
		// every successful body read.
		mlistener = onResponseListener;
	}

	// 重写HttpClientRequest的done方法，实现GET型网络请求
	@Override
	public Message done() {
		// 创建Message携带返回消息
		Message msg = Message.obtain();
		// arg2 stays 0 except for the gateway and unavailable statuses below, which set it to -1
		// before failing.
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
				// The encoded pairs are joined to the server string with "&"; for example pairs
				// a=1 and b="x y" add "&a=1&b=x+y" after the server text.
				url.append("&").append(params);
			}
			// 创建 HttpRequestBase对象
			HttpGet get = new HttpGet(url.toString());

			// 3.接收服务器返回
			// 执行请求，并将返回放在 HttpResponse对象中
			HttpResponse response = hc.execute(get);
			// 获取网络响应码
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE
					|| statusCode == HttpStatus.SC_BAD_GATEWAY
					|| statusCode == HttpStatus.SC_GATEWAY_TIMEOUT) {
				// 表示不能解析HttpResponse对象
				msg.arg2 = -1;
				// This throw, like the others in the try block, lands in the final catch and
				// reports response_error, with arg2 left at -1.
				throw new Exception();
			} else {
				// 判断是否请求成功
				if (statusCode != HttpStatus.SC_MOVED_PERMANENTLY
						&& statusCode != HttpStatus.SC_MOVED_TEMPORARILY
						&& statusCode != HttpStatus.SC_OK) {
					// Only 200, 301 and 302 get past here; for example 404 or 500 throws and ends
					// as response_error with arg2 still 0.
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
			String json = readTxt(entity.getContent());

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
			// This catch has to stay above the IOException catch because ConnectTimeoutException
			// is an IOException subclass, as are the encoding and protocol exceptions above it.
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

		return msg;
	}

}
