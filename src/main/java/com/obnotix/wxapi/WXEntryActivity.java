/*
 * Receives SDK callbacks as a short-lived activity. onCreate looks up the stored app id for the
 * "weixin" entry, registers it, and passes the launching intent to handleIntent, which reports
 * back through onReq or onResp. Without a stored id the activity finishes immediately. onResp
 * turns the response error code into a toast and always finishes.
 */
package com.obnotix.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.obnotix.R;
import com.obnotix.common_utils.GlobalConfigure;
import com.obnotix.user_login.ThirdLoginInfo;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Compared with getWXAppSupportAPI; a lower value only shows a toast, and the intent is still
     * handled.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appID = loadAppID();
        if (appID != null) {
            api = WXAPIFactory.createWXAPI(this, appID, false);
            api.registerApp(appID);

            int wxSdkVersion = api.getWXAppSupportAPI();
            if (wxSdkVersion < TIMELINE_SUPPORTED_VERSION)
                Toast.makeText(this, R.string.weixin_sdk_unsupported, Toast.LENGTH_SHORT).show();

            api.handleIntent(getIntent(), this);
        } else {
            finish();
        }
    }

    // 从本地存储获取 app id
    private String loadAppID() {
        // The first entry whose appName equals "weixin" wins; a null list or no match returns
        // null, which makes onCreate finish.
        ArrayList<ThirdLoginInfo> tliList = GlobalConfigure.getInstance().getStorageService().getThirdLoginInfos();
        if (tliList != null) {
            for (int i = 0; i < tliList.size(); i++) {
                ThirdLoginInfo tli = tliList.get(i);
                if (tli.appName.equals("weixin"))
                    return tli.appID;
            }
        }
        return null;
    }

    /**
     * Incoming requests are ignored; only responses are handled.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        String result = "";
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = getResources().getString(R.string.share_ok);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // A user cancel leaves result empty, so no toast is shown; unlisted codes show
                // unknown_error.
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = getResources().getString(R.string.weixin_auth_denied);
                break;
            default:
                result = getResources().getString(R.string.unknown_error);
                break;
        }
        if (!result.isEmpty()) Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        finish();
    }
}
