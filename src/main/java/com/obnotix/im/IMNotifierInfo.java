/*
 * Plain data holder with public mutable fields and no behaviour; a default name constant sits
 * alongside them.
 */
package com.obnotix.im;

public class IMNotifierInfo 
{
	public static final String DEFAULTNAME = "system_helper";	// 默认小助手名字
	public long notifierID;		 														// 小助手id
	public String notifierName;														// 小助手名字
	public String notifierAvatar;													// 小助手头像
}
