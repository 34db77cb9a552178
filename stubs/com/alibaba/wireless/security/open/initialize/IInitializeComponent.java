/* Stand-in for the Alibaba security guard SDK (com.alibaba.wireless.security.open): initialising succeeds. */
package com.alibaba.wireless.security.open.initialize;

import android.content.Context;

import com.alibaba.wireless.security.open.SecException;

public interface IInitializeComponent {
    int initialize(Context context) throws SecException;
}
