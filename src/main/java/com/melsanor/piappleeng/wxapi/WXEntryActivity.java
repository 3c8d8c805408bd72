/*
 * Acts as the activity WeChat calls back into after the app asks it to log in, share, show a
 * subscription prompt or open a mini-program. api parses each delivered intent and calls onResp.
 * onResp picks a handler by command type and then always finishes the activity. Login hands its
 * auth code to the rest of the app through an in-package broadcast, and share outcomes are shown
 * as toasts. An accepted subscription first fetches an access token; only if that reply holds a
 * token does sendTemplateMessage post it together with the subscriber's openId.
 */
package com.melsanor.piappleeng.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenvetia.core.WeChatConfig;
import com.zenvetia.core.net.okhttp.HttpClient;
import com.zenvetia.core.net.okhttp.PostRequestBuilder;
import com.zenvetia.core.net.okhttp.RequestBuilder;
import com.zenvetia.core.net.okhttp.callback.JsonCallback;
import com.zenvetia.core.utils.ToastUtils;
import com.melsanor.piappleeng.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import d.f.a.a.c.c;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own IWXAPIEventHandler, so responses parsed by api come back to onReq and onResp
 * here.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String logTag = WXEntryActivity.class.getSimpleName();
    /**
     * Set in onCreate and reused by onNewIntent, which assumes it is already non-null.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle bundle) {
        // Creates the WeChat API object for the configured app id; false skips the SDK's signature
        // verification.
        api = WXAPIFactory.createWXAPI(this, WeChatConfig.APP_ID, false);
        // The SDK reads the launching intent and calls back onReq or onResp on this activity.
        api.handleIntent(getIntent(), this);
        super.onCreate(bundle);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent returns it instead of the one the activity was
        // originally started with.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Incoming WeChat requests are dropped, and this path does not finish the activity.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Selects a handler by command type; any other type skips the switch and only reaches
        // finish.
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                WXLaunchMiniProgram.Resp launchMiniResp = (WXLaunchMiniProgram.Resp) baseResp;
                String extraData = launchMiniResp.extMsg;
                // Logs the mini-program's extMsg; String.valueOf yields the text null when extMsg
                // is null.
                Log.e(logTag, String.valueOf(extraData));
                //小程序返回
                ToastUtils.showToast(this, extraData);
                break;
            case ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE:
                handleSubscribeResp(baseResp);
                break;
            case ConstantsAPI.COMMAND_SENDAUTH:
                handleLoginResp(baseResp);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                handleShareResp(baseResp);
                break;
        }
        // Reached for every response, whatever its type or error code, so one response is all this
        // activity handles.
        finish();
    }

    /**
     * 登录
     */
    private void handleLoginResp(BaseResp baseResp) {
        // Reports the login result by broadcast. code is filled only on ERR_OK and otherwise stays
        // empty. Example: ERR_AUTH_DENIED sets the label errcode_denied, and receivers get an
        // empty bundleData.
        if (baseResp == null) {
            return;
        }
        String loginErrCode = "";
        String code = "";
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Safe to cast here only because onResp sends just COMMAND_SENDAUTH responses to
                // this method, and the SDK represents those as SendAuth.Resp.
                code = ((SendAuth.Resp) baseResp).code;
                loginErrCode = "errcode_success";
                break;
            case BaseResp.ErrCode.ERR_BAN:
                loginErrCode = "errcode_ban";
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                loginErrCode = "errcode_unsupport";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                loginErrCode = "errcode_denied";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                loginErrCode = "errcode_cancel";
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                loginErrCode = "errcode_failed";
                break;
            case BaseResp.ErrCode.ERR_COMM:
                loginErrCode = "errcode_comm";
                break;
            default:
                loginErrCode = "errcode_unknown";
                break;
        }
        String tag = "loginErrCode : " + loginErrCode;

        if (!"errcode_success".equals(loginErrCode)) {
            String message = "shareErrCode() shareErrCode: " + loginErrCode;
        }
        // Restricted with setPackage to this app's receivers; a null code becomes the empty string
        // so bundleData is never null.
        sendBroadcast(new Intent("com.freestudy.app.ACTION_WE_CHAT_LOGIN").setPackage(getPackageName())
                .putExtra("bundleData", code == null ? "" : code));

    }

    /**
     * 处理订阅回调.
     */
    private void handleSubscribeResp(BaseResp baseResp) {
        if (baseResp == null) {
            return;
        }
        // Valid only because onResp routes just COMMAND_SUBSCRIBE_MESSAGE responses here.
        SubscribeMessage.Resp resp = (SubscribeMessage.Resp) baseResp;
        String action = resp.action; //confirm表示用户选择允许订阅 cancel表示用户取消
        String openId = resp.openId;
        int scene = resp.scene;
        String reserved = resp.reserved;
        String templateID = resp.templateID;
        String text = "action:" + action + "\nopenId: " + openId + "\nscene:" + scene + "\nreserved:" + reserved + "\ntemplateID:" + templateID;
        // A null action is replaced by the empty string because switching on a null String throws
        // NullPointerException. Only confirm triggers the token request; cancel and anything else
        // end here.
        switch (action == null ? "" : action) {
            case "confirm":
                fetchAccessToken(openId);
                break;
            case "cancel":
                break;
        }
    }

    /**
     * 根据appId和appSecret获得access_token
     *
     * @param openId 订阅用户的openId
     */
    private void fetchAccessToken(final String openId) {
        // Calls the WeChat token service with grant_type, app id and secret as query parameters; a
        // returned token flows straight into sendTemplateMessage.
        RequestBuilder builder = HttpClient.get();
        builder.url("https://api.weixin.qq.com/cgi-bin/token?");
        builder.addParams("grant_type", "client_credential");
        builder.addParams("appid", WeChatConfig.APP_ID);
        builder.addParams("secret", WeChatConfig.APP_SECRET);
        // The override d has an empty body, so a transport failure produces no message and no
        // retry.
        builder.build().b(new c() {
            @Override
            public void d(Call call, Exception e, int id) {
            }

            @Override
            public void e(String response, int id) {
                try {
                    // A reply lacking access_token or expires_in makes getString throw
                    // JSONException, which diverts to the error branch. Numeric fields come back
                    // from getString as text.
                    JSONObject json = new JSONObject(response);
                    String token = json.getString("access_token");
                    String expiresIn = json.getString("expires_in");
                    sendTemplateMessage(openId, token);
                } catch (JSONException e) {
                    try {
                        // Reads errcode and errmsg from the same reply for the toast; a reply
                        // without them, or one that is not JSON, ends in a printed stack trace.
                        JSONObject json = new JSONObject(response);
                        String errcode = json.getString("errcode");
                        String errmsg = json.getString("errmsg");
                        ToastUtils.showToast(WXEntryActivity.this, "getTokenFromWX() errcode:" + errcode + " ,errmsg:" + errmsg);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 将openId和access_token提交到服务器以推送模版消息
     */
    private void sendTemplateMessage(final String openId, final String token) {
        // Sends openId, the token, the configured template id and the fixed scene 8000 as a POST
        // to the configured push URL.
        PostRequestBuilder request = HttpClient.post();
        request.url(WeChatConfig.PUSH_TEMPLATE_URL);
        request.putParams("openId", openId);
        request.putParams("accessToken", token);
        request.putParams("templateId", WeChatConfig.TEMPLATE_ID);
        request.putIntParams("scene", 8000);
        // d defers to JsonCallback's own handling via super, and e leaves the server's JSON reply
        // unused.
        request.build().b(new JsonCallback() {
            @Override
            public void d(Call call, Exception e, int id) {
                super.d(call, e, id);
            }

            @Override
            public void e(JSONObject jsonObject, int i) {
            }
        });
    }

    /**
     * 微信分享回调
     */
    private void handleShareResp(BaseResp resp) {
        // Labels the share errCode and toasts by resource id on every result other than ERR_OK.
        // ERR_USER_CANCEL shows the cancel string; every other failure, including unrecognised
        // codes, shows the failure string.
        if (resp == null) {
            return;
        }
        String shareErrCode = "";
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                shareErrCode = "errcode_success";
                break;
            case BaseResp.ErrCode.ERR_BAN:
                shareErrCode = "errcode_ban";
                ToastUtils.showToastRes(this, R.string.usercenter_share_fiale);
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                shareErrCode = "errcode_unsupport";
                ToastUtils.showToastRes(this, R.string.usercenter_share_fiale);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                shareErrCode = "errcode_denied";
                ToastUtils.showToastRes(this, R.string.usercenter_share_fiale);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                shareErrCode = "errcode_cancel";
                ToastUtils.showToastRes(this, R.string.user_center_cancel_share);
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                shareErrCode = "errcode_failed";
                ToastUtils.showToastRes(this, R.string.usercenter_share_fiale);
                break;
            case BaseResp.ErrCode.ERR_COMM:
                shareErrCode = "errcode_comm";
                ToastUtils.showToastRes(this, R.string.usercenter_share_fiale);
                break;
            default:
                shareErrCode = "errcode_unknown";
                ToastUtils.showToastRes(this, R.string.usercenter_share_fiale);
                break;
        }
        String tag = "shareErrCode : " + shareErrCode;

        if (!"errcode_success".equals(shareErrCode)) {
            String message = "shareErrCode() shareErrCode: " + shareErrCode;
        }
    }

}
