/*
 * Carries a third-party login app's name and ID, plus constants holding provider name strings.
 */
package com.obnotix.user_login;

public class ThirdLoginInfo {
	public static final String QQ = "qq";
	public static final String WEIBO = "weibo";
	public static final String WEIXIN = "weixin";
	public static final String TAOBAO = "taobao";
	
	public String appName;
	public String appID;
}
