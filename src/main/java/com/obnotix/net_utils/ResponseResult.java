package com.obnotix.net_utils;

/**
 * 描述：
 * 	Response响应结果
 */
public class ResponseResult {
	//是否正确
	public boolean isOK;
	//错误信息
	public String errMsg;
}
