/* Stand-in for the UT analytics SDK (com.ut.mini): calls are accepted and do nothing. */
package com.ut.mini.core.sign;

public class UTSecuritySDKRequestAuthentication {
    public UTSecuritySDKRequestAuthentication(String appKey) {
    }
}
