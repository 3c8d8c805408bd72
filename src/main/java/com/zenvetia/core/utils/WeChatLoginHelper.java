/*
 * Starts WeChat sign-in: records the authByWx flag, then sends an OAuth request through the WeChat
 * SDK when WeChat is installed, otherwise shows the given toast.
 */
package com.zenvetia.core.utils;

import android.content.Context;

import com.zenvetia.core.WeChatConfig;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatLoginHelper {

    public static void loginWithWeChat(Context context, boolean authByWx, String toastText) {
        // Stored before the install check, so it is saved even when no request goes out.
        UserStore.setAuthByWx(context, authByWx);
        // send oauth request
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_login";

        IWXAPI api = WXAPIFactory.createWXAPI(context, WeChatConfig.APP_ID, true);
        boolean isWxAppInstalled = api.isWXAppInstalled();
        if (isWxAppInstalled) {
            api.sendReq(req);
        } else {
            ToastUtils.showToast(context, toastText);
        }
    }
}
