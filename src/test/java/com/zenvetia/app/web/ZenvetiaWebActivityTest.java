/*
 * Checks the web screen from outside: how it fills the token in the URL and picks its title, which
 * permissions and content it allows, the JSBridge it registers and the appear and disappear calls
 * it makes, how back and close end it, and how a file chooser result reaches the page. Tests build
 * the screen with Robolectric, drive its lifecycle or toolbar, and read the web view's shadow for
 * the last URL loaded and the clients it set.
 */
package com.zenvetia.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.melsanor.piappleeng.AppTest;
import com.melsanor.piappleeng.MainActivity;
import com.melsanor.piappleeng.R;
import com.zenvetia.core.WebPageBuilder;
import com.zenvetia.core.net.security.CryptoUtils;
import com.zenvetia.core.utils.UserStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicReference;

public class ZenvetiaWebActivityTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Marks a user as logged in with the phone number and user id the token and getData checks
     * expect; WebAppBridgeTest uses it too.
     */
    static void logIn(Context context) {
        UserStore.setHasLogin(context, true);
        UserStore.setPhoneNum(context, "13800138000");
        UserStore.setUserId(context, "4711");
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_web_tv_title)).getText().toString();
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.activity_web_webview));
    }

    /** The url the page asked for on create, with its token decrypted under the given key. */
    private static String openedToken(ActivityController<ZenvetiaWebActivity> controller, String key) throws Exception {
        // Only create runs, so the URL read is the one loaded on create and the caller can still
        // drive the rest of the lifecycle.
        String url = web(controller.create().get()).getLastLoadedUrl();
        // The token query value is decrypted whole, so the key passed must be the one that token
        // kind uses.
        return CryptoUtils.decrypt(Uri.parse(url).getQueryParameter("token"), key);
    }

    @Test
    public void onlyTheOpenedSiteGetsCameraAndPlainHttpStaysOutOfSecurePages() {
        ZenvetiaWebActivity activity = Robolectric.buildActivity(ZenvetiaWebActivity.class,
                ZenvetiaWebActivity.newIntent(app, "https://h5.example/live", null)).setup().get();
        WebView webView = activity.findViewById(R.id.activity_web_webview);
        // Secure pages never load plain http content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        for (String origin : new String[]{"https://h5.example/", "https://ads.example/"}) {
            // A one-element array lets the anonymous request record its answer; it stays null if
            // neither grant nor deny is called, which fails the check.
            String[] answer = {null};
            web(activity).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() {
                    return Uri.parse(origin);
                }

                public String[] getResources() {
                    return new String[]{RESOURCE_VIDEO_CAPTURE};
                }

                public void grant(String[] resources) {
                    answer[0] = "grant";
                }

                public void deny() {
                    answer[0] = "deny";
                }
            });
            // Only the origin the screen opened is granted the camera and any other is denied; the
            // origin is the assertion message, so a failure names it.
            assertEquals(origin, origin.contains("h5") ? "grant" : "deny", answer[0]);
        }
    }

    @Test
    public void opensPageWithTokenTitleBridgeAndPageHooks() throws Exception {
        logIn(app);
        ActivityController<ZenvetiaWebActivity> controller = Robolectric.buildActivity(ZenvetiaWebActivity.class,
                ZenvetiaWebActivity.newIntent(app, "http://store.example/vip?token=0&from=app", null));
        // The token=0 placeholder is replaced by the phone number sealed under PRIMARY_KEY.
        assertEquals("13800138000", openedToken(controller, CryptoUtils.PRIMARY_KEY));
        ZenvetiaWebActivity activity = controller.get();
        // Parameters after the token are kept in place.
        assertTrue(web(activity).getLastLoadedUrl().endsWith("&from=app"));
        // No title was passed, so the screen shows one of its own for this page.
        assertEquals("会员中心", title(activity));
        assertTrue(web(activity).getJavascriptInterface("JSBridge") instanceof WebAppBridge);

        // Resuming makes the screen call the page's appear hook; the typeof guard keeps pages
        // without the hook from raising an error.
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:typeof JSBridgeOnPageAppear === 'function' && JSBridgeOnPageAppear()",
                web(activity).getLastLoadedUrl());
        controller.pause().stop();
        // Pausing and stopping call the disappear hook the same way.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:typeof JSBridgeOnPageDisappear === 'function' && JSBridgeOnPageDisappear()",
                web(activity).getLastLoadedUrl());
    }

    @Test
    public void tokensNeedLoginExceptExamAndTitleComesFromExtraOrTokenType() throws Exception {
        // Logged out: token=1 stays, token=exam carries the visit id; the extra's title stands.
        UserStore.setVisitId(app, "visit-9");
        Intent intent = new WebPageBuilder().setUrl("http://store.example/c?token=1").setTitle("课程").buildIntent()
                .setClass(app, ZenvetiaWebActivity.class);
        ZenvetiaWebActivity page = Robolectric.buildActivity(ZenvetiaWebActivity.class, intent).create().get();
        // Logged out, a token=1 URL is loaded unchanged.
        assertEquals("http://store.example/c?token=1", web(page).getLastLoadedUrl());
        assertEquals("我的课程", title(page));
        intent = ZenvetiaWebActivity.newIntent(app, "http://store.example/e?token=exam", null).putExtra("tokenType", "EXAM");
        ActivityController<ZenvetiaWebActivity> exam = Robolectric.buildActivity(ZenvetiaWebActivity.class, intent);
        // The exam token is filled even when logged out, with the visit id sealed under EXAM_KEY.
        assertEquals("visit-9", openedToken(exam, CryptoUtils.EXAM_KEY));
        // The EXAM token type gives the title when none was passed.
        assertEquals("模拟考试", title(exam.get()));
        intent = ZenvetiaWebActivity.newIntent(app, "http://store.example/p", "帮助");
        // A title passed in the intent is shown as given.
        assertEquals("帮助", title(Robolectric.buildActivity(ZenvetiaWebActivity.class, intent).create().get()));

        logIn(app);
        intent = ZenvetiaWebActivity.newIntent(app, "http://store.example/s?token=2", null);
        // Logged in, token=2 carries the user id under SECONDARY_KEY, not the phone number.
        assertEquals("4711", openedToken(Robolectric.buildActivity(ZenvetiaWebActivity.class, intent), CryptoUtils.SECONDARY_KEY));
    }

    @Test
    public void backWalksHistoryThenAsksOrFinishesAndCloseFinishes() {
        ZenvetiaWebActivity activity = Robolectric.buildActivity(ZenvetiaWebActivity.class,
                ZenvetiaWebActivity.newIntent(app, "http://store.example/a", "A")).setup().get();
        ShadowWebView web = web(activity);
        web.pushEntryToHistory("http://store.example/a");
        web.pushEntryToHistory("http://store.example/b");
        // Finishing the page marks it loaded, which the result below reports.
        web.getWebViewClient().onPageFinished(activity.findViewById(R.id.activity_web_webview), "http://store.example/b");
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.toolbar_web_iv_back).performClick();
        // With history to go back to, back walks the web view back instead of ending the screen.
        assertEquals(1, web.getGoBackInvocations());
        activity.findViewById(R.id.toolbar_web_iv_back).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        // Once history is used up, back finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The default is false, so only an explicit true from the finished load passes.
        assertTrue(shadow.getResultIntent().getBooleanExtra("isLoadFinished", false));

        // The page asked for an exit dialog: back shows it, and its confirm closes the page.
        activity = Robolectric.buildActivity(ZenvetiaWebActivity.class,
                ZenvetiaWebActivity.newIntent(app, "http://store.example/a", "A")).setup().get();
        ((WebAppBridge) web(activity).getJavascriptInterface("JSBridge"))
                .doAction("setAlertContent", "{}", "{\"title\":\"离开？\",\"content\":\"答题未保存\"}");
        // After setAlertContent, back shows an exit dialog with the given title instead of
        // finishing.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("离开？", ((TextView) dialog.findViewById(R.id.title_view)).getText().toString());
        assertFalse(activity.isFinishing());
        dialog.findViewById(R.id.positive_button).performClick();
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(ZenvetiaWebActivity.class,
                ZenvetiaWebActivity.newIntent(app, "http://store.example/a", "A")).setup().get();
        activity.findViewById(R.id.toolbar_web_iv_close).performClick();
        assertTrue(activity.isFinishing());
        // Close finishes too, and without a finished load the flag is false; the default true
        // makes a missing flag fail.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("isLoadFinished", true));

        // Built with the share button and back to home, started from the application in a new task.
        new WebPageBuilder().setUrl("http://store.example/h").setNewTaskFlag(true).setShowShareButton(true)
                .setClickBackToHome(true).start(app);
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Started from the application context, the built intent must carry exactly the new-task
        // and clear-top flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        activity = Robolectric.buildActivity(ZenvetiaWebActivity.class, home).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_web_iv_share_button).getVisibility());
        activity.findViewById(R.id.toolbar_web_iv_close).performClick();
        // With back to home set, close opens the main screen and leaves this one running.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fileChooserResultReachesThePage() {
        ZenvetiaWebActivity activity = Robolectric.buildActivity(ZenvetiaWebActivity.class,
                ZenvetiaWebActivity.newIntent(app, "http://store.example/up", "上传")).setup().get();
        WebView webView = activity.findViewById(R.id.activity_web_webview);
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        // Returning true means the screen takes charge of the file request.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, chosen::set, null));
        // The chooser is started for a result, so the pick comes back through the activity's
        // result path.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked URI reaches the page's callback as a one-element array.
        assertEquals(1, chosen.get().length);
        assertEquals(picked, chosen.get()[0]);
    }
}
