/* Stand-in for the QQ SDK (com.tencent.tauth), a sign-in and share service that cannot be had here:
   login and share start nothing; the answer the QQ app would give comes back through onActivityResult. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private String mtoken;
    private IUiListener mlistener;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return mtoken != null;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        mlistener = listener;
        return 0;
    }

    public void logout(Context context) {
        mtoken = null;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        mlistener = listener;
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        mlistener = listener;
    }

    /** The QQ app's answer: RESULT_OK with the extras it returns, an "error" extra, or a cancel. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        IUiListener listener = mlistener;
        if (listener == null)
            return false;
        mlistener = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
        } else if (data.hasExtra("error")) {
            listener.onError(new UiError(data.getIntExtra("error", -1), data.getStringExtra("error_description"), null));
        } else {
            JSONObject response = new JSONObject();
            try {
                Bundle extras = data.getExtras();
                for (String key : extras.keySet())
                    response.put(key, extras.get(key));
            } catch (JSONException e) {
            }
            mtoken = response.optString("access_token", null);
            listener.onComplete(response);
        }
        return true;
    }
}
