/* Stand-in for the UT analytics SDK (com.ut.mini): calls are accepted and do nothing. */
package com.ut.mini.crashhandler;

import java.util.Map;

public interface IUTCrashCaughtListner {
    Map<String, String> onCrashCaught(Thread thread, Throwable throwable);
}
