/*
 * Exercises the JavaScript bridge a web page uses: doAction commands for the toolbar and WeChat,
 * encryption through page callbacks, gotoNative navigation, getData answers and the WeChat sign-in
 * round trip. Each test opens a fresh web screen, takes the bridge it registered as JSBridge,
 * calls it from another thread as the page would, and checks what reached the screen: started
 * intents, toasts, toolbar views or the javascript: URL loaded back into the web view.
 */
package com.zenvetia.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melsanor.piappleeng.AppTest;
import com.melsanor.piappleeng.NativeBridgeHandler;
import com.melsanor.piappleeng.R;
import com.melsanor.piappleeng.wxapi.WXEntryActivity;
import com.zenvetia.app.ui.launching.FreeLoginActivity;
import com.zenvetia.app.ui.launching.OneClickLoginActivity;
import com.zenvetia.core.net.security.CryptoUtils;
import com.zenvetia.core.utils.PreferenceHelper;
import com.zenvetia.core.utils.UserStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.FutureTask;

public class WebAppBridgeTest extends AppTest {
    /**
     * The callback names the page passes; on success the bridge loads a call to onOk with the
     * result, on failure a call to onFail with no argument.
     */
    private static final String CALLBACKS = "{\"succeedCallback\":\"onOk\",\"failedCallback\":\"onFail\"}";
    private ZenvetiaWebActivity activity;
    private WebAppBridge bridge;

    @Before
    public void openPage() {
        activity = Robolectric.buildActivity(ZenvetiaWebActivity.class,
                ZenvetiaWebActivity.newIntent(RuntimeEnvironment.getApplication(), "http://store.example/page", "页面")).setup().get();
        // The bridge is the object the screen itself registered, so calls reach its real toolbar
        // and web view.
        bridge = (WebAppBridge) shadowOf(webView()).getJavascriptInterface("JSBridge");
    }

    private WebView webView() {
        return activity.findViewById(R.id.activity_web_webview);
    }

    /** Calls the bridge as the page does, off the UI thread, then lets the UI thread run what it posted. */
    private static void fromPage(Runnable call) throws Exception {
        FutureTask<Void> task = new FutureTask<>(call, null);
        new Thread(task).start();
        // get blocks until the call ends and rethrows what it threw, wrapped in
        // ExecutionException, so a failed assertion inside the call fails the test.
        task.get();
        // Work the bridge posted to the UI thread runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastToast() {
        // Unlike the login tests' toast(), this neither waits nor clears, so it returns the newest
        // toast even if an earlier step showed it.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_tips)).getText().toString();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void doActionDrivesTheToolbarAndWeChat() throws Exception {
        fromPage(() -> bridge.doAction("openWxScan", null, null));
        // Before WeChat is installed the scan action only toasts.
        assertEquals("您还没有安装微信，无法使用该功能", lastToast());
        installWeChat();

        fromPage(() -> bridge.doAction("intentWX", "{}", "{\"copy\":\"zenvetia01\",\"toast\":\"已复制微信号\"}"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // intentWX puts the copy value on the clipboard, shows the toast value and opens WeChat.
        assertEquals("zenvetia01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制微信号", lastToast());
        assertEquals("com.tencent.mm", nextStarted().getComponent().getPackageName());
        fromPage(() -> bridge.doAction("openWxScan", null, null));
        Intent scan = nextStarted();
        assertEquals("com.tencent.mm", scan.getComponent().getPackageName());
        assertTrue(scan.getBooleanExtra("LauncherUI.From.Scaner.Shortcut", false));

        fromPage(() -> bridge.doAction("wxAuthenticate", CALLBACKS, null));
        // wxAuthenticate stores the success callback name under this preference key and opens
        // WXEntryActivity.
        assertEquals("onOk", PreferenceHelper.getInstance().get("wx_auth_call_back_success"));
        assertTrue(nextStarted().getComponent().getClassName().endsWith(".wxapi.WXEntryActivity"));
        fromPage(() -> bridge.doAction("gotoFreeTiku", null, null));
        assertEquals(Uri.parse("https://store.example/appsh5/tiku/ExamApp.apk"), nextStarted().getData());

        fromPage(() -> bridge.doAction("actionSetTitle", null, "{\"title\":\"错题本\"}"));
        assertEquals("错题本", ((TextView) activity.findViewById(R.id.toolbar_web_tv_title)).getText().toString());
        fromPage(() -> bridge.doAction("showShareButton", null, null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_web_iv_share_button).getVisibility());
        fromPage(() -> bridge.doAction("hideShareButton", null, null));
        // Hiding the share button keeps its space, INVISIBLE, while back and close below are
        // removed, GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar_web_iv_share_button).getVisibility());
        fromPage(() -> bridge.doAction("hideBackButton", null, null));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_web_iv_back).getVisibility());
        fromPage(() -> bridge.doAction("delCloseBtn", null, null));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_web_iv_close).getVisibility());
        // These two actions have no visible result here; fromPage still fails the test if they
        // throw.
        fromPage(() -> bridge.doAction("uploadContacts", CALLBACKS, null));
        fromPage(() -> bridge.doAction("downloadImgUrl", null, "{\"url\":\"https://img.example/a.png\"}"));

        fromPage(() -> bridge.doAction("scanIdCard", null, null));
        // An action the bridge does not support answers with the upgrade toast.
        assertEquals("当前版本不支持该功能，请升级到最新版本", lastToast());
        fromPage(() -> bridge.doAction("closeWindow", null, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void encryptAndDeEncryptAnswerThePageCallbacks() throws Exception {
        fromPage(() -> bridge.doAction("encrypt", CALLBACKS, "13800138000"));
        String url = shadowOf(webView()).getLastLoadedUrl();
        // The sealed value is passed quoted as a single argument and uses only letters, digits, _
        // and -.
        assertTrue(url, url.matches("javascript:onOk\\('[A-Za-z0-9_-]+'\\)"));
        // Strips the call prefix and the closing quote and parenthesis, the last two characters,
        // leaving the text encrypted under USER_KEY.
        String sealed = url.substring("javascript:onOk('".length(), url.length() - 2);
        assertEquals("13800138000", CryptoUtils.decrypt(sealed, CryptoUtils.USER_KEY));

        fromPage(() -> bridge.doAction("deEncrypt", CALLBACKS, sealed));
        assertEquals("javascript:onOk('13800138000')", shadowOf(webView()).getLastLoadedUrl());
        fromPage(() -> bridge.doAction("encrypt", CALLBACKS, ""));
        // Empty input calls onFail with no argument.
        assertEquals("javascript:onFail()", shadowOf(webView()).getLastLoadedUrl());
        // + and / fall outside the alphabet the encrypted text uses, so this input cannot be
        // decrypted and onFail is called.
        fromPage(() -> bridge.doAction("deEncrypt", CALLBACKS, "no+cipher/text"));
        assertEquals("javascript:onFail()", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void gotoNativeOpensLoginListedPagesStayAndOthersTip() throws Exception {
        ShadowActivity page = shadowOf(activity);
        fromPage(() -> bridge.gotoNative("gotoLogin", "{\"from\":\"vip\"}"));
        // gotoLogin opens the phone login screen.
        assertEquals(FreeLoginActivity.class.getName(), page.getNextStartedActivity().getComponent().getClassName());
        // Once fast login is allowed, gotoSignin opens the one-click screen.
        UserStore.setCanLoginFast(activity, true);
        fromPage(() -> bridge.gotoNative("gotoSignin"));
        assertEquals(OneClickLoginActivity.class.getName(), page.getNextStartedActivity().getComponent().getClassName());

        fromPage(() -> bridge.gotoNative("modelExam"));
        fromPage(() -> bridge.gotoNative("studypage", "{\"packageId\":\"7\"}"));
        // Pages the bridge lists are accepted without starting anything, and the toast count shows
        // no toast was shown either.
        assertNull(page.getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
        fromPage(() -> bridge.gotoNative("liveRoom"));
        assertEquals("当前版本不支持该功能，请升级到最新版本", lastToast());
    }

    @Test
    public void getDataGivesUserDeviceLocationAndTokenOnlyWhenLoggedIn() throws Exception {
        // MainActivity hands its context to NativeBridgeHandler on start, which sets the home province.
        NativeBridgeHandler.INSTANCE.setContext(activity);
        // Logged out, the whole answer, user info and token are all empty strings, but location
        // still answers.
        assertEquals("", bridge.getData());
        assertEquals("", bridge.getData("userInfo"));
        assertEquals("", bridge.getData("token"));
        JSONObject location = new JSONObject(bridge.getData("location"));
        assertEquals("北京市", location.getString("homeProvinceName"));
        assertEquals(4, location.getInt("homeProvinceId"));

        ZenvetiaWebActivityTest.logIn(activity);
        JSONObject all = new JSONObject(bridge.getData());
        JSONObject user = all.getJSONObject("userInfo");
        assertEquals("4711", user.getString("userId"));
        assertEquals("4711", CryptoUtils.decrypt(user.getString("encryptedUserId"), CryptoUtils.USER_KEY));
        assertEquals("android-35", all.getJSONObject("deviceInfo").getString("osVersion"));
        assertEquals("-1", all.getJSONObject("location").getString("longitude"));
        assertEquals("4711", new JSONObject(bridge.getData("userInfo")).getString("userId"));
        assertEquals("exampleapp", new JSONObject(bridge.getData("deviceInfo")).getString("app"));
        String token = bridge.getData("token");
        // The token comes wrapped in one character at each end, which substring drops before
        // decrypting with TOKEN_KEY to the phone number.
        assertEquals("13800138000", CryptoUtils.decrypt(token.substring(1, token.length() - 1), CryptoUtils.TOKEN_KEY));
        // An unknown key returns an empty string and posts the upgrade toast, so this call goes
        // through fromPage to let the toast be shown.
        fromPage(() -> assertEquals("", bridge.getData("favourites")));
        assertEquals("当前版本不支持该功能，请升级到最新版本", lastToast());
    }

    @Test
    public void wxAuthenticateHandsTheWeChatCodeToThePageCallbackOnly() throws Exception {
        installWeChat();
        fromPage(() -> bridge.doAction("wxAuthenticate", CALLBACKS, null));
        Intent answer = nextStarted();
        // Building WXEntryActivity with the answer intent plays WeChat's reply; its wx_code extra
        // is the code the page must receive.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onOk('" + answer.getStringExtra("wx_code") + "')", shadowOf(webView()).getLastLoadedUrl());

        // A failed or cancelled sign-in brings an empty code: the page gave no failure callback.
        activity.sendBroadcast(new Intent("com.freestudy.app.ACTION_WE_CHAT_LOGIN").setPackage(activity.getPackageName()).putExtra("bundleData", ""));
        shadowOf(Looper.getMainLooper()).idle();
        // The URL is still the success call, so the empty code loaded nothing into the page.
        assertEquals("javascript:onOk('" + answer.getStringExtra("wx_code") + "')", shadowOf(webView()).getLastLoadedUrl());
    }
}
