package com.obnotix.common_utils;

/*
    本类用于维护ResultCode，完成相互调用设置页面相关类的返回码
 */
public class CommonResultCode {
    /*
        Setting返回码
     */
    final public static int SETTING_RESULTCODE = 10;
}
