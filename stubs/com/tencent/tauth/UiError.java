/* Stand-in for the QQ SDK (com.tencent.tauth), a sign-in and share service that cannot be had here:
   login and share start nothing; the answer the QQ app would give comes back through onActivityResult. */
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int code, String message, String detail) {
        errorCode = code;
        errorMessage = message;
        errorDetail = detail;
    }
}
