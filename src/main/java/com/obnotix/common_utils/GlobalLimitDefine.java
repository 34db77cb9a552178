/*
 * Holds two public static integer limits that any code can read or reassign.
 */
package com.obnotix.common_utils;

public class GlobalLimitDefine {
    public static int REGISTER_USERNAME_LENGTH = 3;
    public static int TOPIC_LENGTH = 15;
}
