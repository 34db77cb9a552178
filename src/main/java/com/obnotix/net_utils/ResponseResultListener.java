package com.obnotix.net_utils;

/**
 * 描述：
 * 	Response解析监听器
 */
public interface ResponseResultListener {
	/**
	 * 请求回应的解析监听器,用于解析各种不同类型的HTTP回应
	 *
	 * @param response
	 *            HttpClient的InputStream解析后的字符串
	 * @return 各种不同类型的HTTP回应的父类
	 */
	ResponseResult reponse(String response);
}
