/*
 * Checks how both WXEntryActivity classes react to WeChat SDK responses. Each response is written
 * into an intent's extras, the activity is created with that intent, and the main looper is
 * drained so work it posted runs. Share responses map to toasts, login codes are sent to the
 * backend's WeChat login, and subscribe confirmations fetch an access token before pushing a
 * template message. Every test repeats its checks for both classes in VARIANTS.
 */
package com.melsanor.piappleeng.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.melsanor.piappleeng.AppTest;
import com.melsanor.piappleeng.R;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.zenvetia.app.ui.launching.FreeLoginActivity;
import com.zenvetia.app.ui.launching.WxPhoneActivity;
import com.zenvetia.core.WeChatConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ResponseBody;
import standin.backend.BackendServer;

/** J19: what WXEntryActivity (both variants) does with WeChat's answers; J14: the login code reaches the login screen. */
public class WXEntryActivityTest extends AppTest {
    /**
     * The release and debug entry classes must behave the same, so each test loops over both.
     */
    private static final List<Class<? extends Activity>> VARIANTS = List.of(WXEntryActivity.class,
            com.melsanor.piappleeng.debug.wxapi.WXEntryActivity.class);

    private static Activity answer(Class<? extends Activity> variant, BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // Only create() is run, and the activity is returned so callers can check isFinishing.
        Activity activity = Robolectric.buildActivity(variant, new Intent().putExtras(extras)).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_tips)).getText().toString();
    }

    @Test
    public void shareErrorsAndMiniProgramExtMsgAreToasted() {
        String failed = RuntimeEnvironment.getApplication().getString(R.string.usercenter_share_fiale);
        String cancelled = RuntimeEnvironment.getApplication().getString(R.string.user_center_cancel_share);
        for (Class<? extends Activity> variant : VARIANTS) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            int toasts = ShadowToast.shownToastCount();
            // A fresh Resp keeps its default errCode, which is handled as success: the activity
            // finishes and no toast is shown.
            assertTrue(answer(variant, resp).isFinishing());
            assertEquals(toasts, ShadowToast.shownToastCount());
            for (int code : new int[]{BaseResp.ErrCode.ERR_COMM, BaseResp.ErrCode.ERR_USER_CANCEL}) {
                resp.errCode = code;
                answer(variant, resp);
                // User cancel shows the cancelled-share text, and the other error here shows the
                // failed-share text. The message names the variant and the code, so a failure
                // shows which case broke.
                assertEquals(variant + " " + code, code == BaseResp.ErrCode.ERR_USER_CANCEL ? cancelled : failed, toast());
                assertEquals(++toasts, ShadowToast.shownToastCount());
            }
            WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
            // A mini program answer shows its extMsg unchanged in the toast.
            mini.extMsg = "{\"remind\":\"on\"}";
            answer(variant, mini);
            assertEquals(mini.extMsg, toast());
        }
    }

    @Test
    public void loginAnswerReachesLoginScreenWhichLogsInByWeChat() {
        // A login screen is opened first so the login code has a screen to reach. Each variant's
        // code is made unique from its class name, and reading the request at index before picks
        // the first one recorded after this answer.
        Robolectric.buildActivity(FreeLoginActivity.class).setup();
        String login = "/login/userManage/userLoginNew.action";
        for (Class<? extends Activity> variant : VARIANTS) {
            int before = BackendServer.received(login).size();
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.code = "code-" + variant.getName();
            answer(variant, resp);
            waitFor(() -> BackendServer.received(login).size() > before);
            JSONObject params = BackendServer.received(login).get(before);
            assertEquals("wechat", params.optString("loginMethod"));
            assertEquals(resp.code, params.optString("wechatCode"));
        }
        // An unknown WeChat user binds a phone first.
        waitFor(() -> {
            // getNextStartedActivity removes what it returns, so each poll drains every launched
            // screen and succeeds once one of them is WxPhoneActivity.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (WxPhoneActivity.class.getName().equals(next.getComponent().getClassName())) return true;
            }
            return false;
        });
    }

    @Test
    public void subscribeConfirmFetchesTokenFromWeChatAndPushesTemplate() {
        // A one-slot holder the interceptor reads on each request. Null lets the request go on to
        // the real host, while a value is answered locally as the token.
        String[] token = {null};
        AtomicInteger asked = new AtomicInteger();
        // No outside traffic: other hosts do not resolve, and WeChat's token server answers here when given a token.
        Dns localOnly = host -> {
            // Only localhost resolves, so the local backend still works while any other host fails
            // with UnknownHostException.
            if (!"localhost".equals(host)) throw new UnknownHostException(host);
            return Dns.SYSTEM.lookup(host);
        };
        // The client returned by d.f.a.a.a.g() is rebuilt with this DNS and the interceptor below,
        // and the result is passed to d.f.a.a.a.f.
        OkHttpClient client = d.f.a.a.a.g().newBuilder().dns(localOnly).addInterceptor(chain -> {
            if (!"api.weixin.qq.com".equals(chain.request().url().host())) return chain.proceed(chain.request());
            String given = token[0];
            // Every request to the WeChat host is counted, whether it is answered here or not.
            asked.incrementAndGet();
            if (given == null) return chain.proceed(chain.request());
            return new okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create("{\"access_token\":\"" + given + "\",\"expires_in\":\"7200\"}",
                            MediaType.get("application/json"))).build();
        }).build();
        d.f.a.a.a.f(client);
        String push = WeChatConfig.PUSH_TEMPLATE_URL.substring(WeChatConfig.PUSH_TEMPLATE_URL.indexOf("/", 8));
        for (Class<? extends Activity> variant : VARIANTS) {
            int pushed = BackendServer.received(push).size();
            SubscribeMessage.Resp resp = new SubscribeMessage.Resp();
            resp.action = "confirm";
            resp.openId = "open-" + variant.getPackage().getName();
            token[0] = null;
            answer(variant, new SubscribeMessage.Resp());
            // tries is read after the Resp without an action has been answered, so the wait below
            // counts only the token request caused by the confirm.
            int tries = asked.get() + 1;
            // With no token set, the interceptor passes the request on and the DNS refuses the
            // WeChat host, so this attempt ends without a push. The wait only confirms that the
            // token was asked for.
            answer(variant, resp);
            waitFor(() -> asked.get() == tries);
            token[0] = "token-1";
            // Now the interceptor answers with a token, and the confirm ends in exactly one push
            // carrying the open id, that token, the template id and scene 8000.
            answer(variant, resp);
            waitFor(() -> BackendServer.received(push).size() == pushed + 1);
            JSONObject params = BackendServer.received(push).get(pushed);
            assertEquals(resp.openId, params.optString("openId"));
            assertEquals("token-1", params.optString("accessToken"));
            assertEquals(WeChatConfig.TEMPLATE_ID, params.optString("templateId"));
            assertEquals("8000", params.optString("scene"));
        }
    }
}
