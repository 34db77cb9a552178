package com.obnotix.common_utils;

/**
 * 
 * @Description: 界面样式配置
 */
public class StyleConfigure {
}
