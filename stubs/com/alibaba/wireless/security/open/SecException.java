/* Stand-in for the Alibaba security guard SDK (com.alibaba.wireless.security.open): initialising succeeds. */
package com.alibaba.wireless.security.open;

public class SecException extends Exception {
    private int mcode;

    public SecException(String message, int code) {
        super(message);
        mcode = code;
    }

    public int getErrorCode() {
        return mcode;
    }
}
