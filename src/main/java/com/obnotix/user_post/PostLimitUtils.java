/*
 * Holds one public static constant, a minimum text length of three, for other code to read.
 */
package com.obnotix.user_post;

public class PostLimitUtils {
	/** 最小输入字数**/
	public static final int sminTextLen = 3;
}
