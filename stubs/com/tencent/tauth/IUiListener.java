/* Stand-in for the QQ SDK (com.tencent.tauth), a sign-in and share service that cannot be had here:
   login and share start nothing; the answer the QQ app would give comes back through onActivityResult. */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);
    void onError(UiError e);
    void onCancel();
}
