/* Stand-in for the UT analytics SDK (com.ut.mini): calls are accepted and do nothing. */
package com.ut.mini;

import android.app.Application;
import android.content.Context;

import com.ut.mini.core.sign.UTSecuritySDKRequestAuthentication;
import com.ut.mini.crashhandler.IUTCrashCaughtListner;

public class UTAnalytics {
    private static final UTAnalytics sinstance = new UTAnalytics();

    public static UTAnalytics getInstance() {
        return sinstance;
    }

    public void turnOffCrashHandler() {
    }

    public void turnOnDebug() {
    }

    public void setChannel(String channel) {
    }

    public void setContext(Context context) {
    }

    public void setAppApplicationInstance(Application application) {
    }

    public void setRequestAuthentication(UTSecuritySDKRequestAuthentication authentication) {
    }

    public void setCrashCaughtListener(IUTCrashCaughtListner listener) {
    }
}
