/* Stand-in for the Alibaba security guard SDK (com.alibaba.wireless.security.open): initialising succeeds. */
package com.alibaba.wireless.security.open;

import android.content.Context;

import com.alibaba.wireless.security.open.initialize.IInitializeComponent;

public class SecurityGuardManager {
    public static IInitializeComponent getInitializer() {
        return new IInitializeComponent() {
            public int initialize(Context context) {
                return 0;
            }
        };
    }
}
