/* Stand-in for the UT analytics SDK (com.ut.mini): calls are accepted and do nothing. */
package com.ut.mini;

import android.app.Activity;

public class UTPageHitHelper {
    private static final UTPageHitHelper sinstance = new UTPageHitHelper();

    public static UTPageHitHelper getInstance() {
        return sinstance;
    }

    public void pageAppear(Activity activity) {
    }

    public void pageDisAppear(Activity activity) {
    }
}
